package com.valvaLin;

import android.content.Intent;

/** Writes the AudioCacheMap registered under FILENAME (AudioCacheService.registerMap) to that file. */
public class AudioCacheSaver extends CacheFileService {
	public AudioCacheSaver() {
		super("AudioCacheSaver", R.id.audio_cache_saver_notification);
	}

	@Override
	String handle(Intent intent) throws Exception {
		String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
		AudioCacheService.getMap(filename).save(this, filename);
		return "SAVED";
	}
}
