package com.valvaLin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Writes the AudioCacheMap registered under FILENAME (AudioCacheService.registerMap) to that file. */
public class AudioCacheSaver extends Service {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private volatile boolean destroyed;

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.build());
		executor.execute(() -> {
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			AudioCacheMap map = AudioCacheService.getMap(filename);
			String result = "SAVED";
			try {
				if (destroyed)
					result = "CANCELLED";
				else
					map.save(this, filename);
			} catch (Exception e) {
				result = "ERROR";
			}
			Intent i = new Intent("com.example.player.AudioCacheSaver.broadcast." + result);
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
