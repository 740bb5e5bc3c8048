package com.valvaLin;

/**
 * Listener bound to one item that hands its audio data back to the activity.
 */
final class Audio594062$16 implements StreamMetadataTask.Listener {

	private final AudioItem item;
	private final Audio594062 audio;

	Audio594062$16(Audio594062 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String uri, int code) {
		// The stream uri is kept only for codes -3 and -1; all other codes are ignored.
		if (code == -3 || code == -1)
			audio.lastHtml = uri;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata audioData) {
		Audio594062.fetchTrackInfo(audio, item, audioData);
	}
}
