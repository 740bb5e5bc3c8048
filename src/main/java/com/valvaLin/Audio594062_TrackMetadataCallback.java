/*
 * MetadataCallback bound to one activity and one item. When the lookup returns, it writes the
 * item's title and description and the lookup's tags into the activity's shared track info fields,
 * then opens the track info dialog built from them.
 */
package com.valvaLin;

final class Audio594062_TrackMetadataCallback implements MetadataCallback {
	final Audio594062 audio;
	final AudioItem item;

	Audio594062_TrackMetadataCallback(Audio594062 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	/**
	 * Removes DIALOG_GETTING_TRACK_INFO, then fills every track info field before DIALOG_TRACK_INFO is
	 * shown. Null metadata leaves artist, album and year empty.
	 */
	@Override
	public final void onMetadataResult(TrackMetadata trackMetadata) {
		audio.removeDialog(Audio594062.DIALOG_GETTING_TRACK_INFO);
		Audio594062.clearPendingLookup(audio);

		audio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio594062.resetTrackInfoScroll(audio);

		audio.showingTrackInfo = true;
		Audio594062.removeTrackInfoDialog(audio);
		// Every field and the scroll are set before this call, so the dialog is built from the
		// current item.
		audio.showDialog(Audio594062.DIALOG_TRACK_INFO);
	}
}
