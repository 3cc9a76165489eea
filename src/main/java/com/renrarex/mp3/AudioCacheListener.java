package com.renrarex.mp3;

/**
 * Implemented by what listens to an AudioCacheMap.
 */
public interface AudioCacheListener {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
