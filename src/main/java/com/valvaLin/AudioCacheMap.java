/*
 * Access to the entries is synchronized on the map, but setState calls its listener outside the
 * lock. Entries are created only by the private item(), which every setter goes through and which
 * may evict another entry at once; getItem and the other reads never insert. Entries are kept in
 * access order, so trim's tie-breaking and the order save writes both follow recent use.
 */
package com.valvaLin;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remote file URIs (the keys) and their CacheItems. Over its capacity the map drops the idle
 * entry with the highest priority value, the least recently used first, and deletes its file.
 * It is kept in a file of the app's private files (AudioCacheSaver, AudioCacheLoader).
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleted(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/**
	 * Entries in these states are in use, and trim never evicts them.
	 */
	private static final EnumSet<CacheItem.State> BUSY = EnumSet.of(CacheItem.State.QUEUED,
			CacheItem.State.DOWNLOADING, CacheItem.State.PLAYING, CacheItem.State.STREAMING, CacheItem.State.PAUSED);

	public AudioCacheListener.StatusListener listener;
	public DeleteCallback deleteCallback;
	private final int capacity;
	/**
	 * The true flag selects access order: each get or put moves an entry to the end, so iteration
	 * runs from least to most recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.valvaLin/cache/audio").getPath();
	}

	public synchronized boolean isLoaded(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key yields an empty item without adding an entry.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.State getState(String key) {
		return getItem(key).state;
	}

	/** The path of the key's file in the cache directory. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// A known entry keeps its stored file name, which may come from a loaded file; an unknown
		// key gets the name fileName would give it.
		return new File(getDirectory(), item != null ? item.fileName : fileName(key)).getPath();
	}

	public String createTempPath(String key) {
		return getPath(key) + ".tmp";
	}

	public synchronized void setTempPath(String key, String tempPath) {
		item(key).tempPath = tempPath;
	}

	public String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized void setPriority(String key, int priority) {
		item(key).priority = priority;
	}

	public void setState(String key, CacheItem.State state) {
		CacheItem.State old;
		synchronized (this) {
			CacheItem item = item(key);
			old = item.state;
			item.state = state;
		}
		// The listener runs outside the lock and only on a real change, so setting the same state
		// twice notifies once.
		if (old != state && listener != null)
			listener.onStatusChanged(key, state);
	}

	public void setStateWithPriority(String key, int priority, CacheItem.State state) {
		setPriority(key, priority);
		setState(key, state);
	}

	/** Takes in the other map's entries; they replace entries with the same key. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		synchronized (other) {
			// The other map is copied under its own lock and merged under this one, so the two
			// locks are never held together.
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
			trim(null);
		}
	}

	/** The key's entry; a new one may push an idle entry out. */
	private synchronized CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.fileName = fileName(key);
			items.put(key, item);
			// The new key is passed to trim as keep, so the entry just made is not the one
			// evicted.
			trim(key);
		}
		return item;
	}

	private static String fileName(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		return Integer.toHexString(key.hashCode()) + (name.length() > 0 ? "_" + name : "");
	}

	private void trim(String keep) {
		while (items.size() > capacity) {
			String oldest = null;
			int priority = Integer.MIN_VALUE;
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				// Strict > keeps the first of equal priorities, which is the least recently used:
				// with idle priorities 3, 5, 5, the first 5 is evicted. An entry with priority
				// Integer.MIN_VALUE is never chosen.
				if (item.priority > priority && !BUSY.contains(item.state) && !e.getKey().equals(keep)) {
					oldest = e.getKey();
					priority = item.priority;
				}
			}
			// When every entry is busy or kept, the map stays over capacity instead of looping.
			if (oldest == null)
				return;
			CacheItem item = items.remove(oldest);
			if (item.downloaded) {
				File f = new File(getDirectory(), item.fileName);
				// A file that is already gone counts as deleted.
				boolean deleted = f.delete() || !f.exists();
				if (deleteCallback != null)
					deleteCallback.onDeleted(oldest, f.getPath(), deleted);
			}
		}
	}

	/** Writes the map to the file of that name in the app's private files. */
	synchronized void save(Context context, String filename) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			// Each entry is written as key, file name, downloaded flag, state name, priority and
			// temp path, the same order load reads them in.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.state.name());
				out.writeInt(item.priority);
				out.writeUTF(item.tempPath);
			}
		} finally {
			out.close();
		}
	}

	/** Reads a map that save wrote; FileNotFoundException when there is no such file. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		// Load does not trim, so a file with more entries than the default size stays over it
		// until a new entry or a merge.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.downloaded = in.readBoolean();
				item.state = CacheItem.State.valueOf(in.readUTF());
				item.priority = in.readInt();
				item.tempPath = in.readUTF();
				map.items.put(key, item);
			}
		} finally {
			in.close();
		}
		return map;
	}
}
