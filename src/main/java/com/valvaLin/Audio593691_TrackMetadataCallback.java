/*
 * Receives the result of a track metadata lookup for one AudioItem and turns it into the
 * activity's track-info display: it dismisses the waiting dialog, clears the pending lookup, fills
 * the activity's track fields and shows the track-data dialog. Title and description come from the
 * AudioItem, artist, album and year from the metadata when present, and the shoutcast field is
 * cleared in both cases.
 */
package com.valvaLin;

final class Audio593691_TrackMetadataCallback implements MetadataCallback {
    final Audio593691 activity;
    final AudioItem audioItem;

    Audio593691_TrackMetadataCallback(final Audio593691 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadataResult(final TrackMetadata trackMetadata) {
        this.activity.removeDialog(Audio593691.IDD_GETTING_TRACK_INFO);
        // The pending lookup is cleared as soon as a result arrives, whether or not it holds
        // metadata.
        Audio593691.clearPendingLookup(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        if (trackMetadata != null) {
            this.activity.trackArtist = trackMetadata.artist;
            this.activity.trackAlbum = trackMetadata.album;
            this.activity.trackYear = trackMetadata.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        Audio593691.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio593691.removeTrackInfoDialog(this.activity);
        this.activity.showDialog(Audio593691.IDD_TRACK_DATA);
    }
}
