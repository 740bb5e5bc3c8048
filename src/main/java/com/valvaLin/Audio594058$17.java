package com.valvaLin;

/**
 * Fills and shows the track info dialog for one item once its metadata lookup returns.
 */
final class Audio594058$17 implements MetadataCallback {
    final Audio594058 activity;
    final AudioItem audioItem;

    Audio594058$17(final Audio594058 audio594058, final AudioItem audioItem) {
        this.activity = audio594058;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadataResult(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio594058.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio594058.applyTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio594058.refreshTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
