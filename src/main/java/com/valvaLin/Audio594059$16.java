package com.valvaLin;

/**
 * Passes download results on to the owner. Only some status texts are kept.
 */
final class Audio594059$16 implements StreamMetadataTask.Listener {


    Audio594059$16(final Audio594059 audio594059, final AudioItem audioItem) {
        owner = audio594059;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata loadResult) {
        Audio594059.fetchTrackInfo(owner, item, loadResult);
    }

    @Override
    public final void onError(final String s, int code) {
        // Only codes -3 and -1 store the text in lastHtml. Other codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastHtml = s;
        }
    }

    private final Audio594059 owner;
    private final AudioItem item;
}
