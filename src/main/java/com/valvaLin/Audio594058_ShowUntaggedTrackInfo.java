/*
 * Runnable that shows track info for an AudioItem without tagged metadata: it closes the waiting
 * dialog, clears the pending lookup, sets title and description from the item, blanks artist,
 * album, year and shoutcast, and shows TRACK_INFO_DIALOG. The resulting fields match the metadata
 * callback's null-result case.
 */
package com.valvaLin;

final class Audio594058_ShowUntaggedTrackInfo implements Runnable {
    final Audio594058 activity;
    final AudioItem audioItem;

    Audio594058_ShowUntaggedTrackInfo(final Audio594058 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio594058.GET_TRACK_INFO_DIALOG);
        Audio594058.clearPendingLookup(this.activity);
        // The dialog is removed before the new fields are set, unlike the metadata callback,
        // which removes it after.
        Audio594058.removeTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // Blanking every tag field keeps values from a previously shown track out of the dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio594058.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio594058.TRACK_INFO_DIALOG);
    }
}
