/*
 * Shows the track-data dialog for an item that has no tags. run() closes the getting-track-info
 * dialog, clears the pending lookup, then fills the activity's track fields from the item.
 */
package com.valvaLin;

final class Audio593691_ShowUntaggedTrackInfo implements Runnable {
    final Audio593691 activity;
    final AudioItem audioItem;

    Audio593691_ShowUntaggedTrackInfo(final Audio593691 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio593691.IDD_GETTING_TRACK_INFO);
        Audio593691.clearPendingLookup(this.activity);
        // The dialog is removed before the new fields are set, unlike the metadata callback,
        // which removes it after.
        Audio593691.removeTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        // Only the title and description come from the item; the other fields are set to empty so
        // that values from an earlier track do not show in the dialog.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        Audio593691.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio593691.IDD_TRACK_DATA);
    }
}
