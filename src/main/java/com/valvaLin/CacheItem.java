package com.valvaLin;

/** An entry of an AudioCacheMap: the local copy of a remote file and its state. */
public class CacheItem {
	public enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** Name of the file in the cache directory. */
	public String fileName = "";
	/** The file is in the cache. */
	public boolean downloaded;
	public State state = State.NONE;
	/** Entries with a higher value leave a full map first. */
	public int priority;
	public String tempPath = "";

	public static CacheItem empty() {
		return new CacheItem();
	}
}
