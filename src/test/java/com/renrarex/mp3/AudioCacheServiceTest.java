/*
 * Exercises the audio cache service against a loopback HTTP server. The server serves a fixed byte
 * array as audio/mpeg at one path and a short HTML page at another, and answers 404 for any other
 * path. setUp makes AsyncTask work run inline, records every cache broadcast in order, and creates
 * the service without starting it. Each test calls onStartCommand or a service method, drains the
 * queue of started services, and then checks the recorded actions, the cache items and the files
 * on disk. Cache maps written to the app's files carry state from one service to the next, and the
 * save, load, merge and switch tests rely on that.
 */
package com.renrarex.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renrarex.mp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service as the app drives it. The test plays Android: it runs each service that the app
 * starts and idles the main looper, where the local broadcasts are delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Static, so every test shares the same 20000-byte buffer; setUp refills it with 7 each time,
	 * which changes nothing after the first run, and downloaded files are compared to it byte for
	 * byte.
	 */
	private static final byte[] SONG = new byte[20000];
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Counts only /song.mp3 hits; the repeat-download test expects exactly 1, which proves the
	 * cached case makes no request.
	 */
	private final AtomicInteger songRequests = new AtomicInteger();
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		Arrays.fill(SONG, (byte) 7);
		// Port 0 lets the system pick a free port, which url() reads back from the bound address;
		// a backlog of 0 means the system default.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/song.mp3", exchange -> {
			this.songRequests.incrementAndGet();
			respond(exchange, "audio/mpeg", SONG);
		});
		// Answers 200 but with a text/html type, and the error test expects the service to end
		// this in ERROR just like a 404.
		this.server.createContext("/page.mp3", exchange -> respond(exchange, "text/html", "<html></html>".getBytes("UTF-8")));
		this.server.start();
		// Runs every AsyncTask at once on the calling thread, so no background work is still
		// pending when assertions run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each test starts with no receivers left by the services of the tests before it
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		// Seven actions, each under the broadcast prefix that received() strips and last()
		// matches.
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
			filter.addAction("com.example.mp3.AudioCache.broadcast." + action);
		}
		// An intent matches only if each of its categories is in the filter, so adding DEFAULT
		// also lets broadcasts that carry that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Appends in delivery order, which is the order received() reports.
				AudioCacheServiceTest.this.broadcasts.add(intent);
			}
		}, filter);
		// create() runs onCreate only; tests then call onStartCommand themselves.
		this.controller = Robolectric.buildService(AudioCacheService.class).create();
		this.service = this.controller.get();
	}

	@After
	public void tearDown() {
		// Stops with no delay for open exchanges.
		this.server.stop(0);
	}

	private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A positive length sends a fixed Content-Length, so exactly body.length bytes must
		// follow; closing the stream at the end of the try ends the exchange.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}

	/** Runs each service that the app has started, until none is left. */
	private void runStartedServices() throws Exception {
		// onHandleIntent is protected on IntentService; looking it up there and making it
		// accessible lets one Method invoke each subclass's override.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// Delivers the broadcasts already queued before any service runs.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService is asked again after each run, so services started while an
		// earlier intent was handled are drained too; the loop ends once the queue is empty.
		for (Intent intent = shadowOf(this.app).getNextStartedService(); intent != null; intent = shadowOf(this.app).getNextStartedService()) {
			// asSubclass throws ClassCastException if a started component is not an IntentService.
			Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			// Builds a fresh instance and runs its onCreate for each intent, as Android would;
			// onStartCommand is skipped, so the work runs synchronously on the test thread and not
			// on a worker.
			onHandleIntent.invoke(Robolectric.buildService(type, intent).create().get(), intent);
			// Delivers this handler's broadcasts before the next intent runs, which keeps them in
			// order.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void command(String action, String extra, String value) throws Exception {
		// Every command uses start id 1 and no flags.
		this.service.onStartCommand(new Intent("com.example.mp3.AudioCache.action." + action).putExtra(extra, value), 0, 1);
		runStartedServices();
	}

	private List<String> received() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : this.broadcasts) {
			// Keeps only the suffix, so the full DOWNLOADED action becomes DOWNLOADED; the filter
			// admits only actions that carry this prefix.
			actions.add(intent.getAction().substring("com.example.mp3.AudioCache.broadcast.".length()));
		}
		return actions;
	}

	private Intent last(String action) {
		// Later matches overwrite earlier ones, so the newest broadcast of that action wins;
		// returns null when none was received.
		Intent last = null;
		for (Intent intent : this.broadcasts) {
			if (intent.getAction().equals("com.example.mp3.AudioCache.broadcast." + action)) {
				last = intent;
			}
		}
		return last;
	}

	private static byte[] read(String path) throws IOException {
		byte[] data = new byte[(int) new File(path).length()];
		try (FileInputStream in = new FileInputStream(path)) {
			// Requires a single read to fill the whole array; the length is cast to int, so the
			// file has to stay under 2 GiB.
			assertEquals(data.length, in.read(data));
		}
		return data;
	}

	@Test
	public void downloadLeavesTheFileAtTheItemsPathAndASecondOneFetchesNothing() throws Exception {
		String song = url("/song.mp3");
		// Started directly instead of through command(), so the foreground notification can be
		// checked before the download runs.
		this.service.onStartCommand(new Intent("com.example.mp3.AudioCache.action.DOWNLOAD").putExtra("com.example.mp3.extra.FROM_URI", song), 0, 1);
		assertEquals("audio_cache", shadowOf(this.service).getLastForegroundNotification().getChannelId());
		runStartedServices();
		assertArrayEquals(SONG, read(this.service.getItemPath(song)));
		assertEquals(CacheStatus.DOWNLOADED, this.service.getCacheItem(song).status);
		assertTrue(this.service.isCached(song));
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), received());

		// The repeat must be answered from the cache: no second request to the server, only
		// ALREADY_IN_CACHE, and the service leaves the foreground.
		command("DOWNLOAD", "com.example.mp3.extra.FROM_URI", song);
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), received());
		assertTrue(shadowOf(this.service).isForegroundStopped());
		assertEquals(1, this.songRequests.get());
	}

	@Test
	public void anHttpErrorOrARefusedTypeEndsInError() throws Exception {
		// /missing.mp3 has no context on the server and gets a 404; /page.mp3 is refused for its
		// text/html type.
		for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
			String uri = url(path);
			command("DOWNLOAD", "com.example.mp3.extra.FROM_URI", uri);
			assertEquals(CacheStatus.ERROR, this.service.getCacheItem(uri).status);
			// No file may be left at the item's path after a failure.
			assertFalse(new File(this.service.getItemPath(uri)).exists());
		}
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), received());
		// Index 1 is the first ERROR, the one for the 404 URI; its message holds the status code
		// and its FILE extra holds the source URI.
		assertTrue(this.broadcasts.get(1).getStringExtra("com.example.mp3.extra.ERROR_MESSAGE").contains("404"));
		assertEquals(url("/missing.mp3"), this.broadcasts.get(1).getStringExtra("com.example.mp3.extra.FILE"));
	}

	@Test
	public void withoutANetworkNothingIsDownloaded() {
		// A null active network stands for no connectivity.
		shadowOf((ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		@SuppressWarnings("unchecked")
		LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) this.service.onBind(new Intent());
		assertFalse(binder.getService().download(url("/song.mp3")));
		// Besides returning false, download queues no service at all.
		assertNull(shadowOf(this.app).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		String song = url("/song.mp3");
		command("DOWNLOAD", "com.example.mp3.extra.FROM_URI", song);
		// Taken before DELETE, because the check needs the path after the item is gone.
		String path = this.service.getItemPath(song);
		command("DELETE", "com.example.mp3.extra.FROM_URI", song);
		assertFalse(new File(path).exists());
		assertFalse(this.service.isCached(song));
		// DELETED reports the removed file's path in TO_PATH.
		assertEquals(path, last("DELETED").getStringExtra("com.example.mp3.extra.TO_PATH"));
	}

	@Test
	public void aSavedCacheLoadsIntoAFreshService() throws Exception {
		// Switches first, so the items set below go into the songs.cache map that SAVE_CACHE then
		// writes.
		this.service.switchCache("songs.cache", false);
		runStartedServices();
		// cache is the service's current map; setting a filename gives a.mp3 an item path without
		// any download.
		this.service.cache.setFilename("http://x/a.mp3", "a.mp3");
		this.service.setItemDownloaded("http://x/a.mp3", true);
		this.service.setItemPercentAndStatus("http://x/a.mp3", 100, CacheStatus.DOWNLOADED);
		// b only has an ERROR status, which checks that states other than downloaded also survive
		// the round trip.
		this.service.setItemStatus("http://x/b.mp3", CacheStatus.ERROR);
		command("SAVE_CACHE", "com.example.mp3.extra.FILENAME", "songs.cache");
		// Taken before the destroy, to compare with the path the fresh service computes.
		String path = this.service.getItemPath("http://x/a.mp3");
		// The process ends: the service and its registered maps are gone
		this.controller.destroy();
		// Runs any service the destroy started before the registration is cleared.
		runStartedServices();
		// With the in-memory map cleared, the fresh service can only get these items from the file
		// on disk.
		AudioCacheService.registerCache("songs.cache", null);

		// A separate instance, created after the old one was destroyed.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.switchCache("songs.cache", false);
		runStartedServices();
		assertEquals(path, fresh.getItemPath("http://x/a.mp3"));
		assertTrue(fresh.isCached("http://x/a.mp3"));
		assertEquals(100, fresh.getCacheItem("http://x/a.mp3").percent);
		assertEquals(CacheStatus.DOWNLOADED, fresh.getCacheItem("http://x/a.mp3").status);
		assertEquals(CacheStatus.ERROR, fresh.getCacheItem("http://x/b.mp3").status);
		assertEquals(Arrays.asList("ERROR", "SAVED", "LOADED"), received());
	}

	@Test
	public void loadingAMissingFileEndsInError() throws Exception {
		// No file by this name exists among this test's files, so the load ends in a single ERROR
		// broadcast.
		command("LOAD_CACHE", "com.example.mp3.extra.FILENAME", "missing.cache");
		assertEquals(Arrays.asList("ERROR"), received());
	}

	@Test
	public void saveOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
		this.service.switchCache("changes.cache", false);
		runStartedServices();
		// Marks the cache as changed, so the first ONLY_IF_CHANGED save has to write.
		this.service.setItemStatus("http://x/a.mp3", CacheStatus.READY);
		Intent save = new Intent("com.example.mp3.AudioCache.action.SAVE_CACHE").putExtra("com.example.mp3.extra.ONLY_IF_CHANGED", true);
		this.service.onStartCommand(save, 0, 1);
		runStartedServices();
		// delete() returns true only if the file existed, which proves the first save wrote it.
		assertTrue(this.app.getFileStreamPath("changes.cache").delete());
		// Same intent again with start id 2: nothing changed since the save, so no service starts
		// even though the file is gone, which shows the check follows the change state and not the
		// file.
		this.service.onStartCommand(save, 0, 2);
		assertNull(shadowOf(this.app).getNextStartedService());
	}

	@Test
	public void aMergeLoadFoldsAnotherFileIntoTheCurrentCache() throws Exception {
		AudioCacheMap other = new AudioCacheMap(10, null);
		// CANCELLED here and ERROR in the current cache show, after the merge, which file each
		// item came from.
		other.setStatus("http://x/other.mp3", CacheStatus.CANCELLED);
		// Written to the app's files dir under the name that the loader is given below.
		other.write(this.app.getFileStreamPath("other.cache"));
		this.service.switchCache("current.cache", false);
		runStartedServices();
		this.service.setItemStatus("http://x/current.mp3", CacheStatus.ERROR);
		// Started through the app, so runStartedServices picks it up; MERGE_AND_DELETE folds the
		// file into the current map, which keeps its own item.
		this.app.startService(new Intent(this.app, AudioCacheLoader.class)
				.putExtra("com.example.mp3.extra.FILENAME", "other.cache")
				.putExtra("com.example.mp3.extra.MERGE_AND_DELETE", true));
		runStartedServices();
		assertEquals(CacheStatus.CANCELLED, this.service.getCacheItem("http://x/other.mp3").status);
		assertEquals(CacheStatus.ERROR, this.service.getCacheItem("http://x/current.mp3").status);
		// The merged file is deleted, and nothing is registered under its name.
		assertFalse(this.app.getFileStreamPath("other.cache").exists());
		assertNull(AudioCacheService.getCache("other.cache"));
		assertEquals("other.cache", last("LOADED").getStringExtra("com.example.mp3.extra.FILENAME"));
	}

	@Test
	public void aDownloadFinishingAfterASwitchIsRecordedInTheFirstCachesFile() throws Exception {
		String song = url("/song.mp3");
		this.service.switchCache("first.cache", false);
		runStartedServices();
		// Only queued here; the download has not yet run when the switch below is made.
		assertTrue(this.service.download(song));
		this.service.switchCache("second.cache", false);
		// Runs the queued download and the switch's work; the download still belongs to
		// first.cache.
		runStartedServices();
		// second.cache is now current and does not hold the song.
		assertFalse(this.service.hasCacheItem(song));
		// Reads first.cache from disk to see what the download recorded there after the switch.
		AudioCacheMap first = new AudioCacheMap(10, null);
		first.read(this.app.getFileStreamPath("first.cache"));
		assertTrue(first.isDownloaded(song));
		assertArrayEquals(SONG, read(first.getPath(song)));
		// DOWNLOADED names the source URI in FROM_URI.
		assertEquals(song, last("DOWNLOADED").getStringExtra("com.example.mp3.extra.FROM_URI"));
	}
}
