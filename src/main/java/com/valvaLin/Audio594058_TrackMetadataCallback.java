/*
 * Handles a metadata lookup result for Audio594058 the same way Audio593691_TrackMetadataCallback
 * does for Audio593691, writing into the trackInfo fields. It clears the pending lookup, takes
 * title and description from the AudioItem and artist, album and year from the metadata when
 * present, then shows TRACK_INFO_DIALOG.
 */
package com.valvaLin;

final class Audio594058_TrackMetadataCallback implements MetadataCallback {
    final Audio594058 activity;
    final AudioItem audioItem;

    Audio594058_TrackMetadataCallback(final Audio594058 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadataResult(final TrackMetadata trackMetadata) {
        // GET_TRACK_INFO_DIALOG is removed before TRACK_INFO_DIALOG is shown.
        this.activity.removeDialog(Audio594058.GET_TRACK_INFO_DIALOG);
        Audio594058.clearPendingLookup(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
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
        // The shoutcast field is cleared on both paths, since a metadata result never supplies it
        // here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio594058.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio594058.removeTrackInfoDialog(this.activity);
        this.activity.showDialog(Audio594058.TRACK_INFO_DIALOG);
    }
}
