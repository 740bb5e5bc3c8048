package com.valvaLin;

/**
 * Shows track info using only the item's own title and description.
 */
final class Audio594059$18 implements Runnable {


    Audio594059$18(final Audio594059 audio594059, final AudioItem audioItem) {
        owner = audio594059;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio594059.clearTrackInfo(owner);
        Audio594059.refreshTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        // Blanked so metadata from an earlier track does not appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio594059.applyTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio594059 owner;
    private final AudioItem item;
}
