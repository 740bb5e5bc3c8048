package com.valvaLin;

/**
 * Passes download results on to the owner. Only some failed uris are kept.
 */
final class Audio594059_StreamMetadataListener implements StreamMetadataTask.Listener {


    Audio594059_StreamMetadataListener(final Audio594059 owner, final AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata) {
        Audio594059.showStreamTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(final String uri, int code) {
        // Only these two codes store the uri in lastFailedStreamUri. Other codes are ignored.
        if (code == StreamMetadataTask.ERROR_NO_STATUS || code == StreamMetadataTask.ERROR_UNREACHABLE) {
            owner.lastFailedStreamUri = uri;
        }
    }

    private final Audio594059 owner;
    private final AudioItem item;
}
