/*
 * Passes a StreamMetadataTask's result for one item back to the activity. Loaded metadata goes to
 * showStreamTrackInfo along with that item, and a failure with either of two codes is stored as
 * the activity's lastFailedStreamUri.
 */
package com.valvaLin;

final class Audio593691_StreamMetadataListener implements StreamMetadataTask.Listener {
    final Audio593691 activity;
    final AudioItem audioItem;

    Audio593691_StreamMetadataListener(final Audio593691 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata) {
        Audio593691.showStreamTrackInfo(this.activity, this.audioItem, metadata);
    }
    
    @Override
    public final void onError(final String uri, final int code) {
        // Only these two error codes keep the uri; other codes leave it unchanged.
        if (code == StreamMetadataTask.ERROR_NO_STATUS || code == StreamMetadataTask.ERROR_UNREACHABLE) {
            this.activity.lastFailedStreamUri = uri;
        }
    }
}
