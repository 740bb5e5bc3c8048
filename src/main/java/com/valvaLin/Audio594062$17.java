package com.valvaLin;

final class Audio594062$17 implements MetadataCallback {
	final Audio594062 audio;
	final AudioItem item;

	Audio594062$17(Audio594062 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	/**
	 * Removes dialog 3, then fills every track info field before dialog 2 is shown. Null metadata
	 * leaves artist, album and year empty.
	 */
	@Override
	public final void onMetadataResult(TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		Audio594062.clearTrackInfo(audio);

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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio594062.applyTrackInfoViews(audio);

		audio.showingTrackInfo = true;
		Audio594062.refreshTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
