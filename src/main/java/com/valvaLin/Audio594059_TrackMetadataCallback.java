/*
 * Metadata callback that fills the owner's track-info fields, taking artist, album and year from
 * the lookup result and title and description from the item, then clears the pending lookup and
 * reopens dialog 2.
 */
package com.valvaLin;

final class Audio594059_TrackMetadataCallback implements MetadataCallback {


    Audio594059_TrackMetadataCallback(final Audio594059 owner, final AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onMetadataResult(final TrackMetadata trackInfo) {
        owner.removeDialog(3);
        Audio594059.clearPendingLookup(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio594059.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio594059.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    private final Audio594059 owner;
    private final AudioItem item;
}
