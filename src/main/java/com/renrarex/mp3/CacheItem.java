package com.renrarex.mp3;

/**
 * One cached audio item of an AudioCacheMap: the name of its file in the cache directory, whether
 * that file has been downloaded, its status and its download percent.
 */
public class CacheItem {

	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String filename = "";
	public boolean downloaded;
	public CacheStatus status = CacheStatus.READY;
	public int percent;

	public static CacheItem empty() {
		return new CacheItem();
	}

	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.filename = this.filename;
		item.downloaded = this.downloaded;
		item.status = this.status;
		item.percent = this.percent;
		return item;
	}
}
