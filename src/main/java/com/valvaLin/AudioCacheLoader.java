package com.valvaLin;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the AudioCacheMap of the file FILENAME and registers it under that name
 * (AudioCacheService.registerMap) before it broadcasts LOADED. Results carry the request's extras.
 */
public class AudioCacheLoader extends CacheFileService {
	public AudioCacheLoader() {
		super("AudioCacheLoader", 0);
	}

	@Override
	String handle(Intent intent) throws Exception {
		String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
		try {
			AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
		} catch (FileNotFoundException e) {
			return "FILE_NOT_FOUND";
		}
		return "LOADED";
	}
}
