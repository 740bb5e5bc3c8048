/*
 * Accepts download requests through onStartCommand and runs them in order on a single worker
 * thread. Two concurrent sets keyed by source URL, shared by the main thread and the worker, track
 * which requests are outstanding and which should stop. A CANCEL for an outstanding URL only marks
 * it, and the worker checks that mark before connecting and between buffers. The service stops
 * itself once no request is outstanding.
 */
package com.valvaLin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, through a temporary file beside it.
 * Each broadcast carries the request's extras; CANCEL stops a queued or running download.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "com.example.player.extra.";
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Set<String> requested = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * The startId of the latest command, read by the worker so that stopSelf(id) stops the service
	 * only if no newer command has arrived since.
	 */
	private volatile int lastStartId;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if ("com.example.player.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A cancel only marks a URL that is still outstanding; with nothing outstanding the
			// command is the only reason the service runs, so it stops it.
			if (requested.contains(fromUri))
				cancelled.add(fromUri);
			else if (requested.isEmpty())
				stopSelf(startId);
		} else if (fromUri != null) {
			requested.add(fromUri);
			executor.execute(() -> {
				download(intent, fromUri);
				// The marks are cleared after each download so a later request for the same URL
				// starts fresh.
				cancelled.remove(fromUri);
				requested.remove(fromUri);
				int id = lastStartId;
				if (requested.isEmpty())
					stopSelf(id);
			});
		}
		lastStartId = startId;
		return START_NOT_STICKY;
	}

	private void download(Intent request, String fromUri) {
		String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		// The body is written to TO_PATH plus ".tmp" and renamed only after the full read, so a
		// file appears at TO_PATH only once it is complete.
		File temp = new File(toPath + ".tmp");
		HttpURLConnection connection = null;
		try {
			if (cancelled.contains(fromUri)) {
				send(request, "CANCELLED");
				return;
			}
			send(request, "DOWNLOADING");
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Compared by the bare lower-case media type: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable type " + type + ": " + fromUri);

			// This is -1 when the server sends no length; it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long read = 0;
			long lastProgressTime = 0;
			byte[] buffer = new byte[8192];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (cancelled.contains(fromUri)) {
						out.close();
						temp.delete();
						send(request, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					read += n;
					// Progress goes out at most once per 500 ms of uptime; because
					// lastProgressTime starts at 0, the first buffer always reports.
					if (SystemClock.uptimeMillis() - lastProgressTime >= 500) {
						lastProgressTime = SystemClock.uptimeMillis();
						progress(request, read, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A last report with the final count, since the throttle may have skipped it.
			progress(request, read, total);
			if (!temp.renameTo(new File(toPath)))
				throw new IOException("Unable to write " + toPath);
			send(request, "DOWNLOADED");
		} catch (IOException e) {
			temp.delete();
			// Copies the request so that the message rides along and the queued intent stays
			// unchanged.
			send(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void progress(Intent request, long read, long total) {
		send(new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", read).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
	}

	/**
	 * Every broadcast carries all the request's extras, so receivers tell requests apart by
	 * FROM_URI.
	 */
	private void send(Intent request, String broadcast) {
		Intent i = new Intent("com.example.player.FileDownloader.broadcast." + broadcast);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		// Requests still waiting end as cancelled.
		cancelled.addAll(requested);
		// shutdown still runs the queued tasks, so each one hits its cancelled check and reports
		// CANCELLED before it connects.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
