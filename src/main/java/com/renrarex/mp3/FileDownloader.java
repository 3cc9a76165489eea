/*
 * Streams one HTTP resource into a local file on the service's worker thread. Each stage goes out
 * as a local broadcast carrying all of the starting intent's extras: DOWNLOADING first, then
 * PROGRESS at intervals, then DOWNLOADED or ERROR with a message. Any response code other than
 * 200, or a content type on the excluded list, ends as ERROR.
 */
package com.renrarex.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to the file TO_PATH. Tells how it goes with the FileDownloader broadcasts,
 * each carrying the extras it was started with.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.example.mp3.extra.TO_PATH"));
		String acceptHeader = intent.getStringExtra("com.example.mp3.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.example.mp3.extra.UNACCEPTABLE_MIME_TYPES");
		this.broadcast(this.newBroadcast(intent, "DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableTypes != null) {
				// Parameters after the first semicolon are dropped, so audio/mpeg; charset=UTF-8
				// is checked as audio/mpeg.
				String mimeType = contentType.split(";")[0].trim();
				if (unacceptableTypes.contains(mimeType) == true) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			// This is -1 when the server sends no length, and it goes out as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLength();
			long current = 0;
			// Starting at 0 makes the first chunk send PROGRESS. After that, at most one is sent
			// every 250 ms, and chunks in between are only counted.
			long lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					out.write(buffer, 0, count);
					current += count;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;
						Intent progress = this.newBroadcast(intent, "PROGRESS");
						progress.putExtra("com.example.mp3.extra.PROGRESS_BYTES", current);
						progress.putExtra("com.example.mp3.extra.TOTAL_BYTES", total);
						this.broadcast(progress);
					}
				}
			}
			// Sent after the try block has closed both streams, so the file is complete when
			// receivers hear of it.
			this.broadcast(this.newBroadcast(intent, "DOWNLOADED"));
		} catch (IOException e) {
			// No partial file is left behind
			file.delete();
			Intent error = this.newBroadcast(intent, "ERROR");
			// Falls back to the exception's toString when it has no message.
			error.putExtra("com.example.mp3.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
			this.broadcast(error);
		} finally {
			if (connection != null) {
				// Runs after success and failure alike.
				connection.disconnect();
			}
		}
	}

	private Intent newBroadcast(Intent intent, String name) {
		Intent broadcast = new Intent("com.example.mp3.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast repeats the request's extras, so a receiver can tell which download it
		// belongs to.
		broadcast.putExtras(intent.getExtras());
		return broadcast;
	}

	private void broadcast(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
