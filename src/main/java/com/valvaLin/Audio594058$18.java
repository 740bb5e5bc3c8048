package com.valvaLin;

/**
 * Shows the track info dialog with only title and description, leaving every other field blank.
 */
final class Audio594058$18 implements Runnable {
    final Audio594058 activity;
    final AudioItem audioItem;

    Audio594058$18(final Audio594058 audio594058, final AudioItem audioItem) {
        this.activity = audio594058;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio594058.clearTrackInfo(this.activity);
        // The dialog is refreshed before the new fields are set, unlike the metadata callback,
        // which refreshes after.
        Audio594058.refreshTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio594058.applyTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
