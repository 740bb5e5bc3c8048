package com.valvaLin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME, which is not the
 * current one, and saves that file. Results carry the request's extras.
 */
public class AudioCacheUpdater extends Service {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private volatile boolean destroyed;

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.build());
		executor.execute(() -> {
			String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.example.player.extra.KEY");
			String result = "SAVED";
			try {
				if (destroyed) {
					result = "CANCELLED";
				} else {
					AudioCacheMap map = AudioCacheService.getMap(filename);
					if (map == null) {
						try {
							map = AudioCacheMap.load(this, filename);
						} catch (FileNotFoundException e) {
							map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
						}
					}
					map.setFlag(key, true);
					map.setState(key, CacheItem.State.DOWNLOADED);
					map.save(this, filename);
				}
			} catch (Exception e) {
				result = "ERROR";
			}
			Intent i = new Intent("com.example.player.AudioCacheUpdater.broadcast." + result);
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
