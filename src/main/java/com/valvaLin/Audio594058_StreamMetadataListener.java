/*
 * Passes a stream-metadata result for one item back to the activity. Loaded metadata is shown
 * through showStreamTrackInfo, and certain failures are recorded in lastFailedStreamUri.
 */
package com.valvaLin;

final class Audio594058_StreamMetadataListener implements StreamMetadataTask.Listener {
    final Audio594058 activity;
    final AudioItem audioItem;

    Audio594058_StreamMetadataListener(final Audio594058 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata) {
        // The item is the one given to the constructor, not one taken from the metadata, so the
        // info is shown for the track that asked for it.
        Audio594058.showStreamTrackInfo(this.activity, this.audioItem, metadata);
    }
    
    @Override
    public final void onError(final String uri, final int code) {
        // Only error codes ERROR_NO_STATUS and ERROR_UNREACHABLE keep the returned uri; other codes
        // leave lastFailedStreamUri unchanged.
        if (code == StreamMetadataTask.ERROR_NO_STATUS || code == StreamMetadataTask.ERROR_UNREACHABLE) {
            this.activity.lastFailedStreamUri = uri;
        }
    }
}
