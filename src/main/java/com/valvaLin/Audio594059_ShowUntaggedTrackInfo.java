/*
 * Runnable that shows the owner's track-info dialog for an item without tag metadata: it clears
 * any pending lookup, fills the title and description from the item, blanks the other fields and
 * opens dialog 2.
 */
package com.valvaLin;

final class Audio594059_ShowUntaggedTrackInfo implements Runnable {


    Audio594059_ShowUntaggedTrackInfo(final Audio594059 owner, final AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio594059.clearPendingLookup(owner);
        Audio594059.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio594059.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio594059 owner;
    private final AudioItem item;
}
