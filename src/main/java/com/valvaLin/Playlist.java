/*
 * Holds a list of AudioItem tracks with a current index and, in SHUFFLE mode, a permutation that
 * maps play positions to list indexes; next and previous walk that order and apply the repeat
 * mode. Three nested helpers make or keep lists. The builder reads parallel resource arrays, the
 * store reads and writes a whole list as JSON in a private file, and the expander fetches RSS
 * feeds to replace podcast entries with their episodes. The status flags of the store and the
 * expander are volatile, so another thread can read or set them mid-run, and they are checked
 * between steps to stop early.
 */
package com.valvaLin;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a screen, the current one and the order they play in. A screen builds it from its
 * four string-arrays (PlaylistBuilder), or, when an entry is a podcast feed, has its
 * PlaylistManager expand it (PlaylistExpander) and keep it in a file (PlaylistStore).
 */
public class Playlist {

    /**
     * OFF stops at either end of the play order, ONE_TRACK keeps the current track only when it
     * ends on its own, and ALL_TRACKS wraps around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** SHUFFLE plays the tracks in the order shuffle() made; SEQUENTIAL in list order. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * The only value; the builder holds it, but build() does not copy it into the list.
     */
    public enum UpdateMode { AUTOMATIC }

    /** Why the list moves on: the user asked (MANUAL) or the current track ended (AUTOMATIC). */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /** The key, e.g. "Audio593691/playlist_0". */
    public String id;
    /** The list's assets lie under assets/folder/; it is the id unless set otherwise. */
    public String folder;
    public String title;
    /**
     * Set from the builder and kept in the JSON file; nothing in this class reads it.
     */
    public String ownerClass;
    public String description, category, author, version, artwork, prefix, sortOrder, cache, tag;
    public long createdAt;
    /** When the tracks were expanded (ms since 1970); a PlaylistManager judges a file's age by it. */
    public long lastModified;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Defaults to Stopped; it is neither saved to nor read from JSON.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Fixed at construction; the builder and the expander pass their own copies, so their later
     * additions do not reach a built list.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, so readers go through
     * isValidIndex.
     */
    private int currentIndex = -1;
    /**
     * In SHUFFLE mode order[p] is the list index that plays at position p; it is null until
     * shuffle() runs, and move() rebuilds it when its length no longer matches the list.
     */
    private int[] order;

    /**
     * Lists come from the builder, the expander or JSON; folder starts equal to the id.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items = items;
    }

    /** True when an entry of the arrays is a podcast feed, which only a PlaylistManager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter of the two arrays, so entries past it are not checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PODCAST)
                return true;
        }
        return false;
    }

    /** Called by the screens before they hand a new list to the service; nothing to do here. */
    public static void prepareMerge() {
    }

    /**
     * Entry i of four parallel arrays; each array needs at least i+1 entries or this throws
     * ArrayIndexOutOfBoundsException.
     */
    static AudioItem item(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        return new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.of(types[i]));
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current even when currentIndex is -1, because the index must also be valid.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key of track index in the download cache: its uri. */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Matches by AudioItem.isSame, so the first of several matching tracks wins; -1 when none
        // matches.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** The same playlist, maybe in another version: the same id. */
    public boolean isSameAs(Playlist other) {
        // Two lists with null ids match only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isSameObject(Object other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares play orders element by element; two lists that have never been shuffled both
        // have a null order and count as equal.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            list.add(i);
        Collections.shuffle(list);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value, not the position: for [2,0,1] with
            // current 0 it leaves [2,1], and add(0, 0) gives [0,2,1].
            list.remove(Integer.valueOf(currentIndex));
            list.add(0, currentIndex);
        }
        order = new int[list.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = list.get(i);
    }

    /**
     * Moves to the next track in play order. A track that ends under ONE_TRACK stays current;
     * past the last track only ALL_TRACKS starts again. Returns false when there is no next track.
     */
    public boolean next(TrackAdvance advance) {
        // ONE_TRACK holds the index only for AUTOMATIC; a MANUAL next still moves on, and with no
        // valid current track it falls through to move().
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        return move(1);
    }

    /** Moves to the track before in play order; before the first only ALL_TRACKS goes to the last. */
    public void previous() {
        // The result is dropped; at the start, without ALL_TRACKS, move returns false and the
        // current track stays as it was.
        move(-1);
    }

