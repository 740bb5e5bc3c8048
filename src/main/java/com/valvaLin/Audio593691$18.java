package com.valvaLin;

/**
 * Shows the track info dialog with only title and description, leaving every other field blank.
 */
final class Audio593691$18 implements Runnable {
    final Audio593691 activity;
    final AudioItem audioItem;

    Audio593691$18(final Audio593691 audio593691, final AudioItem audioItem) {
        this.activity = audio593691;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio593691.clearTrackInfo(this.activity);
        // The dialog is refreshed before the new fields are set, unlike the metadata callback,
        // which refreshes after.
        Audio593691.refreshTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        Audio593691.applyTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
