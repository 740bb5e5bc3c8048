package com.valvaLin;

import android.widget.Toast;

final class Audio594062$19 implements Runnable {
	final Audio594062 audio;

	Audio594062$19(Audio594062 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
