package com.IxleRex;

/**
 * Something that reports the state changes of cache items.
 */
public interface AudioCacheStatus {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
