package com.valvaLin;

final class Audio594062$18 implements Runnable {
	final Audio594062 audio;
	final AudioItem item;

	Audio594062$18(Audio594062 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio594062.clearTrackInfo(audio);
		Audio594062.refreshTrackInfoDialog(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio594062.applyTrackInfoViews(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
