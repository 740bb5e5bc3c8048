/*
 * Runnable that shows the track info dialog for one item using only its own title and description.
 * It dismisses the getting-info dialog, clears the pending lookup and resets the scroll before
 * opening DIALOG_TRACK_INFO.
 */
package com.valvaLin;

final class Audio594062_ShowUntaggedTrackInfo implements Runnable {
	final Audio594062 audio;
	final AudioItem item;

	Audio594062_ShowUntaggedTrackInfo(Audio594062 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio594062.DIALOG_GETTING_TRACK_INFO);
		Audio594062.clearPendingLookup(audio);
		Audio594062.removeTrackInfoDialog(audio);

		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track are not
		// shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio594062.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(Audio594062.DIALOG_TRACK_INFO);
	}
}
