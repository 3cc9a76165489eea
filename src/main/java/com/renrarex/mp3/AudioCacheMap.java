/*
 * Keeps per-URI download records in insertion order, capped at maxSize, and writes them to or
 * reads them from a JSON file. Every setter goes through itemToSet, which creates a missing item
 * through put, and put is where the cap is enforced: it drops entries from the oldest end, deletes
 * the file of each dropped item that was downloaded and reports that deletion to deleteListener.
 * Lookups, setters, reads, writes and merges lock on the map itself. The status listener is called
 * only after that lock is released.
 */
package com.renrarex.mp3;

import android.net.Uri;
import android.os.Environment;

import com.renrarex.mp3.AudioCacheListener.StatusListener;
import com.renrarex.mp3.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio items, keyed by their source URI. Holds at most maxSize items: adding one
 * more drops the oldest, and deletes its file if it was downloaded.
 */
public class AudioCacheMap {

	/**
	 * Told about each downloaded item that put drops: its key, the path it had and whether
	 * File.delete succeeded.
	 */
	interface DeleteCallback {
		void onDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners are volatile and are read once into a local before the null check, so a
	 * listener cleared from another thread cannot become null between the check and the call.
	 */
	volatile DeleteCallback deleteListener;
	volatile StatusListener statusCallback;

	private final int maxSize;
	// Insertion order: the first item is the oldest
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxSize, DeleteCallback deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		return this.items.containsKey(key);
	}

	/**
	 * An unknown key yields a new empty item that is not stored, so changing its fields does not
	 * change the map.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			return CacheItem.empty();
		}
		return item;
	}

	public void setStatus(String key, CacheStatus status) {
		synchronized (this) {
			this.itemToSet(key).status = status;
		}
		// The listener runs after the synchronized block, so it does not hold this map's lock
		// while it calls back into this or another map.
		StatusListener listener = this.statusCallback;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Not atomic: two separate locks are taken. The percent goes first, so a status listener
	 * reading the item sees the new percent. Only the status change is reported.
	 */
	public void setPercentAndStatus(String key, int percent, CacheStatus status) {
		this.setPercent(key, percent);
		this.setStatus(key, status);
	}

	public synchronized void setPercent(String key, int percent) {
		this.itemToSet(key).percent = percent;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		this.itemToSet(key).downloaded = downloaded;
	}

	public synchronized boolean isDownloaded(String key) {
		return this.getItem(key).downloaded;
	}

	public synchronized void setFilename(String key, String filename) {
		this.itemToSet(key).filename = filename;
	}

	public synchronized String getFilename(String key) {
		return this.getItem(key).filename;
	}

	/**
	 * An unknown key, or an item with no file name, gives the empty string.
	 */
	public synchronized String getPath(String key) {
		return this.getPath(this.getItem(key));
	}

	/**
	 * The folder of the downloaded audio: the public music folder, the same for every map.
	 */
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * A file name from the last segment of the URI's path, made unique among the other items.
	 */
	public synchronized String createFilename(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// The extension starts at the last dot, unless that dot is the first character: song.mp3
		// splits into song and .mp3, while .mp3 keeps no extension and becomes .mp3-1 on a clash.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String filename = name;
		// Tries name, then base-1, base-2 and so on: with song.mp3 and song-1.mp3 held by two
		// other keys, a third URI gets song-2.mp3. The result is not stored.
		for (int i = 1; this.isFilenameTaken(filename, uri) == true; i++) {
			filename = base + "-" + i + extension;
		}
		return filename;
	}

	/**
	 * Copies the other map's items in, replacing the items with the same keys.
	 */
	public void addItemsFrom(AudioCacheMap other) {
		// Copies are taken under the other map's lock and added under this one, so the two locks
		// are never held together, and later changes on the other map do not reach this one.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			// Goes through put, so items past maxSize are dropped and their downloaded files
			// deleted.
			for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
				this.put(entry.getKey(), entry.getValue());
			}
		}
	}

	synchronized void write(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("filename", item.filename)
						.put("downloaded", item.downloaded)
						.put("status", item.status.name())
						.put("percent", item.percent));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Adds the items written to the file; FileNotFoundException if there is no such file.
	 */
	synchronized void read(File file) throws IOException {
		// A missing file fails here with FileNotFoundException, before any item is touched. Lines
		// are joined without separators, which fits the single line that write produces.
		StringBuilder text = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				text.append(line);
			}
		}
		try {
			JSONArray array = new JSONArray(text.toString());
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.filename = object.getString("filename");
				item.downloaded = object.getBoolean("downloaded");
				// An unknown status name throws IllegalArgumentException, wrapped below like
				// malformed JSON. Items read before the failure stay in the map.
				item.status = CacheStatus.valueOf(object.getString("status"));
				item.percent = object.getInt("percent");
				this.put(object.getString("key"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	private String getPath(CacheItem item) {
		if (item.filename == null || item.filename.length() == 0) {
			return "";
		}
		return new File(this.getDirectory(), item.filename).getPath();
	}

	private boolean isFilenameTaken(String filename, String key) {
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			// The key's own item is skipped, so a URI asking again gets its current name back.
			if (entry.getKey().equals(key) == false && filename.equals(entry.getValue().filename) == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The item of the key, added if the key is unknown.
	 */
	private CacheItem itemToSet(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.put(key, item);
		}
		return item;
	}

	private void put(String key, CacheItem item) {
		// When a key is replaced, LinkedHashMap keeps the key's first position, so age counts from
		// when the key first arrived, not from its last change.
		this.items.put(key, item);
		Iterator<Map.Entry<String, CacheItem>> oldest = this.items.entrySet().iterator();
		// The iterator starts at the oldest entry. With maxSize 2 holding k1 and k2, adding k3
		// makes the size 3, so k1 is removed and the loop stops at size 2.
		while (this.items.size() > this.maxSize && oldest.hasNext() == true) {
			Map.Entry<String, CacheItem> entry = oldest.next();
			oldest.remove();
			if (entry.getValue().downloaded == true) {
				String path = this.getPath(entry.getValue());
				boolean success = new File(path).delete();
				DeleteCallback listener = this.deleteListener;
				if (listener != null) {
					listener.onDeleted(entry.getKey(), path, success);
				}
			}
		}
	}
}
