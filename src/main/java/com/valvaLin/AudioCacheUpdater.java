package com.valvaLin;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME, which is not the
 * current one, and saves that file. Results carry the request's extras.
 */
public class AudioCacheUpdater extends CacheFileService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
	}

	@Override
	String handle(Intent intent) throws Exception {
		String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.player.extra.KEY");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		if (map == null) {
			try {
				map = AudioCacheMap.load(this, filename);
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
		}
		map.setDownloaded(key, true);
		map.setState(key, CacheItem.State.DOWNLOADED);
		map.save(this, filename);
		return "SAVED";
	}
}
