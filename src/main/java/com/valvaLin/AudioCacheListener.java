package com.valvaLin;

/** Listens to the items of an AudioCacheMap. */
public interface AudioCacheListener {

	/** Told when an item's state changes. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.State status);
	}
}
