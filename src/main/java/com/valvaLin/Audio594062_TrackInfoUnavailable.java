/*
 * Runnable that dismisses DIALOG_GETTING_TRACK_INFO and shows a long toast saying the track info
 * could not be fetched.
 */
package com.valvaLin;

import android.widget.Toast;

final class Audio594062_TrackInfoUnavailable implements Runnable {
	final Audio594062 audio;

	Audio594062_TrackInfoUnavailable(Audio594062 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio594062.DIALOG_GETTING_TRACK_INFO);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
