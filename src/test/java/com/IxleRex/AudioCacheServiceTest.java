/*
 * Robolectric tests of AudioCacheService against a local HTTP server. The server answers /missing
 * paths with 404 and .html paths with a short page. It answers /slow paths with the track repeated
 * until releaseSlowAnswer opens, and anything else with the track once. A local receiver records
 * each cache reply's name in broadcasts, and the tests compare these in order. Robolectric only
 * records startService calls, so runStartedServices delivers them by hand, and await polls a
 * condition while doing the same.
 */
package com.IxleRex;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Both names are registered with null before each new service. OTHER_INDEX is the one the
	 * tests switch to or merge from.
	 */
	private static final String INDEX = "audio_cache.dat", OTHER_INDEX = "Audio492402_cache.dat";
	/**
	 * The receiver strips BROADCAST, so broadcasts holds names such as "DOWNLOADED".
	 */
	private static final String ACTION = "com.IxleRex.AudioCache.action.", BROADCAST = "com.IxleRex.AudioCache.broadcast.";
	private static final String FROM_URI = "com.IxleRex.extra.FROM_URI";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * LocalBroadcastManager delivers on the main looper, so entries appear only after it is idled.
	 */
	private final List<String> broadcasts = new ArrayList<String>();
	/**
	 * Keeps one live instance per non-IntentService class, so repeated starts reach the same
	 * object. created lists the instances tearDown must destroy.
	 */
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private final List<Service> created = new ArrayList<Service>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction().substring(BROADCAST.length()));
		}
	};
	/**
	 * Opening the latch ends the write loop of every slow answer.
	 */
	private final CountDownLatch releaseSlowAnswer = new CountDownLatch(1);
	private HttpServer server;
	private byte[] audio;
	private String base;
	private int startId;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		CacheSettings.init(app);
		audio = readAll(app.getAssets().open("Audio492402/track2.mp3"));
		// Port 0 lets the system pick a free port, which is read back for base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
			} else if (path.endsWith(".html")) {
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				// 6 is the byte length of "<html>".
				exchange.sendResponseHeaders(200, 6);
				exchange.getResponseBody().write("<html>".getBytes());
			} else {
				boolean slow = path.startsWith("/slow");   // keeps sending until released or closed, at most 10 s
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				// Length 0 makes the slow answer chunked and open-ended. Other answers announce
				// the exact track size.
				exchange.sendResponseHeaders(200, slow ? 0 : audio.length);
				try {
					// The first copy is always written. A slow answer then writes another copy
					// each time a 10 ms wait passes without release, for up to 1000 rounds.
					for (int i = 0; i == 0 || slow && i < 1000 && !releaseSlowAnswer.await(10, TimeUnit.MILLISECONDS); i++) {
						exchange.getResponseBody().write(audio);
						exchange.getResponseBody().flush();
					}
				} catch (InterruptedException | IOException ignored) {
				}
			}
			exchange.close();
		});
		// A thread pool keeps a slow answer from blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		IntentFilter filter = new IntentFilter();
		// Registers every reply name the tests check. The default category is listed so that
		// replies carrying it still match.
		for (String name : new String[] { "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" })
			filter.addAction(BROADCAST + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		cache = newCacheService();
	}

	@After
	public void tearDown() {
		// Releasing first lets slow handler threads stop writing before the server stops without
		// delay.
		releaseSlowAnswer.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (Service service : created)
			service.onDestroy();
	}

	/**
	 * The AudioCacheService of a new process (the old one is destroyed, nothing is registered),
	 * set to the shared index as the screens do when they bind it.
	 */
	private AudioCacheService newCacheService() throws Exception {
		// The old instance leaves created so tearDown does not destroy it twice. Intents it
		// started while stopping are delivered first.
		if (cache != null) {
			cache.onDestroy();
			created.remove(cache);
			runStartedServices();
		}
		AudioCacheService.registerCache(INDEX, null);
		AudioCacheService.registerCache(OTHER_INDEX, null);
		// Stored in services so that later started intents reach this instance instead of a new
		// one.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		services.put(AudioCacheService.class, service);
		created.add(service);
		// Intents started by setCurrentFile are run, then broadcasts is cleared so each test sees
		// only its own replies.
		service.setCurrentFile(INDEX);
		runStartedServices();
		broadcasts.clear();
		return service;
	}

	/**
	 * Plays the system: hands each intent the app started to its service (an IntentService runs it
	 * at once, other services keep one live instance), then lets the main looper run.
	 */
	private void runStartedServices() throws Exception {
		// onHandleIntent is protected, so reflection is used to call it synchronously on the test
		// thread.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Each started intent is taken once. Intents started while handling others are picked up
		// by the same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = services.get(type);
			if (service == null)
				service = Robolectric.buildService(type, intent).create().get();
			// An IntentService handles its one intent and is destroyed at once.
			if (service instanceof IntentService) {
				handle.invoke(service, intent);
				service.onDestroy();
			} else {
				// put returns null only for a class's first instance, which is then tracked for
				// tearDown.
				if (services.put(type, service) == null)
					created.add(service);
				service.onStartCommand(intent, 0, ++startId);
			}
			// Idling after each start runs broadcasts and posted work before the next intent.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void send(String action, String url, boolean autoPlay) throws Exception {
		Intent intent = new Intent(ACTION + action).setClass(app, AudioCacheService.class).putExtra(FROM_URI, url);
		// The PendingIntent broadcasts "test.AUTOPLAY", which the first test checks for.
		if (autoPlay)
			intent.putExtra("com.IxleRex.extra.AUTOPLAY", true).putExtra("com.IxleRex.extra.AUTOPLAY_INTENT",
					PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
		app.startService(intent);
		runStartedServices();
	}

	private void await(Callable<Boolean> condition) throws Exception {
		// Polls for up to 10 s. Each pass sleeps 5 ms, idles the main looper and delivers new
		// starts, failing with "timed out" after the deadline.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
		}
	}

	private void download(String url) throws Exception {
		send("DOWNLOAD", url, false);
		// Returns after DOWNLOADED with the list cleared, so callers see only later replies.
		await(() -> broadcasts.contains("DOWNLOADED"));
		broadcasts.clear();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	@Test
	public void downloadsAUrlIntoTheCacheSavesTheIndexAndPlays() throws Exception {
		String url = base + "music/song.mp3?id=1";
		send("DOWNLOAD", url, true);
		await(() -> broadcasts.contains("SAVED"));
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts);
		assertTrue(cache.isDownloaded(url));
		assertEquals(new File(CacheSettings.getCacheDir(), cache.getItemFileName(url)).getPath(), cache.getFilePath(url));
		assertArrayEquals(audio, readAll(new FileInputStream(cache.getFilePath(url))));
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Reading the index file back shows that the entry was saved to disk.
		assertTrue(AudioCacheMap.readFrom(app, INDEX).isDownloaded(url));

		broadcasts.clear();
		// A repeated request for a cached URL answers ALREADY_IN_CACHE alone.
		send("DOWNLOAD", url, false);
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), broadcasts);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void anHtmlPageOrAMissingFileIsAnErrorAndLeavesNoFile() throws Exception {
		// A 200 HTML page and a 404 must both end in ERROR and leave neither the file nor its
		// .part.
		for (String url : new String[] { base + "page.html", base + "missing.mp3" }) {
			broadcasts.clear();
			send("DOWNLOAD", url, false);
			await(() -> broadcasts.contains("ERROR"));
			assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
			assertFalse(cache.isDownloaded(url));
			assertFalse(new File(cache.getFilePath(url)).exists());
			assertFalse(new File(cache.getFilePath(url) + ".part").exists());
		}
	}

	@Test
	public void cancellingARunningDownloadLeavesNoPartFile() throws Exception {
		String url = base + "slow.mp3";
		send("DOWNLOAD", url, false);
		File part = new File(cache.getFilePath(url) + ".part");
		// Waits until bytes reach the .part file, so the cancel hits a running download.
		await(() -> broadcasts.contains("DOWNLOADING") && part.length() > 0);
		cache.cancelDownload(url);
		runStartedServices();
		await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
		assertFalse(part.exists());
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertFalse(cache.isDownloaded(url));
	}

	@Test
	public void aDownloadEndingAfterTheIndexChangedIsMarkedInItsOwnIndex() throws Exception {
		String url = base + "slow.mp3";
		send("DOWNLOAD", url, false);
		await(() -> broadcasts.contains("DOWNLOADING"));
		// The index is switched while the slow download runs, and releasing the answer lets the
		// download finish.
		cache.setCurrentFile(OTHER_INDEX);
		releaseSlowAnswer.countDown();
		await(() -> broadcasts.contains("DOWNLOADED"));
		// The entry lands in INDEX on disk, where the download started, not in the current index.
		assertTrue(AudioCacheMap.readFrom(app, INDEX).isDownloaded(url));
		assertFalse(cache.isDownloaded(url));
	}

	@Test
	public void deletesACachedFileAndReportsAFileThatCannotBeDeleted() throws Exception {
		String url = base + "song.mp3";
		download(url);
		File file = new File(cache.getFilePath(url));
		send("DELETE", url, false);
		await(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(url));

		download(url);
		// A non-empty directory at the file's path makes File.delete fail, so DELETE must answer
		// ERROR and keep the entry.
		assertTrue(file.delete() && new File(file, "child").mkdirs());   // a path that cannot be deleted
		send("DELETE", url, false);
		await(() -> broadcasts.contains("ERROR"));
		assertFalse(broadcasts.contains("DELETED"));
		assertTrue(cache.isDownloaded(url));
	}

	@Test
	public void theSavedIndexComesBackInANewServiceInstance() throws Exception {
		String url = base + "song.mp3";
		download(url);
		// A state set after the download must survive SAVE_CACHE and a new instance, together with
		// the file path.
		cache.setItemState(url, CacheItem.CacheState.STOPPED);
		String path = cache.getFilePath(url);
		app.startService(new Intent(ACTION + "SAVE_CACHE").setClass(app, AudioCacheService.class));
		runStartedServices();
		assertEquals(Arrays.asList("SAVED"), broadcasts);

		AudioCacheService second = newCacheService();
		assertTrue(second.isDownloaded(url));
		assertEquals(path, second.getFilePath(url));
		assertEquals(CacheItem.CacheState.STOPPED, second.getCacheItem(url).state);
	}

	@Test
	public void itemsSetBeforeTheFirstIndexJoinIt() throws Exception {
		String url = base + "song.mp3", early = base + "early.mp3";
		download(url);
		cache.onDestroy();
		created.remove(cache);
		AudioCacheService.registerCache(INDEX, null);
		// Built by hand instead of with newCacheService, so setItemState runs before the index is
		// set.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		services.put(AudioCacheService.class, cache);
		created.add(cache);
		cache.setItemState(early, CacheItem.CacheState.STOPPED);
		cache.setCurrentFile(INDEX);
		runStartedServices();
		assertTrue(cache.isDownloaded(url));
		assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(early).state);
	}

	@Test
	public void mergingAnotherIndexKeepsItsDownloadedEntry() throws Exception {
		String url = base + "song.mp3";
		download(url);
		// Moving the file leaves INDEX absent for the new service and puts the downloaded entry in
		// OTHER_INDEX.
		assertTrue(app.getFileStreamPath(INDEX).renameTo(app.getFileStreamPath(OTHER_INDEX)));

		AudioCacheService second = newCacheService();
		second.setItemState(url, CacheItem.CacheState.STOPPED);   // newer, but not downloaded
		second.mergeCache(OTHER_INDEX);
		runStartedServices();
		assertEquals(Arrays.asList("LOADED"), broadcasts);
		assertTrue(second.isDownloaded(url));
		await(() -> !app.getFileStreamPath(OTHER_INDEX).exists());
	}
}
