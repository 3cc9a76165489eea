/*
 * Unit tests for AudioCacheMap, run under Robolectric, which supplies the Android parts the map
 * uses: Uri parsing, the public music directory and the app's files directory. They check status
 * reporting, file name creation, merging, eviction past maxSize, and the JSON round trip with its
 * two kinds of failure.
 */
package com.renrarex.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrarex.mp3.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void everyStatusChangeReachesTheStatusListener() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		List<String> changes = new ArrayList<>();
		map.statusCallback = (key, status) -> changes.add(key + " " + status);
		map.setStatus("http://a/1.mp3", CacheStatus.QUEUED);
		// The percent is stored without a report. Only the status change reaches the listener,
		// once.
		map.setPercentAndStatus("http://a/1.mp3", 40, CacheStatus.DOWNLOADING);
		assertEquals(Arrays.asList("http://a/1.mp3 QUEUED", "http://a/1.mp3 DOWNLOADING"), changes);
		assertEquals(40, map.getItem("http://a/1.mp3").percent);
	}

	@Test
	public void fileNamesComeFromTheUriAndAreUniqueAmongTheOtherItems() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		String first = "http://a.example/music/song.mp3?x=1";
		// setFilename creates the item, so song.mp3 is taken from here on. The query is not part
		// of the name.
		map.setFilename(first, map.createFilename(first));
		assertEquals("song.mp3", map.getFilename(first));
		assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), map.getPath(first));
		// The same URI gets its own name back, since its own item does not count as a clash.
		assertEquals("song.mp3", map.createFilename(first));
		String second = "http://b.example/song.mp3";
		map.setFilename(second, map.createFilename(second));
		assertEquals("song-1.mp3", map.getFilename(second));
		// createFilename stores nothing, so this third URI adds no item. With song.mp3 and
		// song-1.mp3 both taken, it gets song-2.mp3.
		assertEquals("song-2.mp3", map.createFilename("http://c.example/song.mp3"));
		// An unknown key has no file name, so its path is the empty string.
		assertEquals("", map.getPath("http://unknown/x.mp3"));
	}

	@Test
	public void addItemsFromCopiesTheOtherItemsOverThoseWithTheSameKey() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus("k1", CacheStatus.ERROR);
		map.setStatus("k2", CacheStatus.QUEUED);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setDownloaded("k1", true);
		other.setStatus("k1", CacheStatus.DOWNLOADED);
		other.setStatus("k3", CacheStatus.CANCELLED);
		// k1 is replaced by the other map's copy, k2 has no counterpart and stays, and k3 is new.
		map.addItemsFrom(other);
		assertEquals(CacheStatus.DOWNLOADED, map.getItem("k1").status);
		assertTrue(map.isDownloaded("k1"));
		assertEquals(CacheStatus.QUEUED, map.getItem("k2").status);
		assertEquals(CacheStatus.CANCELLED, map.getItem("k3").status);
		// A change on the other map after the merge does not reach the copy.
		other.setStatus("k1", CacheStatus.ERROR);
		assertEquals(CacheStatus.DOWNLOADED, map.getItem("k1").status);
	}

	@Test
	public void pastMaxSizeTheOldestItemGoesWithItsDownloadedFile() throws IOException {
		List<String> deleted = new ArrayList<>();
		// A cap of 2. Each deletion is recorded as key, path and result.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
		map.setFilename("k1", "one.mp3");
		map.setDownloaded("k1", true);
		File file = new File(map.getPath("k1"));
		// The music directory is created first so that the file can be made in it.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		map.setFilename("k2", "two.mp3");
		// k3 makes the size 3, so the oldest item, k1, goes, and its downloaded file is deleted
		// and reported.
		map.setFilename("k3", "three.mp3");
		assertFalse(map.contains("k1"));
		assertFalse(file.exists());
		assertEquals(Collections.singletonList("k1 " + file.getPath() + " true"), deleted);
		// An item that was not downloaded goes without a report
		map.setFilename("k4", "four.mp3");
		assertFalse(map.contains("k2"));
		assertTrue(map.contains("k3") && map.contains("k4"));
		assertEquals(1, deleted.size());
	}

	@Test
	public void aWrittenMapReadsBackWithEveryField() throws IOException {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setFilename("k1", "one.mp3");
		map.setDownloaded("k1", true);
		map.setPercentAndStatus("k1", 100, CacheStatus.DOWNLOADED);
		map.setPercentAndStatus("k2", 30, CacheStatus.ERROR);
		// Written into the app's files directory, where getFileStreamPath also points.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "map.cache");
		map.write(file);
		AudioCacheMap read = new AudioCacheMap(10, null);
		read.read(file);
		for (String key : new String[] {"k1", "k2"}) {
			CacheItem expected = map.getItem(key);
			CacheItem item = read.getItem(key);
			// Putting all four fields in lists compares them in one assertion.
			assertEquals(Arrays.asList(expected.filename, expected.downloaded, expected.status, expected.percent),
					Arrays.asList(item.filename, item.downloaded, item.status, item.percent));
		}
		try {
			// A missing file must fail with FileNotFoundException, the case the loader service
			// replies to with FILE_NOT_FOUND.
			read.read(new File(file.getParent(), "missing.cache"));
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("not a cache".getBytes("UTF-8"));
		}
		try {
			read.read(file);
			fail();
		} catch (IOException expected) {
			// Text that is not JSON must fail as a plain IOException, so it is not taken for a
			// missing file.
			assertFalse(expected instanceof FileNotFoundException);
		}
	}
}
