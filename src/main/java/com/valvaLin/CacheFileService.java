package com.valvaLin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A helper service of AudioCacheService that works on a cache file: it handles its requests one at
 * a time on a worker thread and broadcasts "com.example.player.NAME.broadcast.RESULT" with the
 * request's extras; RESULT is CANCELLED for the requests left when the service is destroyed, and
 * ERROR when the work fails.
 */
abstract class CacheFileService extends Service {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final String name;
	private final int notificationId;
	private volatile boolean destroyed;

	/** notificationId: the foreground notification, as AudioCacheService starts it with startForegroundService; 0 for none. */
	CacheFileService(String name, int notificationId) {
		this.name = name;
		this.notificationId = notificationId;
	}

	/** Does the work of a request and returns the name of its result. */
	abstract String handle(Intent intent) throws Exception;

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (notificationId != 0)
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setContentTitle(getString(R.string.audio_manager_notification_channel))
					.build());
		executor.execute(() -> {
			String result;
			try {
				result = destroyed ? "CANCELLED" : handle(intent);
			} catch (Exception e) {
				result = "ERROR";
			}
			Intent i = new Intent("com.example.player." + name + ".broadcast." + result);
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
