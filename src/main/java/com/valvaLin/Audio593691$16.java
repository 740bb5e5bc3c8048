package com.valvaLin;

/**
 * Receives the metadata load result for one audio item on behalf of the activity.
 */
final class Audio593691$16 implements StreamMetadataTask.Listener {
    final Audio593691 activity;
    final AudioItem audioItem;

    Audio593691$16(final Audio593691 audio593691, final AudioItem audioItem) {
        this.activity = audio593691;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(final StreamMetadata audioData) {
        Audio593691.prepareTrackInfo(this.activity, this.audioItem, audioData);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the returned HTML; other codes leave it unchanged.
        if (n == -3 || n == -1) {
            this.activity.lastMetadataHtml = s;
        }
    }
}
