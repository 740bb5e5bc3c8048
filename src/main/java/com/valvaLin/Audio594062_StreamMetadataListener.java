package com.valvaLin;

/**
 * Listener bound to one item that hands the stream metadata back to the activity.
 */
final class Audio594062_StreamMetadataListener implements StreamMetadataTask.Listener {

	private final AudioItem item;
	private final Audio594062 audio;

	Audio594062_StreamMetadataListener(Audio594062 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String uri, int code) {
		// The stream uri is kept only for these two codes; all other codes are ignored.
		if (code == StreamMetadataTask.ERROR_NO_STATUS || code == StreamMetadataTask.ERROR_UNREACHABLE)
			audio.lastFailedStreamUri = uri;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		Audio594062.showStreamTrackInfo(audio, item, metadata);
	}
}
