package com.renrarex.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
@SuppressWarnings("deprecation")
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleter(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		this.callback.onComplete(success);
	}
}
