package com.valvaLin;

/**
 * Fills and shows the track info dialog for one item once its metadata lookup returns.
 */
final class Audio593691$17 implements MetadataCallback {
    final Audio593691 activity;
    final AudioItem audioItem;

    Audio593691$17(final Audio593691 audio593691, final AudioItem audioItem) {
        this.activity = audio593691;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadataResult(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio593691.clearTrackInfo(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank.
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
        // The shoutcast field is always blank on this path.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        Audio593691.applyTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio593691.refreshTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
