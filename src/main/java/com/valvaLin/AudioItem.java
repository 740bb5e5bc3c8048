package com.valvaLin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. For an asset the uri is the file name under the playlist's asset
 * folder; for the other types it is a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. A screen's track-types array names it in lower case: "asset",
     * "remote", "live_stream" or "podcast" (an RSS feed whose episodes the PlaylistExpander
     * fetches in its place).
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type of(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** A placeholder that is the same as no track. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.REMOTE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file or stream, which can be fetched from its URL. */
    public boolean isDownloadable() {
        return !isAsset();
    }

    /** The uri is a URL that means something to others, so a share may include it. */
    public boolean hasShareableUri() {
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    /** The same track: the same uri and title. An item without a uri is the same as none. */
    public boolean isSame(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSame(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString(), description = in.readString(), uri = in.readString();
            AudioItem item = new AudioItem(title, description, uri, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
