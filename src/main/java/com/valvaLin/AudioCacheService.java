/*
 * Keeps the current AudioCacheMap for an Android service and turns start-command intents into
 * downloads, deletions, saves and loads, which run in the separate FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Those services report back by
 * app-local broadcasts, and four inner receivers turn them into state changes on the map and into
 * this service's own AudioCache broadcasts. The receivers are registered in onCreate and
 * unregistered in onDestroy. Maps reach the saver and loader through a static filename-to-map
 * registry rather than through the intents. A pending-URI set and an active-download counter keep
 * the foreground notification up while downloads run, and save the map once the last one finishes.
 */
package com.valvaLin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Manages an AudioCacheMap and marshals Intent requests to download files. */
public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Set first in onCreate; every receiver registration and every outgoing broadcast goes through
	 * it, so the broadcasts stay inside this app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Optional outside listener; statusListener forwards each state change to it only when it is
	 * non-null.
	 */
	private AudioCacheListener.StatusListener listener;

	/**
	 * Name of the cache file whose save is in flight, or empty when there is none; startSaver
	 * drops a second save of the same name while it is set.
	 */
	private String savingFileName;
	/**
	 * Name of the cache file whose load is in flight, or empty; startLoader drops a repeat load of
	 * the same name, and the loader receiver matches CANCELLED and error results against it.
	 */
	private String loadingFileName;
	/**
	 * URIs that are queued or downloading. The set is created lazily and reset to null whenever it
	 * empties, so null and empty both mean that nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Incremented once per foreground start in downloadFile and decremented by the receivers when
	 * a tracked download ends; it is clamped at zero, and reaching zero triggers saveIfChanged and
	 * stopForeground.
	 */
	private int activeDownloads;

	/**
	 * Shared-preferences file that holds the "notfound_" flags written by markNotFound.
	 */
	private static final String NOT_FOUND_PREFS = "AudioCacheService";
	/**
	 * Static so that the static registerMap and getMap can reach it from other components by file
	 * name; it is created lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The cache file that the current map belongs to. While it is empty, saves and loads that give
	 * no file name do nothing, because startSaver and startLoader reject empty names.
	 */
	private String currentFileName = "";
	/**
	 * A load deferred until the running save ends; each saver result starts it and then clears it.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Both times are wall-clock milliseconds; isSaveNeeded compares them, e.g. a change at 5000
	 * after a save at 4000 means the map must be saved.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Given to every map that becomes current, so a deletion it reports turns into a DELETED
	 * broadcast, or into an ERROR broadcast with the path in the message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		public final void onDeleted(String key, String path, boolean deleted) {
			if( deleted )
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created when the instance is built, with capacity 1024 from defaultCacheSize; onCreate
	 * replaces it only when it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
	
	/**
	 * Stamping lastChangeTime first makes every state change count as unsaved, so saveIfChanged
	 * writes the map later; the key and the state name then go out in a STATUS_CHANGE broadcast.
	 */
	private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
		public final void onStatusChanged(String key, CacheItem.State status) {
			lastChangeTime = System.currentTimeMillis();

			Intent i = new Intent();
			i.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.example.player.extra.STATUS", status.name());
			i.putExtra("com.example.player.extra.FILE", key);
			localBroadcastManager.sendBroadcast(i);
			
			if( listener != null )
				listener.onStatusChanged(key, status);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come before the registrations below, which use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		// Channels exist only from Android O on; "audio_cache" is the same channel id that
		// getNotificationBuilder uses, and the channel is kept quiet: low importance, hidden on
		// the lock screen, no badge, lights or vibration.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel mChannel = new NotificationChannel("audio_cache",
			                                                       getString(R.string.audio_manager_notification_channel),
			                                                       NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// Makes sure a usable map exists, then attaches statusListener so its state changes are
		// broadcast.
		if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
		cacheMap.listener = statusListener;

		// FileDownloader broadcasts intents when downloads are completed.
		if( downloaderReceiver == null ) {
			// Each null guard below makes a receiver register at most once per service instance;
			// onDestroy unregisters it and sets it back to null.
			IntentFilter downloaderFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null ) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		// AudioCacheSaver save the audio cache file and broadcast intents.
		if( saverReceiver == null ) {
			IntentFilter saverFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null ) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// A fresh saver receiver starts with no save in flight.
				savingFileName = "";
			}
		}

		// AudioCacheLoader load the audio cache file and broadcast intents.
		if( loaderReceiver == null ) {
			IntentFilter loaderFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null ) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		// AudioCacheUpdater broadcasts the results of cache updates.
		if( updaterReceiver == null ) {
			IntentFilter updaterFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null ) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action; actions that match none of the branches are ignored.
		String action = intent.getAction();
		if( action.equals( "com.example.player.AudioCache.action.START" ) ) {
			// Nothing to do.
		} else if( action.equals( "com.example.player.AudioCache.action.SAVE_CACHE" ) ) {
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			// Without a file name in the extras, the current file name is used; if both are empty,
			// startSaver ignores the request.
			if( (filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0 )
				filename = currentFileName;
			// With ONLY_IF_CHANGED set, the save is skipped unless a state change came after the
			// last successful save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
			if( !onlyIfChanged || isSaveNeeded() ) {
				saveCache(filename);
			}
		} else if( action.equals( "com.example.player.AudioCache.action.LOAD_CACHE" ) ) {
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			if( (filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0 )
				filename = currentFileName;
			startLoader(filename);
		} else if( action.equals( "com.example.player.AudioCache.action.SET_ITEM" ) ) {
			// Nothing to do.
		} else if( action.equals( "com.valvaLin.AudioCache.action.DOWNLOAD" ) ) {
			String fromUri = intent.getStringExtra("com.valvaLin.extra.FROM_URI");
			// OVERWRITE is read under the player namespace while the URI and autoplay extras use
			// the valvaLin one, so a sender must use these exact keys.
			boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.valvaLin.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvaLin.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
		} else if( action.equals( "com.valvaLin.AudioCache.action.DELETE" ) ) {
			String fromUri = intent.getStringExtra("com.valvaLin.extra.FROM_URI");
			delete(fromUri);
		}
		// Not sticky: when the system kills the process, it does not recreate the service just to
		// redeliver a command.
		return Service.START_NOT_STICKY;
	}
	
	/** Start the foreground notifcations for downloading audio resources. */
	private void startForegroundNotification( Notification n ) {
		// Counts one active download per call; startForeground with the same notification id
		// replaces the notification that is already shown.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, n);
	}

	/** Saves the current audio cache map if it changed since the last save. */
	private void saveIfChanged() {
		// Uses currentFileName, so nothing is saved while no file is current.
		if( isSaveNeeded() ) {
			startSaver(currentFileName, cacheMap);
		}
	}
	
	/** Runs an AudioCacheSaver with the specified filename to save the current AudioCacheMap. */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/** Runs an AudioCacheSaver with the specified filename to save the specified AudioCacheMap. */
	private void startSaver(String filename, AudioCacheMap map) {
		// Skips empty names, a null map, or a name whose save is already running. For example, two
		// SAVE_CACHE requests for "a" in a row start a single saver, and the second is dropped
		// until a SAVED, CANCELLED or ERROR result for "a" clears savingFileName.
		if( filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName) ) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered before the saver starts, so the saver can find it by file name
			// with getMap.
			AudioCacheService.registerMap(filename, map);
			intent.putExtra("com.example.player.extra.FILENAME", filename);

			savingFileName = filename;
			ContextCompat.startForegroundService( this, intent );
		}
	}
	
	/** Runs an AudioCacheLoader with the specified filename for asynchronous loading. */
	final void startLoader(String filename) {
		// Repeat loads of a name that is already loading are dropped; starting a load that was
		// deferred clears pendingLoadFileName.
		if( filename != null && filename.length() > 0 && !filename.equals(loadingFileName) ) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.player.extra.FILENAME", filename);

			loadingFileName = filename;
			startService( intent );

			if( filename.equals(pendingLoadFileName) ) {
				pendingLoadFileName = "";
			}
		}
	}
	
	/** Stores a map of audio cache map objects associated with audio cache filenames. AudioCacheSaver
	 * and AudioCacheLoader load and save these mappings to streams. */
	public static void registerMap(String filename, AudioCacheMap map) {
		// A null map removes the name from the registry; empty names are ignored in both cases.
		if( filename != null && filename.length() > 0 ) {
			if( cacheMaps == null )
				cacheMaps = new ConcurrentHashMap<>();
			if( cacheMaps != null ) {
				if( map != null )
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}
	
	/** Gets the map registered for the filename. */
	public static AudioCacheMap getMap(String filename) {
		// Returns null when the registry has not been created yet or the name is absent.
		AudioCacheMap map = null;
		if( filename != null && filename.length() > 0 && cacheMaps != null ) {
			map = cacheMaps.get(filename);
		}
		return map;
	}

	/** Runs an AudioCacheLoader to merge the specified cache file into the current map and delete it. */
	public final void mergeAndDelete(String filename) {
		// Files remembered as not found, and the current file itself, are skipped. The loader's
		// LOADED result carries MERGE_AND_DELETE and is handled by performMergeAndDelete.
		if( filename.length() > 0 ) {
			if( !isNotFound(this, filename) && !filename.equals(currentFileName) ) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.player.extra.FILENAME", filename);
				intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);

				startService( intent );
			} else {
				return;
			}
		}
	}

    private void saveCurrent() {
        // Registers the current map under its name first, because the saver looks it up by name.
        AudioCacheService.registerMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    private void switchTo(String filename, boolean mergeCurrent) {
        AudioCacheMap map = getMap(filename);
        // There is no map for this name yet. Start from a map that is registered at once, holds
        // the current entries when they are merged, and is filled by loading; the LOADED result
        // calls switchTo again for the same name.
        if( map == null ) {
            // The map that was current until now, so that its entries can be carried into the new
            // one.
            AudioCacheMap gathered = cacheMap;
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            if( mergeCurrent && gathered != null ) {
                cacheMap.mergeFrom(gathered);
            }
            cacheMap.listener = statusListener;
            AudioCacheService.registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
			// A map found in the registry, for example one filled by the loader, takes over this
			// service's callbacks so its changes and deletions are broadcast.
			map.deleteCallback = deleteCallback;
			map.listener = statusListener;
            // With merging, the entries of the current map are folded into the incoming one unless
            // they are the same object.
            if( mergeCurrent && cacheMap != null && map != cacheMap ) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, so the LOADED result for this name matches currentFileName and
        // calls switchTo again, this time taking the registry branch.
        currentFileName = filename;
    }

    public final void setCurrent(String filename) {
		// Same name: nothing happens. A current name exists: it is saved, then the service
		// switches without merging. No current name yet: it switches with merging, so entries
		// gathered before any file was chosen move into the new file. A null map also switches
		// without merging.
		if( filename.length() > 0 ) {
			if( cacheMap != null ) {
				if( filename.equals( currentFileName ) )
					return; // No change. This is the same as the current filename, so there's nothing to do

				if( currentFileName != null && currentFileName.length() > 0 ) {
					saveCurrent();
				}
				else {
					switchTo(filename, true);
					return;
				}
			}
			switchTo(filename, false);
		}
	}

	/** Compare the last change time to the last save time. */
	private boolean isSaveNeeded() {
		// Strictly greater, so a change stamped in the same millisecond as the save does not count
		// as unsaved.
		return lastChangeTime > lastSaveTime;
	}

	/** Adds the URI to the set of files being downloaded. */
	private void addPending(String fromUri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		// The set ignores duplicates, so adding a URI twice leaves one entry.
		pendingDownloads.add(fromUri);
	}

	/** Returns true if the file is currently being download. This could be queued or actively downloading. */
	final boolean isPending(String fromUri) {
		// Null URIs and a null set both give false.
		return (pendingDownloads != null && (fromUri != null && pendingDownloads.contains(fromUri)));
	}

	
	/** Downloads the URI into the cache unless it is already cached. */
	public final boolean download( String fromUri ) {
		// A plain request: no overwrite and no autoplay.
		return downloadFile(fromUri, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused; each caller changes text or progress on the same builder, so
		// values set by one call remain until another call sets them.
		if( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
			                                                     "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI that is already queued or downloading returns true at once and is not counted a
		// second time.
		if( isPending(fromUri) ) {
			return true;
		}

		// Built before the checks below, so it is built even when no download starts.
		Notification n = getNotificationBuilder()
				.setContentText("")
				.build();

		if( cacheMap != null && fromUri != null && fromUri.length() > 0 ) {
			// A cached item whose file still exists is only marked READY and announced as
			// ALREADY_IN_CACHE; if the file is gone, the code goes on to download it again.
			if( !overwrite && cacheMap.isCached(fromUri) ) {
				String toPath = cacheMap.getPath(fromUri);
				File f = new File(toPath);
				if( f.exists() ) {
					cacheMap.setState(fromUri, CacheItem.State.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}

			// When downloads are not allowed, the method falls through and returns false without
			// changing any state.
			if( FileDownloadConfiguration.isAllowed() ) {
				// QUEUED is set before the downloader starts, which is also what lets
				// cancelDownload accept the request.
				cacheMap.setState(fromUri, CacheItem.State.QUEUED);
				File cacheDir = new File(cacheMap.getDirectory());
				// The result of mkdirs is not checked; it only ensures the cache directory exists.
				cacheDir.mkdirs();

				String tempPath = cacheMap.createTempPath(fromUri);
				cacheMap.setTempPath(fromUri, tempPath);

				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.example.player.extra.FROM_URI", fromUri);
				download.putExtra("com.example.player.extra.TO_PATH", cacheMap.getPath(fromUri));
				download.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
				// Tags the request with the current cache file, so the receivers can tell whether
				// the result belongs to the current map if the file changed in the meantime.
				download.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
				download.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
				if( autoplayIntent != null )
					download.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The overwrite argument only bypasses the cached check above; the downloader
				// always receives false.
				download.putExtra("com.example.player.extra.OVERWRITE", false);

				// HTML is not accepted as audio.
				ArrayList<String> unacceptableMimetypes = new ArrayList<>();
				unacceptableMimetypes.add("text/html");
				download.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);

				// The foreground notification and the count come before the downloader starts;
				// marking the URI pending makes repeat requests return early.
				startForegroundNotification(n);
				startService(download);

				addPending(fromUri);
				return true;
			}
		}
		return false;
	}
	
	/** Cancel a pending file download request. */
	public final void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items get a cancel request; their state becomes CANCELLED
		// only when the downloader's CANCELLED broadcast arrives.
		if( cacheMap != null && fromUri != null && fromUri.length() > 0 ) {
			CacheItem.State status = cacheMap.getState(fromUri);
			if( status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING ) {
				Intent cancelIntent = new Intent("com.example.player.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
				cancelIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}
	
	/** Deletes the key's cached file and clears its downloaded mark. */
	public final boolean delete( final String fromUri ) {
		// Returns true once the item is allowed and cached, even though deletion finishes later or
		// the path is empty; it returns false for a missing map, an empty URI, a disallowed item
		// or an uncached one.
		if( cacheMap != null && fromUri != null && fromUri.length() > 0 ) {
			if( FileDownloadConfiguration.isAllowed() && cacheMap.isCached(fromUri) ) {
				final String path = cacheMap.getPath(fromUri);
				if( path != null && path.length() > 0 ) {
					File f = new File(path);
					if( f.exists() ) {
						// The downloaded mark and state change only in the callback, and only when deletion
						// succeeded.
						final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							@Override
							public void onDeleteFinished(boolean success) {
								if( success ) {
									cacheMap.setDownloaded(fromUri, false);
									cacheMap.setState(fromUri, CacheItem.State.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					} else {
						// The file is already gone, so the mark is cleared at once and no DELETED
						// broadcast is sent.
						cacheMap.setDownloaded(fromUri, false);
						cacheMap.setState(fromUri, CacheItem.State.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final String getDirectory() {
		// Empty once onDestroy has cleared the map.
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	/** The path of a cached file from its file name. */
	public final String getFilePath(String fileName) {
		// With no map the parent is empty, which java.io.File resolves against a system default
		// directory, so "a.mp3" becomes "/a.mp3".
		return new File(getDirectory(), fileName).getPath();
	}

	public final CacheItem getItem(String key ) {
		// These accessors forward to the current map; once onDestroy has cleared it, they return
		// CacheItem.empty(), false or "", and the setters do nothing.
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

	public final boolean isLoaded(String key ) {
		return cacheMap != null ? cacheMap.isLoaded(key) : false;
	}

	public final boolean isCached(String key ) {
		return cacheMap != null ? cacheMap.isCached(key) : false;
	}

	public final void setDownloaded(String key, boolean downloaded) {
		if( cacheMap != null )
			cacheMap.setDownloaded(key, downloaded);
	}

	public final void setPriority(String key, int priority ) {
		if( cacheMap != null )
			cacheMap.setPriority(key, priority);
	}

	public final void setState(String key, CacheItem.State state ) {
		if( cacheMap != null )
			cacheMap.setState(key, state);
	}

	public final void setStateWithPriority(String key, int priority, CacheItem.State state ) {
		if( cacheMap != null )
			cacheMap.setStateWithPriority(key, priority, state);
	}

	public final String getPath( String key ) {
		return cacheMap != null ? cacheMap.getPath(key) : "";
	}

	public final String getTempPath( String key ) {
		return cacheMap != null ? cacheMap.getTempPath(key) : "";
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
			// True when the download was tagged with the cache file that is current now.
			final boolean forCurrentFile = filename != null && filename.equals(currentFileName);

			// Only downloads for the current cache file or for items loaded in the current map are handled.
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Results for other cache files still apply here when the key is loaded in the
					// current map.
					if (forCurrentFile || cacheMap.isLoaded(fromUri)) {
						String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
						cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
						// Marks the URI pending, so a repeated downloadFile for it returns early;
						// the active count is not changed here.
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cacheMap.isLoaded(fromUri)) {
						String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true); // in the cache
						cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
						if( autoPlay ) {
							// The autoplay intent is sent only when the download was requested
							// with autoplay; a cancelled PendingIntent is ignored.
							PendingIntent p = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
							if( p != null ) {
								try {
									p.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Read before the URI is removed below, since removing it makes isPending
						// false.
						boolean pendingOrCurrent = forCurrentFile || isPending(fromUri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);

						// For example, with two downloads running the count is 2: the first
						// DOWNLOADED leaves 1 and the notification stays, and the second reaches
						// 0, saves if anything changed and removes the notification.
						if( pendingOrCurrent ) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// The download belongs to another cache file, so let AudioCacheUpdater record it there.
					if( !forCurrentFile ) {
						String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
								toPath != null && !toPath.isEmpty()) {
							Intent updateIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							// copy extras
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());

							updateIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.example.player.extra.KEY", fromUri);
							updateIntent.putExtra("com.example.player.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
				return;
			}

			if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cacheMap.isLoaded(fromUri)) {
						long read = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");

						// Set notification text to the filename
						String title = "";
						if (toPath != null) {
							// Shows the last path segment, e.g. "/data/cache/a.mp3" becomes
							// "a.mp3"; backslashes are tried only when there is no forward slash.
							int lastSep = toPath.lastIndexOf('/');
							if (lastSep < 0)
								lastSep = toPath.lastIndexOf('\\');
							if (lastSep >= 0)
								title = toPath.substring(lastSep + 1);
							else
								title = toPath;
						}
						NotificationCompat.Builder builder = getNotificationBuilder()
								.setContentText(title)
								.setProgress((int) total, (int) read, false);
						Notification n = builder.build();
						// Uses the same id as the foreground notification, so the progress updates
						// that notification in place.
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
				return;
			}

			if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cacheMap.isLoaded(fromUri)) {
						// Only the bookkeeping changes here; no outward CANCELLED broadcast is
						// sent for downloads.
						cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
						if (forCurrentFile || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			// Broadcast an error. Send the error as a message if the FileDownloader broadcasts one.
			if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cacheMap.isLoaded(fromUri)) {
						cacheMap.setState(fromUri, CacheItem.State.ERROR);
						String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
						// The single-argument error broadcast carries no FILE extra, so listeners
						// get the message without the URI.
						if (errorMessage != null && errorMessage.length() > 0)
							broadcastErrorMessage(errorMessage);
						else
							broadcastError();
						if (forCurrentFile || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Results are matched against savingFileName, and results for other names are ignored. Each of
	 * the three outcomes clears savingFileName and starts the deferred load, but only SAVED
	 * updates lastSaveTime, so after a cancel or an error isSaveNeeded stays true.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if( "com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
				String filename = intent.getStringExtra( "com.example.player.extra.FILENAME" );

				if( filename != null && filename.equals(savingFileName) ) {
					// The save time is taken when the result arrives, so every earlier change
					// counts as saved.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";

					// If a pending load filename is set, go ahead and start the load here
					if( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
						// startLoader clears pendingLoadFileName itself when the names match; the
						// next line clears it in every case.
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
				return;
			}

			if( "com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
				String filename = intent.getStringExtra( "com.example.player.extra.FILENAME" );
				
				if( filename != null && filename.equals(savingFileName) ) {
					broadcastCancelled(filename);
					savingFileName = "";

					// If a pending load filename is set, go ahead and start the load here
					if( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
				return;
			}

			if( "com.example.player.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
				String filename = intent.getStringExtra( "com.example.player.extra.FILENAME" );
				
				if( filename != null && filename.equals(savingFileName) ) {
					broadcastError();
					savingFileName = "";

					// If a pending load filename is set, go ahead and start the load here
					if( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();
			
			// Switch to the AudioCacheMap once it is loaded.
			if( "com.example.player.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
				String filename = intent.getStringExtra( "com.example.player.extra.FILENAME" );
				if( filename != null && filename.length() > 0 ) {
					// Merge-and-delete loads never become current under their own name;
					// performMergeAndDelete handles them.
					boolean mergeAndDelete = intent.getBooleanExtra( "com.example.player.extra.MERGE_AND_DELETE", false );
					if( mergeAndDelete ) {
						performMergeAndDelete(filename);
					} else if( filename.equals(currentFileName) ) {
						// Takes the registry branch of switchTo with the loaded map and merges in
						// the entries collected while loading.
						switchTo(filename, true);

						if( filename.equals(pendingLoadFileName) ) {
							pendingLoadFileName = "";
						}

						// Stamped so the merged result counts as unsaved and is written by the
						// next saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					} else if( filename.equals(loadingFileName) ) {
						// A file that is not current is only registered; it may be loaded again.
						loadingFileName = "";
					}
				}
				return;
			}

			if( "com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
				String filename = intent.getStringExtra( "com.example.player.extra.FILENAME" );
				if( filename != null && filename.equals(loadingFileName) ) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
				return;
			}

			if( "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
				String filename = intent.getStringExtra( "com.example.player.extra.FILENAME" );
				boolean mergeAndDelete = intent.getBooleanExtra( "com.example.player.extra.MERGE_AND_DELETE", false );
				// This will happen when trying to merge and delete files that no longer exist.
				// Remember the missing file so it is not merged again.
				if( mergeAndDelete ) {
					// The flag makes mergeAndDelete skip this name from now on; a failed regular
					// load is not marked.
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				// Regular audio cache load failure
				else if( filename != null && filename.equals(loadingFileName) ) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}

			if( "com.example.player.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
				String filename = intent.getStringExtra( "com.example.player.extra.FILENAME" );
				boolean mergeAndDelete = intent.getBooleanExtra( "com.example.player.extra.MERGE_AND_DELETE", false );
				// Errors while merging are ignored.
				if( mergeAndDelete ) {
					return;
				}
				else if( filename != null && filename.equals(loadingFileName) ) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/** Makes the loaded map current, merging the current map into it, then deletes its cache file. */
	private void performMergeAndDelete( String filename ) {
		// Makes the loaded map current, merging the old current map into it, and registers it
		// under the current file name so the next save writes the merged entries there. The merged
		// file is then deleted from app storage with its result ignored, marked not found and
		// dropped from the registry, so it is never merged twice.
		AudioCacheMap map = AudioCacheService.getMap(filename);
		if( filename != null && filename.length() > 0 && !filename.equals(currentFileName) && map != null ) {
			if( map != null ) {
				map.deleteCallback = deleteCallback;
				map.listener = statusListener;
				if( map != cacheMap && cacheMap != null ) {
					map.mergeFrom(cacheMap);
				}
				// Update the active audio cache map
				cacheMap = map;
				// When currentFileName is empty, registerMap ignores this call.
				AudioCacheService.registerMap(currentFileName, cacheMap);
			}

			// Delete cache file
			File f = this.getFileStreamPath(filename);
			String filePath = f.getAbsolutePath();
			if( f.exists() ) {
				final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public void onDeleteFinished(boolean success) {
					}
				});
				task.execute(filePath);
			}
			// Remember that this cache file is gone.
			markNotFound(this, filename);

			// Unregister the merged file's map
			if (filename != null && filename.length() > 0) {
				if (cacheMaps != null)
					cacheMaps.remove(filename);
			}

			// Stamped so the merged map counts as unsaved.
			lastChangeTime = System.currentTimeMillis();
			broadcastLoaded(filename);
		}
	}

	/** Returns a binder that gives access to this service. */
	@Override
	public IBinder onBind(Intent intent) {
        // In-process clients bind to get this instance and call its public methods directly.
        return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers go first, so that no broadcast reaches them after the map is cleared below.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// savingFileName was just cleared, so this save starts even if a save for the same name is
		// still running; its result is not received, because the saver receiver is already gone.
		saveIfChanged();
		if (cacheMap != null) {
			// Detaches the callbacks, since the map can stay reachable in the static registry
			// after this service is gone.
			cacheMap.listener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}
	

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}
	

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
    final void broadcastDownloading(String fromUri, String toPath) {
        // Every broadcast helper carries CATEGORY_DEFAULT, so a listener's filter must list that
        // category: each category on an intent has to appear in the filter for it to match.
        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.player.extra.FROM_URI", fromUri);
        i.putExtra("com.example.player.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
    }

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.player.extra.FROM_URI", fromUri);
		i.putExtra("com.example.player.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		// Sent when a requested file is already cached and present on disk, in place of any
		// download events.
		Intent i = new Intent();
		i.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.player.extra.FROM_URI", fromUri);
		i.putExtra("com.example.player.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.example.player.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.player.extra.FROM_URI", fromUri);
		i.putExtra("com.example.player.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.example.player.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries an empty FILE extra and no message.
		i.putExtra("com.example.player.extra.FILE", "");
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorMessage(String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Carries both the message and the key it concerns.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent i = new Intent();
		i.setAction("com.example.player.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.example.player.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(i);
	}

	/** Handles the results broadcast by AudioCacheUpdater. */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if( "com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
				String cacheKey = intent.getStringExtra( "com.example.player.extra.KEY" );
				if( cacheKey != null && cacheKey.length() > 0 ) {
					String cachePath = intent.getStringExtra( "com.example.player.extra.PATH" );
					boolean autoPlay = intent.getBooleanExtra( "com.example.player.extra.AUTOPLAY", false );
					if( autoPlay ) {
						PendingIntent p = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
						if( p != null ) {
							try {
								p.send();
							} catch (PendingIntent.CanceledException e) {
								// unable to send the autoplay intent
							}
						}
					}

					// Read before removal, because removing the key makes isPending false; unlike
					// the downloader receiver, only pending keys reduce the active count here.
					boolean pending = isPending(cacheKey);
					// If this is a pending download, remove it from the pending download set.
					if( pending ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove(cacheKey);
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}
					}
					broadcastDownloaded(cacheKey, cachePath);
					// A finished pending download decrements the active download count.
					if( pending ) {
						activeDownloads--;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			// Cancelled and failed updates only release the pending entry and the active count; no
			// outward broadcast is sent.
			if( "com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
				String cacheKey = intent.getStringExtra( "com.example.player.extra.KEY" );
				if( cacheKey != null && cacheKey.length() > 0 ) {
					boolean pending = isPending(cacheKey);
					if( pending ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove(cacheKey);
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}
						activeDownloads--;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if( "com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
				String cacheKey = intent.getStringExtra( "com.example.player.extra.KEY" );
				if( cacheKey != null && cacheKey.length() > 0 ) {
					boolean pending = isPending(cacheKey);
					if( pending ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove(cacheKey);
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}
						activeDownloads--;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/** Remembers that the cache file with this name was not found. */
	private static void markNotFound(Context context, String filename) {
		if( filename != null && filename.length() > 0 ) {
			SharedPreferences sharedPref = context.getSharedPreferences(NOT_FOUND_PREFS, Context.MODE_PRIVATE);
			if( sharedPref != null ) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					// Stores true under "notfound_" plus the file name; apply writes it to disk in
					// the background.
					editor.putBoolean("notfound_".concat(filename), true);
					editor.apply();
				}
			}
		}
	}

	/** Return true if the cache file wasn't found. */
	private static boolean isNotFound(Context context, String filename) {
		boolean notFound = false;
		if( filename != null && filename.length() > 0 ) {
			SharedPreferences sharedPref = context.getSharedPreferences(NOT_FOUND_PREFS, Context.MODE_PRIVATE);
			if( sharedPref != null ) {
				// Defaults to false, so names that were never marked count as present.
				notFound = sharedPref.getBoolean("notfound_".concat(filename), false);
			}
		}
		return notFound;
	}

	/** Default capacity of a new AudioCacheMap. */
	static int defaultCacheSize() { return 1024; }
}
