package com.valvaLin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the AudioCacheMap of the file FILENAME and registers it under that name
 * (AudioCacheService.registerMap) before it broadcasts LOADED. Results carry the request's extras.
 */
public class AudioCacheLoader extends Service {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private volatile boolean destroyed;

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		executor.execute(() -> {
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			String result = "LOADED";
			try {
				if (destroyed)
					result = "CANCELLED";
				else
					AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (Exception e) {
				result = "ERROR";
			}
			Intent i = new Intent("com.example.player.AudioCacheLoader.broadcast." + result);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtras(intent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			stopSelf(startId);
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
