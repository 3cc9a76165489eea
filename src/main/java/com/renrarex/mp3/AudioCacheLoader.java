package com.renrarex.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map, registers it under that name, and replies
 * LOADED, FILE_NOT_FOUND or ERROR, with the MERGE_AND_DELETE flag it was started with.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.mp3.extra.FILENAME");
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
		String result = "LOADED";
		try {
			cache.read(getFileStreamPath(filename));
			AudioCacheService.registerCache(filename, cache);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent reply = new Intent("com.example.mp3.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.mp3.extra.FILENAME", filename);
		reply.putExtra("com.example.mp3.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.mp3.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
