package com.valvaLin;

/**
 * Listener bound to one item that hands its audio data back to the activity.
 */
final class Audio594062$16 implements MetadataTask.ItemListener {

	private final AudioItem item;
	private final Audio594062 audio;

	Audio594062$16(Audio594062 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResponse(String html, int code) {
		// The html is kept only for codes -3 and -1; all other codes are ignored.
		if (code == -3 || code == -1)
			audio.lastHtml = html;
	}

	@Override
	public final void onAudioData(AudioData audioData) {
		Audio594062.access$2900(audio, item, audioData);
	}
}
