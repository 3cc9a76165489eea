package com.renrarex.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.renrarex.mp3.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache named AUDIO_CACHE_FILENAME (the registered map, else
 * the one in its file, else a new one) and writes that cache's file. Replies SAVED or ERROR with
 * the extras it was started with (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.example.mp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) == false) {
			return;
		}
		String filename = intent.getStringExtra("com.example.mp3.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.mp3.extra.KEY");
		String path = intent.getStringExtra("com.example.mp3.extra.PATH");
		String result = "SAVED";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
				if (file.exists() == true) {
					cache.read(file);
				}
			}
			cache.setDownloaded(key, true);
			cache.setFilename(key, new File(path).getName());
			cache.setStatus(key, CacheStatus.DOWNLOADED);
			cache.write(file);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent reply = new Intent("com.example.mp3.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
