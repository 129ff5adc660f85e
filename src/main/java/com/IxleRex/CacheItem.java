package com.IxleRex;

/**
 * One entry of the audio cache index, keyed by the track's URL in {@link AudioCacheMap}.
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** Bare file name inside the cache directory; "" when none was given yet. */
	public String fileName = "";
	public boolean downloaded;
	/** Time of the last change, used when two indexes are merged. */
	public long timestamp;

	public CacheItem() {
	}

	CacheItem(CacheItem o) {
		state = o.state;
		fileName = o.fileName;
		downloaded = o.downloaded;
		timestamp = o.timestamp;
	}

	public static CacheItem empty() {
		return new CacheItem();
	}
}
