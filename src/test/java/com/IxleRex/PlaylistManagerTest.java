/*
 * Runs one test instance per screen, each against that screen's PlaylistManager service. Each test
 * calls onHandleIntent reflectively on the test thread with LOAD, SAVE, EXPAND or CANCEL intents
 * built under that manager's action prefix. It then drains the main looper and reads the local
 * broadcasts back as "ACTION/STATUS" strings. The current playlist, the status and the busy flags
 * are read and set through the manager's static helpers. Feed requests go to a local HTTP server
 * through a replaced default ProxySelector, which tearDown restores.
 */
package com.IxleRex;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs every PlaylistManager through its intents. The managers name their static helpers
 * differently, so these are found by signature (and the boolean ones by their few names).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Shared prefix of every extra key; intent() prepends it to each key it is given.
	 */
	private static final String EXTRA = "com.IxleRex.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		List<Object[]> result = new ArrayList<>();
		for (String n : new String[] { "548043", "492402", "492403", "492404", "492405", "492406", "492407",
				"492408", "492409", "492410", "492412" }) {
			// The screen name is the test's display name, and the constructor turns it into both
			// the class name and the action prefix.
			result.add(new Object[] { "Audio" + n });
		}
		return result;
	}

	private final Class<?> managerClass;
	private final String prefix;
	private Application app;
	private IntentService manager;
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// Drops the manager prefix and "broadcast.". For example, a not-loaded broadcast with
			// status STALE reads "PLAYLIST_NOT_LOADED/STALE".
			received.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
					+ (status != null ? "/" + status : ""));
		}
	};
	/**
	 * The JVM-wide default selector is saved so proxyTo's replacement does not outlive the test.
	 */
	private ProxySelector systemProxySelector;

	public PlaylistManagerTest(String screen) throws ClassNotFoundException {
		managerClass = Class.forName("com.IxleRex." + screen + "_PlaylistManager");
		// The trailing dot lets actions be formed by appending "action." or "broadcast.".
		// statusHelpersReadWhatTheRunStored strips the dot to get the preferences name.
		prefix = "com.IxleRex." + screen + ".PlaylistManager.";
	}

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Only onCreate runs; intents are handled by invoking onHandleIntent directly.
		manager = Robolectric.buildService((Class<IntentService>) managerClass).create().get();
		// Clears the static current playlist, which outlives each service instance. Casting null
		// to Object passes one null argument instead of a null argument array.
		staticMethod(m -> Arrays.equals(m.getParameterTypes(), new Class<?>[] { Playlist.class })).invoke(null,
				(Object) null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
				"ERROR" }) {
			filter.addAction(prefix + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		systemProxySelector = ProxySelector.getDefault();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		ProxySelector.setDefault(systemProxySelector);
	}

	/**
	 * Returns the first declared static method that matches and makes it accessible; a manager
	 * without one fails the test with an AssertionError.
	 */
	private Method staticMethod(Predicate<Method> p) {
		for (Method m : managerClass.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && p.test(m)) {
				m.setAccessible(true);
				return m;
			}
		}
		throw new AssertionError("no such helper in " + managerClass);
	}

	private Object helper(Predicate<Method> p, Object... args) throws Exception {
		return staticMethod(p).invoke(null, args);
	}

	private Playlist current() throws Exception {
		// Zero-argument static returning Playlist; setCurrent uses the static that takes exactly
		// one Playlist.
		return (Playlist) helper(m -> m.getParameterCount() == 0 && m.getReturnType() == Playlist.class);
	}

	private void setCurrent(Playlist p) throws Exception {
		helper(m -> Arrays.equals(m.getParameterTypes(), new Class<?>[] { Playlist.class }), p);
	}

	private PlaylistStatus status() throws Exception {
		return (PlaylistStatus) helper(m -> m.getReturnType() == PlaylistStatus.class, (ContextWrapper) app);
	}

	/** The boolean status helper named one of {@code names}. */
	private boolean flag(String... names) throws Exception {
		// Managers name these booleans differently, so any of the given names is accepted; the
		// first static match is called with the app as its context.
		return (Boolean) helper(m -> Arrays.asList(names).contains(m.getName()), (ContextWrapper) app);
	}

	private Intent intent(String action, Object... extras) {
		Intent intent = new Intent(prefix + "action." + action);
		// Extras alternate key and value, so an odd count throws. The value's runtime type picks
		// the putExtra overload, and anything not Long, Integer or Boolean is cast to String.
		// MAX_AGE_MILLISECS must therefore be passed as a Long such as 60000L.
		for (int i = 0; i < extras.length; i += 2) {
			String key = EXTRA + extras[i];
			Object value = extras[i + 1];
			if (value instanceof Long) {
				intent.putExtra(key, (Long) value);
			} else if (value instanceof Integer) {
				intent.putExtra(key, (Integer) value);
			} else if (value instanceof Boolean) {
				intent.putExtra(key, (Boolean) value);
			} else {
				intent.putExtra(key, (String) value);
			}
		}
		return intent;
	}

	private Intent expandIntent(boolean save) {
		// Expands from Audio492403's resource arrays; FILENAME is where the result is written when
		// save is true.
		return intent("EXPAND", "FILES_RES_ID", R.array.Audio492403_track_files, "TITLES_RES_ID",
				R.array.Audio492403_track_titles, "DESCRIPTIONS_RES_ID", R.array.Audio492403_track_descriptions,
				"TRACK_TYPES_RES_ID", R.array.Audio492403_track_types, "FILENAME", "expanded.json",
				"SAVE_AFTER_EXPANDING", save);
	}

	/** Handles the intent as the worker thread would and returns the broadcasts it sent. */
	private List<String> handle(Intent intent) throws Exception {
		// The manager posts its broadcasts during this call, but they reach the receiver only when
		// delivered() idles the main looper.
		onHandleIntent().invoke(manager, intent);
		return delivered();
	}

	private Method onHandleIntent() throws NoSuchMethodException {
		Method m = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		return m;
	}

	/** Delivers the pending local broadcasts and returns those not returned before. */
	private List<String> delivered() {
		shadowOf(Looper.getMainLooper()).idle();
		// Copies, then clears, so each call returns only broadcasts that arrived since the
		// previous call.
		List<String> result = new ArrayList<>(received);
		received.clear();
		return result;
	}

	private Playlist seed() {
		// Sets the name, repeat mode and activity class so the expand tests can check that
		// expansion keeps them.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio492403/playlist_3";
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.activityClassName = "com.IxleRex.Audio492403";
		return builder.build();
	}

	/**
	 * The shipped feed entry is http://localhost:8000/feed.xml. A proxy on a free port answers it
	 * instead, so nothing connects to port 8000.
	 */
	private static void proxyTo(int port) {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndLoadReadsItBackFresh() throws Exception {
		// The id "x" differs from the name, and the two tracks are one asset and one URL, so the
		// round trip must keep each field.
		Playlist saved = new Playlist.PlaylistBuilder("x", "Audio492402/playlist_2")
				.addTracks(new String[] { "A/t1.mp3", "http://h/u.mp3" }, new String[] { "One", "Two" },
						new String[] { "d1", "d2" }, new String[] { "asset", "url" })
				.build();
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(1);
		setCurrent(saved);
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent("SAVE", "FILENAME", "p.json")));
		assertEquals(PlaylistStatus.SAVED, status());

		// Clearing the current playlist ensures the loaded one comes from the file.
		setCurrent(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"),
				handle(intent("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 60000L)));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = current();
		assertEquals("x", loaded.id);
		assertEquals(PlaylistTest.uris(saved), PlaylistTest.uris(loaded));
		assertEquals(Arrays.asList("Two", "d2", AudioItem.Type.URL),
				Arrays.asList(loaded.getItem(1).title, loaded.getItem(1).description, loaded.getItem(1).type));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
	}

	@Test
	public void loadReportsAStaleMissingOrUnreadableFile() throws Exception {
		setCurrent(seed());
		handle(intent("SAVE", "FILENAME", "p.json"));
		// Sleeping 30 ms makes the file older than the 10 ms maximum age passed next, so the load
		// reports STALE.
		Thread.sleep(30);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/STALE"),
				handle(intent("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 10L)));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND"), handle(intent("LOAD", "FILENAME", "none.json")));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		try (OutputStream out = app.openFileOutput("p.json", 0)) {
			// A lone brace cannot be parsed as a playlist, so the next load reports ERROR_LOADING.
			out.write("{".getBytes());
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/ERROR_LOADING"), handle(intent("LOAD", "FILENAME", "p.json")));
	}

	@Test
	public void expandFetchesThePodcastFeedAndSavesTheResult() throws Exception {
		HttpServer server = PlaylistTest.serveFeed(null, null);
		try {
			proxyTo(server.getAddress().getPort());
			setCurrent(seed());
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent(true)));
		} finally {
			server.stop(0);
		}
		Playlist expanded = current();
		// Expansion keeps the two bundled tracks and appends the two feed entries after them.
		assertEquals(Arrays.asList("Audio492403/track1.mp3", "Audio492403/track2.mp3", "http://h/e1.mp3",
				"http://h/e2.mp3"), PlaylistTest.uris(expanded));
		assertEquals(Arrays.asList("Audio492403/playlist_3", Playlist.RepeatMode.ALL_TRACKS, "com.IxleRex.Audio492403"),
				Arrays.asList(expanded.id, expanded.repeatMode, expanded.activityClassName));
		assertTrue(new File(app.getFilesDir(), "expanded.json").exists());
		assertEquals(PlaylistStatus.SAVED, status());
	}

	@Test
	public void cancelStopsARunningExpandAndTheLoadQueuedBehindIt() throws Exception {
		// The test waits on headSent before sending CANCEL and counts down release only after it,
		// so the cancel arrives while the expand is still fetching.
		CountDownLatch headSent = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = PlaylistTest.serveFeed(headSent, release);
		Playlist seed = seed();
		try {
			proxyTo(server.getAddress().getPort());
			setCurrent(seed);
			Method onHandleIntent = onHandleIntent();
			// The expand runs on its own thread as the worker would. CANCEL goes through
			// onStartCommand on the test thread.
			FutureTask<Object> expanding = new FutureTask<>(() -> onHandleIntent.invoke(manager, expandIntent(false)));
			new Thread(expanding).start();
			assertTrue(headSent.await(10, TimeUnit.SECONDS));
			manager.onStartCommand(intent("CANCEL"), 0, 1);
			release.countDown();
			// Waits for the expand to return; an exception thrown inside it is rethrown here.
			expanding.get(10, TimeUnit.SECONDS);
		} finally {
			// Counts down again in case an assertion skipped the first countDown; a second count
			// down at zero does nothing.
			release.countDown();
			server.stop(0);
		}
		assertEquals(Arrays.asList("ERROR/CANCELLED_EXPANDING"), delivered());
		// A cancelled expand leaves the very same playlist object as current.
		assertSame(seed, current());
		// After CANCEL, the next LOAD and EXPAND also report cancellation instead of running.
		assertEquals(Arrays.asList("ERROR/CANCELLED_LOADING"), handle(intent("LOAD", "FILENAME", "p.json")));
		assertEquals(Arrays.asList("ERROR/CANCELLED_EXPANDING"), handle(expandIntent(false)));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	@Test
	public void statusHelpersReadWhatTheRunStored() throws Exception {
		Map<PlaylistStatus, List<Boolean>> seen = new EnumMap<>(PlaylistStatus.class);
		// The listener runs on each stored change and snapshots the status with the three flags,
		// keyed by status, so the last snapshot for each status is the one kept.
		SharedPreferences prefs = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
		SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
			try {
				seen.put(status(), Arrays.asList(flag("isLoading", "isLoadingOrExpanding"),
						flag("isSaving", "isSavingOrExpanding", "isBusy"), flag("isExpanding")));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(listener);
		handle(intent("LOAD", "FILENAME", "none.json"));
		handle(intent("SAVE", "FILENAME", "p.json"));
		// EXPAND without resource extras fails, so the manager passes through EXPANDING to
		// ERROR_EXPANDING.
		assertEquals(Arrays.asList("ERROR/ERROR_EXPANDING"), handle(intent("EXPAND")));
		assertEquals(Arrays.asList(true, false, false), seen.get(PlaylistStatus.LOADING));
		assertEquals(Arrays.asList(false, false, false), seen.get(PlaylistStatus.NOT_FOUND));
		assertEquals(Arrays.asList(false, true, false), seen.get(PlaylistStatus.SAVING));
		// While expanding, all three flag helpers report true.
		assertEquals(Arrays.asList(true, true, true), seen.get(PlaylistStatus.EXPANDING));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}
}