    /**
     * Steps through play order, not list order: it finds the play position of the current track,
     * adds step and maps back with trackAt. With SEQUENTIAL, 3 tracks and ALL_TRACKS, current 2
     * plus step 1 gives 3, which wraps to (3+3)%3 = 0.
     */
    private boolean move(int step) {
        int n = items.size();
        if (n == 0)
            return false;
        // A missing order, or one made before the list changed size, is rebuilt, which also puts
        // the current track first.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != n))
            shuffle();
        int pos = -1;
        // Scans for the play position of currentIndex; since order is a permutation there is at
        // most one match.
        for (int i = 0; i < n; i++) {
            if (trackAt(i) == currentIndex)
                pos = i;
        }
        // With no current track, such as -1, the first play position is taken whatever the step,
        // so previous() also starts at the beginning.
        if (pos < 0) {
            pos = 0;
        } else {
            pos += step;
            if (pos < 0 || pos >= n) {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return false;
                // Wraps in both directions: step -1 from position 0 with n = 4 gives (-1+4)%4 = 3,
                // the last position.
                pos = (pos + n) % n;
            }
        }
        currentIndex = trackAt(pos);
        return true;
    }

    private int trackAt(int position) {
        // In SHUFFLE this reads order, which move() makes sure exists and fits the list before
        // calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Builds a screen's list from its four parallel string-arrays (see AudioItem.Type). */
    public static class PlaylistBuilder {
        /** The key, e.g. "Audio593691/playlist_0", which is also the asset folder. */
        public String id;
        public String ownerClass;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is accepted but not kept.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The length follows the files array; the other three arrays must be at least as long.
            for (int i = 0; i < files.length; i++)
                items.add(item(files, titles, descriptions, types, i));
            return this;
        }

        public Playlist build() {
            // Copies items so later addTracks calls leave this list unchanged; currentIndex starts
            // at -1.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.ownerClass = ownerClass;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /** Keeps a playlist as JSON in a file of the app's private files. */
    public static class PlaylistStore {
        /**
         * One field tracks both reading and writing: load goes LOADING to LOADED or FAILED, and
         * save goes SAVING to SAVED or FAILED.
         */
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** A manager's main thread sets CANCELLED while the worker loads. */
        public volatile LoadState loadState = LoadState.IDLE;
        /** The loaded playlist's lastModified. */
        public long lastModified;
        /**
         * Null until a load succeeds, unless given to the constructor; save() serialises whatever
         * is here.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return loadState == LoadState.LOADING;
        }

        public boolean isSaving() {
            return loadState == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        /**
         * The context is unused; this returns the list held here, which is null before any
         * successful load.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** A missing file throws FileNotFoundException; a cancelled load leaves no playlist. */
        public void load(Context context, String filename) throws IOException {
            // A cancel set before the call skips the read and leaves loadState at CANCELLED.
            if (isCancelled())
                return;
            loadState = LoadState.LOADING;
            try (Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    text.append(buffer, 0, n);
                Playlist loaded = fromJson(new JSONObject(text.toString()));
                // Checked again after parsing, since the main thread may have cancelled during the
                // read; the parsed list is then dropped and the state stays CANCELLED.
                if (isCancelled())
                    return;
                playlist = loaded;
                lastModified = loaded.lastModified;
                loadState = LoadState.LOADED;
            } catch (IOException | JSONException e) {
                loadState = LoadState.FAILED;
                // JSONException is wrapped so callers handle a single checked type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            loadState = LoadState.SAVING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                out.write(toJson(playlist).toString());
            } catch (IOException | JSONException e) {
                loadState = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Reached only after try-with-resources has closed the writer without error, so SAVED
            // means the whole text was written and closed.
            loadState = LoadState.SAVED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("type", item.type.name()));
            }
            // Null values, including a missing order, remove their key under JSONObject.put, so
            // fromJson's optString and optJSONArray read them back as null.
            return new JSONObject().put("id", p.id).put("folder", p.folder).put("title", p.title)
                    .put("ownerClass", p.ownerClass).put("description", p.description).put("category", p.category)
                    .put("author", p.author).put("version", p.version).put("artwork", p.artwork)
                    .put("prefix", p.prefix).put("sortOrder", p.sortOrder).put("cache", p.cache).put("tag", p.tag)
                    .put("createdAt", p.createdAt).put("lastModified", p.lastModified)
                    .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("currentIndex", p.currentIndex).put("order", p.order != null ? new JSONArray(p.order) : null)
                    .put("tracks", tracks);
        }

        /**
         * The keys tracks, createdAt, lastModified, repeatMode, shuffleMode and currentIndex, and
         * each track's type, must be present or a JSONException is thrown; the other keys default
         * to null.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
                        t.optString("uri", null), AudioItem.Type.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(json.optString("id", null), items);
            // Overrides the constructor's default of the id; a file without folder gives null.
            p.folder = json.optString("folder", null);
            p.title = json.optString("title", null);
            p.ownerClass = json.optString("ownerClass", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.author = json.optString("author", null);
            p.version = json.optString("version", null);
            p.artwork = json.optString("artwork", null);
            p.prefix = json.optString("prefix", null);
            p.sortOrder = json.optString("sortOrder", null);
            p.cache = json.optString("cache", null);
            p.tag = json.optString("tag", null);
            p.createdAt = json.getLong("createdAt");
            p.lastModified = json.getLong("lastModified");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Restored as saved; readers treat an out-of-range value as no current track through
            // isValidIndex.
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++)
                    p.order[i] = order.getInt(i);
            }
            return p;
        }
    }

    /**
     * Turns each podcast entry of a screen's arrays into the episodes of its RSS feed, fetched over
     * HTTP, and copies the other entries as they are. A feed that can't be fetched or read fails the
     * whole expansion: build() then returns null.
     */
    public static class PlaylistExpander {
        /**
         * Four digits standing as a word of their own; the first such group in a pubDate is taken
         * as the year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

        public String description, category, author, version, artwork, folder, prefix, sortOrder, cache, tag;
        public long createdAt;
        private final String id, title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() and the getters may run on a thread other than the one in
         * expand().
         */
        private volatile boolean started, expanding, cancelled, failed;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            this.folder = id;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true afterwards; expanding is cleared in the finally block, so it
            // drops even when a feed fails.
            started = true;
            expanding = true;
            try {
                // Cancellation is checked between entries here and between XML events in
                // parseFeed.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem entry = item(files, titles, descriptions, types, i);
                    if (entry.type == AudioItem.Type.PODCAST)
                        items.addAll(fetchFeed(entry.uri));
                    else
                        items.add(entry);
                }
            } catch (IOException e) {
                // The first failing feed ends the loop; entries already added stay in items, but
                // build() refuses them because failed is set.
                e.printStackTrace();
                failed = true;
            } finally {
                expanding = false;
            }
            return this;
        }

        public Playlist build() {
            // Either flag gives null, even when some entries were already expanded.
            if (cancelled || failed)
                return null;
            Playlist p = new Playlist(id, new ArrayList<>(items));
            p.title = title;
            p.folder = folder;
            p.description = description;
            p.category = category;
            p.author = author;
            p.version = version;
            p.artwork = artwork;
            p.prefix = prefix;
            p.sortOrder = sortOrder;
            p.cache = cache;
            p.tag = tag;
            p.createdAt = createdAt;
            // Stamped at build time; PlaylistStore later saves this as the list's lastModified.
            p.lastModified = System.currentTimeMillis();
            return p;
        }

        private List<AudioItem> fetchFeed(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s limits for connecting and for each read; a timeout surfaces as an IOException
            // and fails the expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                try (InputStream in = connection.getInputStream()) {
                    // For HttpURLConnection, getURL gives the URL after any redirects, so relative
                    // enclosure URLs resolve against where the feed was actually served.
                    return parseFeed(in, connection.getURL());
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * RSS 2.0: each item with an enclosure is an episode. The channel's title is the album, its
         * author the artist unless the item names one, and the year comes from the item's pubDate.
         */
        private List<AudioItem> parseFeed(InputStream in, URL base) throws IOException {
            List<AudioItem> episodes = new ArrayList<>();
            String album = null, artist = null;
            AudioItem episode = null;
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    // Drops any namespace prefix, so itunes:author counts as author and
                    // media:title as title.
                    name = name == null ? "" : name.substring(name.indexOf(':') + 1);
                    // Closes only an item it opened; an item without an enclosure url is dropped.
                    if (event == XmlPullParser.END_TAG && name.equals("item") && episode != null) {
                        if (episode.uri != null)
                            episodes.add(episode);
                        episode = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if (name.equals("item")) {
                        episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                        episode.album = album;
                        episode.artist = artist;
                    } else if (name.equals("enclosure") && episode != null) {
                        // Resolves a relative url attribute against base.
                        episode.uri = new URL(base, parser.getAttributeValue(null, "url")).toString();
                    } else if (name.equals("title")) {
                        // Outside an item only the first title is kept, so a later channel-level
                        // title does not replace the album.
                        String text = parser.nextText().trim();
                        if (episode != null)
                            episode.title = text;
                        else if (album == null)
                            album = text;
                    } else if (name.equals("author")) {
                        // Unlike title, each author outside an item overwrites the last, and items
                        // opened after it start with the new value.
                        String text = parser.nextText().trim();
                        if (episode != null)
                            episode.artist = text;
                        else
                            artist = text;
                    } else if (name.equals("description") && episode != null) {
                        // nextText reads the element's text and leaves the parser on its end tag.
                        episode.description = parser.nextText().trim();
                    } else if (name.equals("pubDate") && episode != null) {
                        // A pubDate with no four-digit group leaves year null.
                        Matcher year = YEAR.matcher(parser.nextText());
                        if (year.find())
                            episode.year = year.group();
                    }
                }
            } catch (XmlPullParserException e) {
                // Wrapped so malformed XML fails the expansion just as a network error does.
                throw new IOException(e);
            }
            // On cancellation the loop stops early with the episodes found so far; build() then
            // discards them.
            return episodes;
        }
    }
}
