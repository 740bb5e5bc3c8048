package com.valvaLin;

/**
 * Receives the metadata load result for one audio item on behalf of the activity.
 */
final class Audio594058$16 implements StreamMetadataTask.Listener {
    final Audio594058 activity;
    final AudioItem audioItem;

    Audio594058$16(final Audio594058 audio594058, final AudioItem audioItem) {
        this.activity = audio594058;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(final StreamMetadata audioData) {
        Audio594058.fetchTrackInfo(this.activity, this.audioItem, audioData);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML; other codes leave lastBadHtml
        // unchanged.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
