/*
 * Runs each test once per playlist screen and drives the screen activity like a user, with clicks,
 * menus, dialogs and lifecycle steps through ActivityController. setUp gives the screen's two
 * asset tracks fake durations and artists and binds the real audio and cache services. For screens
 * with podcast or stream entries, it also sends all HTTP through a local proxy server. Robolectric
 * does not run started service intents by itself. drive takes them off the queue, records them in
 * started and calls the real AudioService or the screen's PlaylistManager. The tests then check
 * the outcome through audio, the views, the dialogs and the shared preferences.
 */
package com.IxleRex;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs S1-S14 of screens.md, one test each, run over every playlist screen in the build.
 * The device is Robolectric's: ShadowMediaPlayer plays the shipped asset tracks, the real
 * AudioService and AudioCacheService are bound through ShadowApplication, and drive() hands every
 * started AudioService / PlaylistManager intent to the real service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * The playlist screens. Screen differences are the small branches below (SHARE_OFF, NO_TAGS,
	 * expandable, stream).
	 */
	static final String[] SCREENS = {"Audio548043", "Audio492402", "Audio492403", "Audio492405", "Audio492406", "Audio492408", "Audio492409", "Audio492410", "Audio492412"};
	/** Share turned off by its flags (api.md §6). */
	static final String SHARE_OFF = "Audio548043";
	/** Track info without the file tags (api.md §6). */
	static final List<String> NO_TAGS = Arrays.asList("Audio492406", "Audio492408", "Audio492410");
	/** Podcast episode the local feed offers when a playlist is expanded. */
	static final String EPISODE = "Episode one";

	/**
	 * One run per entry of SCREENS; the run name is the screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> list = new ArrayList<>();
		for (String s : SCREENS) {
			list.add(new Object[]{s});
		}
		return list;
	}

	/**
	 * Screen name, e.g. Audio492403. It picks the activity class, the resource arrays, the asset
	 * folder and the PlaylistManager class.
	 */
	private final String name;
	private Application app;
	private Class<? extends AndromoActivity> type;
	private AudioService audio;
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;
	/**
	 * Parallel arrays from the screen's resources, indexed by row position: titles[1] is the
	 * second row's title.
	 */
	private String[] titles, descriptions, types;
	/**
	 * Set in setUp when the screen's types include an entry that Playlist.isExpandable accepts. It
	 * decides whether the rows are replaced by feed episodes and whether refresh exists.
	 */
	private boolean expandable;
	/**
	 * Null when the screen has neither a podcast nor a stream entry; tearDown uses this to know
	 * whether to stop it and clear the proxy settings.
	 */
	private HttpServer server;
	/** Body of a stream's status page /7.html; null answers 404. */
	private volatile String status;
	/**
	 * Counts every request for /7.html, including those answered 404, so S8 can check that a
	 * missing page is not requested again.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * Every started-service intent that drive took off the queue, in order, whether or not it was
	 * run. lastStarted and S1 read it.
	 */
	private final List<Intent> started = new ArrayList<>();

	public ScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// asSubclass makes a screen name that is not an activity of the expected type fail here.
		type = Class.forName("com.IxleRex." + name).asSubclass(AndromoActivity.class);
		// Runs AsyncTask work inline on the calling thread, so background loads finish inside idle
		// or drive.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// an asset's descriptor is known by its offset in the package, the same for every openFd
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Track t gets 60000 * t ms (60 s and 120 s) and artist "Artist t". It is keyed by the
		// asset's offset so that a later openFd of the same file by the app finds it.
		for (int t = 1; t <= 2; t++) {
			AssetFileDescriptor afd = app.getAssets().openFd(name + "/track" + t + ".mp3");
			DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000 * t, 0));
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + t);
			afd.close();
		}
		audio = Robolectric.buildService(AudioService.class).create().get();
		// Any bindService to AudioService receives the binder of this one service instance, so the
		// screen and the test share its state.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		IBinder cacheBinder = cache.onBind(null);
		// The cache service is bound both by plain intent and by its START action, so both forms
		// are mapped to the same binder.
		for (Intent bind : new Intent[]{new Intent(app, AudioCacheService.class),
				new Intent("com.IxleRex.AudioCache.action.START", null, app, AudioCacheService.class)}) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cacheBinder);
		}
		titles = array("_track_titles");
		descriptions = array("_track_descriptions");
		types = array("_track_types");
		// Resource ids are looked up by name because each screen has its own arrays.
		expandable = Playlist.isExpandable(app, id("array", name + "_track_types"), id("array", name + "_track_files"));
		if (expandable || Arrays.asList(types).contains("stream")) {
			// The shipped feed and stream URLs name a fixed port; all HTTP goes through this proxy on a free one.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				// Only two paths answer. feed.xml gets a one-episode feed and /7.html gets the
				// current status body. Every other path, and /7.html while status is null, gets
				// 404.
				String path = exchange.getRequestURI().getPath(), text = null;
				if (path.endsWith("/feed.xml")) {
					text = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title><item><title>"
							+ EPISODE + "</title><description>First</description><enclosure url=\"http://localhost:8000/files/one.mp3\""
							+ " type=\"audio/mpeg\" length=\"1\"/></item></channel></rss>";
				} else if (path.equals("/7.html")) {
					statusRequests.incrementAndGet();
					text = status;
				}
				// A length of -1 tells HttpServer that no body follows, which a 404 needs here.
				byte[] body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			});
			server.start();
			// The JVM-wide proxy settings send the app's URL connections to this server. An empty
			// nonProxyHosts stops loopback hosts such as localhost from bypassing the proxy by
			// default.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			System.setProperty("http.nonProxyHosts", "");
		}
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
			// Cleared so that the next parameter run does not send its requests to a stopped port.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
	}

	// S1
	@Test
	public void opensFromHome() throws Exception {
		// setup takes the activity through create, start and resume in one step.
		controller = Robolectric.buildActivity(type, intent()).setup();
		screen = controller.get();
		assertEquals(app.getString(id("string", name + "_activity_title")), screen.getSupportActionBar().getTitle().toString());
		// A screen that cannot expand shows its shipped titles as soon as the service intents have
		// run.
		if (!expandable) {
			drive(null);
			assertEquals(Arrays.asList(titles), rowTitles());
			return;
		}
		idle(100);
		// Stops before the EXPAND intent, so the refresh action view can be seen spinning while
		// the expansion is still pending.
		drive(".action.EXPAND");
		assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
		drive(null);
		// Once EXPAND has run, each podcast row shows the feed's single episode and refresh stops
		// spinning.
		assertEquals(expandedTitles(), rowTitles());
		assertTrue(!menuItem(R.id.refresh).isActionViewExpanded());
		controller.pause().stop();
		drive(null);
		// Stopping the screen, then running what it started, leaves the expanded playlist saved as
		// <name>_playlist.json.
		assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
		// a second start loads the saved file instead of expanding again
		controller.destroy();
		started.clear();
		launch(intent());
		// Cleared before the relaunch, so the action check sees only the intents of the second
		// start.
		String actions = started.toString();
		assertTrue(actions, actions.contains(".action.LOAD") && !actions.contains(".action.EXPAND"));
		assertEquals(expandedTitles(), rowTitles());
	}

	// S2
	@Test
	public void tapRowPlaysIt() throws Exception {
		launch(intent());
		// Clicking row 1 plays titles[1]. The state marker shows only on the playing row, and the
		// total time is the formatted service duration.
		row(1).performClick();
		drive(null);
		assertTrue(audio.isPlaying());
		assertEquals(titles[1], audio.getCurrentItem().title);
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertTrue(text(R.id.track_title).contains(titles[1]));
		assertEquals(TimeFormatter.format(audio.getDuration()), text(R.id.time_total));
		assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
	}

	// S3
	@Test
	public void playAndPauseButtons() throws Exception {
		launch(intent());
		row(0).performClick();
		drive(null);
		view(R.id.pause).performClick();
		drive(null);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		View time = view(R.id.time_current);
		// Two 500 ms steps catch the paused elapsed-time label in two different visibility states.
		// Once playback resumes, it stays visible.
		idle(500);
		int first = time.getVisibility();
		idle(500);
		assertNotEquals(first, time.getVisibility());
		view(R.id.play).performClick();
		drive(null);
		assertTrue(audio.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	// S4
	@Test
	public void previousAndNext() throws Exception {
		if (expandable) {
			// until the expanded playlist arrives there is none
			controller = Robolectric.buildActivity(type, intent()).setup();
			screen = controller.get();
			// The expanded playlist has not arrived yet, so next only shows the no-playlist toast.
			view(R.id.next).performClick();
			assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
			drive(null);
		} else {
			launch(intent());
		}
		view(R.id.next).performClick();
		// With nothing playing, next starts the second track, and prev returns to the first.
		drive(null);
		assertTrue(audio.isPlaying());
		assertEquals(titles[1], audio.getCurrentItem().title);
		view(R.id.prev).performClick();
		drive(null);
		assertEquals(titles[0], audio.getCurrentItem().title);
		// with the service on another playlist only the selection moves, and play starts there
		audio.setPlaylist(new Playlist.PlaylistBuilder("other", "other")
				.addTracks(new String[]{"x.mp3"}, new String[]{"x"}, new String[]{""}, new String[]{"asset"}).build());
		view(R.id.next).performClick();
		drive(null);
		assertEquals(titles[0], audio.getCurrentItem().title);
		view(R.id.play).performClick();
		drive(null);
		assertTrue(audio.isPlaying());
		// Play starts at the moved selection, index 1, rather than on the other playlist.
		assertEquals(titles[1], audio.getCurrentItem().title);
	}

	// S5
	@Test
	public void seekBarSeeksAndFollows() throws Exception {
		launch(intent());
		row(0).performClick();
		drive(null);
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		// The bar's maximum is the track duration in ms. A user move to 30000 seeks the service at
		// least that far.
		assertEquals(audio.getDuration(), bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		drive(null);
		assertTrue(audio.getPosition() >= 30000);
		// After two 1 s steps the elapsed label has changed, and the bar, at 31000 or more, agrees
		// with the label.
		idle(1000);
		String shown = text(R.id.time_current);
		idle(1000);
		assertNotEquals(shown, text(R.id.time_current));
		assertTrue(bar.getProgress() >= 31000);
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
	}

	// S6
	@Test
	public void shuffleAndRepeat() throws Exception {
		launch(intent());
		ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
		shuffle.performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Shuffle and repeat are stored under PLAYLIST_MODE and REPEAT_MODE in the
		// com.IxleRex.AudioActivity preferences and are passed on to the service.
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		ColorFilter shuffleOn = shuffle.getColorFilter();
		ImageView repeat = (ImageView) view(R.id.indicator_repeat);
		// The first tap on the repeat indicator gives repeat-one, with its own icon.
		repeat.performClick();
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		// an inactive mode is drawn dimmer than an active one
		assertNotEquals(shuffleOn, shuffle.getColorFilter());
		ColorFilter repeatAll = repeat.getColorFilter();
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
		assertNotEquals(repeatAll, repeat.getColorFilter());
	}

	// S7
	@Test
	public void shareNowPlaying() throws Exception {
		launch(intent());
		row(0).performClick();
		drive(null);
		if (name.equals(SHARE_OFF)) {
			// For SHARE_OFF the options menu has no share entry at all.
			assertNull(menuItem(R.id.share));
			return;
		}
		shadowOf(screen).clickMenuItem(R.id.share);
		assertShared(titles[0]);
	}

	// S8
	@Test
	public void contextMenuTrackInfo() throws Exception {
		launch(intent());
		screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
		// A progress dialog is shown while the track info loads. The info dialog replaces it once
		// the queued work has run.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		drive(null);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(titles[0], shown(info, R.id.title_text));
		assertEquals(descriptions[0], shown(info, R.id.description_text));
		// The artist comes from the retriever data set up in setUp, track 1 for row 0. NO_TAGS
		// screens hide that field.
		assertEquals(NO_TAGS.contains(name) ? null : "Artist 1", shown(info, R.id.artist_text));
		int stream = Arrays.asList(types).indexOf("stream");
		if (stream < 0) {
			return;
		}
		// a stream shows the figures of its server's status page; a missing page shows none and is not asked again
		String nl = System.lineSeparator();
		String figures = String.join(nl, app.getString(R.string.metadata_status_online),
				app.getString(R.string.metadata_current_listeners, 3, 2), app.getString(R.string.metadata_peak_listeners, 7),
				app.getString(R.string.metadata_max_listeners, 50), app.getString(R.string.metadata_bitrate, 128));
		// The test expects the fields 3, 7, 50 and 128 as current, peak, max listeners and
		// bitrate, with 2 beside 3 in the current line. The text after the sixth comma, comma
		// included, becomes the song shown under the title.
		status = "<html><body>3,1,7,50,2,128,Song, one</body></html>";
		// Pass 0 gets the page. Pass 1 finds status null and gets a 404. Pass 2 must not ask
		// again, which gives two requests in all.
		for (int i = 0; i < 3; i++, status = null) {
			positiveButton(info).performClick();
			// Robolectric's showDialog prepares a dialog only when it creates it; a device does on every show
			screen.removeDialog(shadowOf(screen).getLastShownDialogId());
			screen.onContextItemSelected(contextItem(stream, R.string.audio_context_menu_track_info));
			drive(null);
			info = ShadowDialog.getLatestDialog();
			assertEquals(i == 0 ? titles[stream] + nl + nl + "Song, one" : titles[stream], shown(info, R.id.title_text));
			assertEquals(i == 0 ? figures : null, shown(info, R.id.shoutcast_text));
		}
		assertEquals(2, statusRequests.get());
	}

	// S9
	@Test
	public void contextMenuShare() throws Exception {
		launch(intent());
		MenuItem share = contextItem(1, R.string.audio_context_menu_share);
		if (name.equals(SHARE_OFF)) {
			assertNull(share);
			return;
		}
		screen.onContextItemSelected(share);
		assertShared(titles[1]);
	}

	// S10
	@Test
	public void contextMenuSetAsRingtone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		// Denying WRITE_SETTINGS means that confirming the ringtone dialog first opens the system
		// settings screen.
		ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		launch(intent());
		screen.onContextItemSelected(contextItem(1, R.string.audio_context_menu_ringtone));
		positiveButton(ShadowDialog.getLatestDialog()).performClick();
		idle(0);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With the op allowed and the settings result returned, the screen then asks for external
		// storage.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		drive(null);
		// The SetRingtoneService intent is only recorded by drive, not run. It carries the row 1
		// item and the ringtone type.
		Intent set = lastStarted(SetRingtoneService.class);
		assertEquals(titles[1], ((AudioItem) set.getParcelableExtra("com.IxleRex.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.IxleRex.SetRingtoneService.RINGTONE_TYPE", 0));
		int stream = Arrays.asList(types).indexOf("stream");
		if (stream >= 0) {
			// A live stream cannot become an alarm sound; the screen answers with a toast instead.
			screen.onContextItemSelected(contextItem(stream, R.string.audio_context_menu_alarm_sound));
			assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
					ShadowToast.getTextOfLatestToast());
		}
	}

	// S11
	@Test
	public void optionsStopGotoRefresh() throws Exception {
		launch(intent());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// Go-to-current with nothing selected gives the no-current-track toast.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		row(0).performClick();
		drive(null);
		shadowOf(screen).clickMenuItem(R.id.stop);
		drive(null);
		assertTrue(audio.isStopped());
		if (!expandable) {
			// Screens that cannot expand have no refresh entry.
			assertNull(menuItem(R.id.refresh));
			return;
		}
		started.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		drive(null);
		// Refresh sends EXPAND to the screen's own PlaylistManager, and the rows are expanded
		// again afterwards.
		assertTrue(lastStarted(Class.forName("com.IxleRex." + name + "_PlaylistManager")).getAction().endsWith(".action.EXPAND"));
		assertEquals(expandedTitles(), rowTitles());
	}

	// S12
	@Test
	public void recreateKeepsState() throws Exception {
		launch(intent());
		row(1).performClick();
		drive(null);
		// Turns repeat-one on and opens track info before recreating, so the icon and the dialog
		// must both survive the recreation.
		view(R.id.indicator_repeat).performClick();
		screen.onContextItemSelected(contextItem(1, R.string.audio_context_menu_track_info));
		drive(null);
		controller.recreate();
		screen = controller.get();
		drive(null);
		assertTrue(text(R.id.track_title).contains(titles[1]));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(titles[1], shown(info, R.id.title_text));
	}

	// S12: the bindings follow stop and start, also after the services went away
	@Test
	public void stopAfterTheServicesWentAwayUnbindsThemAndStartBindsAgain() throws Exception {
		launch(intent());
		// The list is copied because of a disconnect callback may change the bound set while it is
		// walked.
		for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
			connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
		}
		controller.pause().stop();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		controller.start();
		idle(0);
		// Start binds the audio and cache services again: two connections.
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
	}

	// S13
	@Test
	public void upStartsHome() throws Exception {
		launch(intent());
		// The action bar shows the up arrow, and up starts HomeActivity.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	// S14
	@Test
	public void launchExtrasPlay() throws Exception {
		// AutoPlayTrack 1 makes the screen play the second track straight after launch.
		launch(intent().putExtra("AutoPlayTrack", 1));
		assertTrue(audio.isPlaying());
		assertEquals(titles[1], audio.getCurrentItem().title);
		shadowOf(screen).clickMenuItem(R.id.stop);
		drive(null);
		controller.pause().stop().destroy();
		// a fresh launch without extras: only Audio548043 plays track 0
		launch(new Intent(app, type));
		assertEquals(name.equals("Audio548043"), audio.isPlaying());
		if (audio.isPlaying()) {
			assertEquals(titles[0], audio.getCurrentItem().title);
		}
	}

	// ---- the device ----

	/** fromNotification keeps Audio548043 from playing track 0 on launch. */
	private Intent intent() {
		return new Intent(app, type).putExtra("fromNotification", true);
	}

	/**
	 * The 100 ms step runs work the screen posts with a short delay, before drive delivers the
	 * intents.
	 */
	private void launch(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller.get();
		idle(100);
		drive(null);
	}

	/**
	 * Runs the main looper and hands each started AudioService or PlaylistManager intent to the
	 * real service, until none is left or the next one's action ends with stopBefore.
	 */
	private void drive(String stopBefore) throws Exception {
		idle(0);
		// After each intent the loop idles again, so main-looper work the service posted runs and
		// may start further services.
		for (Intent in; (in = shadowOf(app).peekNextStartedService()) != null; idle(0)) {
			// The matching intent was only peeked, so it stays queued for a later drive call.
			if (stopBefore != null && in.getAction() != null && in.getAction().endsWith(stopBefore)) {
				return;
			}
			shadowOf(app).getNextStartedService();
			started.add(in);
			String service = in.getComponent().getClassName();
			if (service.equals(AudioService.class.getName())) {
				// The start id grows with the number of handled intents, so each call gets a new
				// one.
				audio.onStartCommand(in, 0, started.size());
			} else if (service.endsWith("_PlaylistManager")) {
				Class<?> manager = Class.forName(service);
				// A fresh PlaylistManager is built for each intent. Its onHandleIntent is called
				// on the test thread through reflection, since it is not public. Other services,
				// such as SetRingtoneService, are recorded but not run.
				Object instance = Robolectric.buildService(manager.asSubclass(android.app.Service.class), in).create().get();
				Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(instance, in);
			}
		}
	}

	/**
	 * Moves the main looper's clock forward by ms, then runs every task that is due. idle(0) only
	 * runs what is ready now.
	 */
	private void idle(long ms) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		if (ms > 0) {
			main.idleFor(Duration.ofMillis(ms));
		}
		main.idle();
	}

	private int id(String kind, String resName) {
		// Returns 0 when the resource does not exist.
		return app.getResources().getIdentifier(resName, kind, app.getPackageName());
	}

	private String[] array(String suffix) {
		return app.getResources().getStringArray(id("array", name + suffix));
	}

	/**
	 * Each podcast row becomes the feed's single episode; for example, types [asset, podcast] with
	 * titles [A, B] give [A, Episode one].
	 */
	private List<String> expandedTitles() {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < titles.length; i++) {
			list.add(types[i].equals("podcast") ? EPISODE : titles[i]);
		}
		return list;
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String pref(String key) {
		return app.getSharedPreferences("com.IxleRex.AudioActivity", 0).getString(key, null);
	}

	private View row(int position) {
		// Measures and lays out the list at a fixed 480 by 1600 size so that view holders exist. A
		// position that does not fit has no holder, and the call fails.
		RecyclerView list = (RecyclerView) view(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private List<String> rowTitles() {
		List<String> list = new ArrayList<>();
		int count = ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount();
		for (int i = 0; i < count; i++) {
			list.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		return list;
	}

	private MenuItem menuItem(int id) {
		// Null when the toolbar menu has no such entry, which is how the SHARE_OFF and
		// non-expandable checks work.
		return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Long-press menu of a row, as the framework builds it; null when the entry is absent. */
	private MenuItem contextItem(int position, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Entries are matched by their visible title, so a renamed string resource changes
			// which entry is found.
			if (app.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Text of a visible TextView of the dialog; null when hidden. */
	private static String shown(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static View positiveButton(Dialog dialog) {
		// Covers both the framework and the support AlertDialog. Any other dialog type fails on
		// the cast.
		return dialog instanceof android.app.AlertDialog
				? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
				: ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
	}

	private void assertShared(String title) {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// listening_to formatted with an empty argument gives its fixed prefix, which the shared
		// text must start with.
		assertTrue(text, text.startsWith(app.getString(R.string.listening_to, "")) && text.contains(title));
	}

	private Intent lastStarted(Class<?> service) {
		// The last matching intent wins. Null means the service was never started since started
		// was last cleared.
		Intent last = null;
		for (Intent in : started) {
			if (in.getComponent().getClassName().equals(service.getName())) {
				last = in;
			}
		}
		return last;
	}
}
