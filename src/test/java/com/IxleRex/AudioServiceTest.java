/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, pause, stop,
 * next and previous intents, then draining the main looper so posted work and local broadcasts
 * finish before any assertion. A local receiver turns each broadcast into a compact string, so
 * tests can compare the exact order of events. Every shadowed MediaPlayer reports the same
 * ten-second duration, and each shadow is collected as it is created so tests can inspect its data
 * source and playing state. Each test starts from a new service holding a three-track playlist
 * with one asset and two URLs.
 */
package com.IxleRex;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Duration in milliseconds that every shadowed player reports; finishTrack idles just past it
	 * so playback completes.
	 */
	private static final int DURATION = 10000;
	private static final String URL_B = "http://example.invalid/b.mp3";
	private static final String URL_C = "http://example.invalid/c.mp3";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Recorded broadcasts in arrival order; tests clear it so an assertion covers only what
	 * follows one step.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Shadows in creation order, filled by the create listener from setUp, so index 0 is the first
	 * player the service built.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private AudioService service;
	private Playlist playlist;

	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context c, Intent intent )
		{
			// Only the suffix after the shared action prefix is kept, and extras are appended in
			// the fixed order state, text, position. For example, a state broadcast carrying
			// Playing is recorded as "STATE_CHANGED:Playing".
			String name = intent.getAction().substring( "com.IxleRex.broadcast.".length() );
			if ( intent.hasExtra( "com.IxleRex.extra.STATE" ) )
				name += ":" + intent.getStringExtra( "com.IxleRex.extra.STATE" );
			if ( intent.hasExtra( "com.IxleRex.extra.NOW_PLAYING_TEXT" ) )
				name += ":" + intent.getStringExtra( "com.IxleRex.extra.NOW_PLAYING_TEXT" );
			if ( intent.hasExtra( "com.IxleRex.extra.SEEK_POSITION" ) )
				name += ":" + intent.getIntExtra( "com.IxleRex.extra.SEEK_POSITION", -1 );
			events.add( name );
		}
	};

	@Before
	public void setUp()
	{
		// Every data source gets the same media info: duration DURATION and a preparation delay of
		// 0. Preparation therefore succeeds for any track, and getDuration returns 10000.
		ShadowMediaPlayer.setMediaInfoProvider( ds -> new MediaInfo( DURATION, 0 ) );
		// The listener is static, so tearDown removes it to keep later tests from adding to this
		// instance's list.
		ShadowMediaPlayer.setCreateListener( ( player, shadow ) -> players.add( shadow ) );
		IntentFilter filter = new IntentFilter();
		for ( String a : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" } )
			filter.addAction( "com.IxleRex.broadcast." + a );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( context ).registerReceiver( recorder, filter );

		playlist = playlist( "Audio492402/playlist_2" );
		// Class name that the notification's content intent must open, checked in the first test.
		playlist.activityClassName = "com.IxleRex.Audio492402";
		// Only onCreate runs here; onStartCommand is called later by send.
		service = Robolectric.buildService( AudioService.class ).create().get();
		service.setPlaylist( playlist );
	}

	@After
	public void tearDown()
	{
		ShadowMediaPlayer.setCreateListener( null );
		// Unregisters the cache that aDownloadedFileIsPlayedInsteadOfTheUrl installs, so later
		// tests stream their URLs again.
		AudioCacheService.registerCache( "audio_cache.dat", null );
	}

	private static Playlist playlist( String name )
	{
		// Track 0 is an asset and tracks 1 and 2 are URLs. The titles A, B and C are what
		// getNowPlayingText is expected to report, and every description is empty.
		return new Playlist.PlaylistBuilder( name, name ).addTracks(
				new String[] { "Audio492402/track1.mp3", URL_B, URL_C },
				new String[] { "A", "B", "C" }, new String[] { "", "", "" },
				new String[] { "asset", "url", "url" } ).build();
	}

	private void send( String action )
	{
		send( new Intent( action, null, context, AudioService.class ) );
	}

	private void send( Intent intent )
	{
		// Each call passes flags 0 and start id 1, then idles so preparation callbacks and
		// broadcasts have run before the caller asserts.
		service.onStartCommand( intent, 0, 1 );
		idle();
	}

	private void play( int index )
	{
		// TRACK_INDEX selects the track. Sending the index that is already paused resumes playback
		// instead of restarting it.
		send( new Intent( service.getPlayAction(), null, context, AudioService.class )
				.putExtra( "com.IxleRex.extra.TRACK_INDEX", index ) );
	}

	private static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private void finishTrack()
	{
		events.clear();
		// Clears events first so only the completion's effects remain, then advances the clock 100
		// ms past DURATION so the shadow player reaches its end.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( DURATION + 100 ) );
	}

	@Test
	public void playOfATrackIndexPlaysItInTheForeground()
	{
		play( 0 );

		// The order shows that Preparing and the track change are announced before the text, and
		// Playing only after preparation.
		assertEquals( "[STATE_CHANGED:Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:A, STATE_CHANGED:Playing]",
				events.toString() );
		assertEquals( "A", service.getNowPlayingText() );
		assertEquals( AudioService.PlaybackState.Playing, playlist.playerState );
		assertTrue( service.isPrepared() );
		assertFalse( service.isStreaming() );
		assertTrue( players.get( 0 ).isReallyPlaying() );
		assertEquals( DURATION, service.getDuration() );

		Notification n = shadowOf( service ).getLastForegroundNotification();
		assertEquals( R.id.audio_playback_notification, shadowOf( service ).getLastForegroundNotificationId() );
		assertEquals( "audio_playback", n.getChannelId() );
		assertEquals( 5, n.actions.length );
		// The content intent targets the playlist's activityClassName set in setUp.
		assertEquals( "com.IxleRex.Audio492402",
				shadowOf( n.contentIntent ).getSavedIntent().getComponent().getClassName() );
	}

	@Test
	public void anUncachedUrlIsStreamed()
	{
		play( 1 );

		// With no cache registered, the URL itself becomes the player's data source.
		assertEquals( DataSource.toDataSource( URL_B ), players.get( 0 ).getDataSource() );
		assertTrue( service.isStreaming() );
	}

	@Test
	public void aDownloadedFileIsPlayedInsteadOfTheUrl() throws IOException
	{
		// Maps URL_B to b.mp3, marks it downloaded and creates the file at the path the cache
		// reports, so a local copy exists for the service to choose.
		CacheSettings.init( context );
		AudioCacheMap cache = new AudioCacheMap( 10, null );
		cache.setFileName( URL_B, "b.mp3" );
		cache.setDownloaded( URL_B, true );
		File file = new File( cache.getFilePath( URL_B ) );
		file.getParentFile().mkdirs();
		assertTrue( file.createNewFile() );
		// The service looks the cache up under this name; tearDown replaces it with null.
		AudioCacheService.registerCache( "audio_cache.dat", cache );

		play( 1 );

		assertEquals( DataSource.toDataSource( file.getPath() ), players.get( 0 ).getDataSource() );
		assertFalse( service.isStreaming() );
	}

	@Test
	public void pauseThenPlayOfTheSameTrackResumes()
	{
		play( 1 );
		send( service.getPauseAction() );
		assertTrue( service.isPaused() );
		assertEquals( AudioService.PlaybackState.Paused, playlist.playerState );

		events.clear();
		play( 1 );
		// Resuming broadcasts only the Playing state, with no Preparing or track change, and the
		// first player plays again.
		assertEquals( "[STATE_CHANGED:Playing]", events.toString() );
		assertTrue( players.get( 0 ).isReallyPlaying() );
	}

	@Test
	public void stopClearsTheTextAndLeavesTheForeground()
	{
		play( 1 );
		events.clear();
		send( service.getStopAction() );

		assertEquals( "[STATE_CHANGED:Stopped, NOW_PLAYING_TEXT_CHANGED:]", events.toString() );
		assertEquals( "", service.getNowPlayingText() );
		assertTrue( service.isStopped() );
		// A stopped service reports position -1.
		assertEquals( -1, service.getPosition() );
		assertTrue( shadowOf( service ).isForegroundStopped() );
	}

	@Test
	public void nextAndPreviousChangeTrack()
	{
		play( 0 );
		send( service.getNextAction() );
		assertEquals( 1, playlist.getCurrentIndex() );
		assertEquals( "B", service.getNowPlayingText() );

		send( service.getPreviousAction() );
		assertEquals( 0, playlist.getCurrentIndex() );
		assertEquals( "A", service.getNowPlayingText() );
		assertTrue( service.isPlaying() );
	}

	@Test
	public void previousAfterThreeSecondsRestartsTheTrack()
	{
		play( 1 );
		send( service.getPauseAction() );
		events.clear();
		// Seeking to 4000 ms while paused puts the position past three seconds. Previous then
		// restarts track 1 at 0 instead of moving back to track 0.
		service.seekTo( 4000 );
		idle();
		assertEquals( 4000, service.getPosition() );

		send( service.getPreviousAction() );
		assertEquals( 1, playlist.getCurrentIndex() );
		assertEquals( 0, service.getPosition() );
		// Both seeks are broadcast: the explicit one to 4000 and the restart to 0.
		assertEquals( "[POSITION_CHANGED:4000, POSITION_CHANGED:0]", events.toString() );
	}

	@Test
	public void completionAdvancesToTheNextTrack()
	{
		play( 0 );
		finishTrack();

		assertEquals( 1, playlist.getCurrentIndex() );
		assertEquals( "B", service.getNowPlayingText() );
		assertTrue( service.isPlaying() );
	}

	@Test
	public void completionWithRepeatOneReplaysTheTrack()
	{
		service.setRepeatMode( Playlist.RepeatMode.ONE_TRACK );
		play( 1 );
		finishTrack();

		assertEquals( 1, playlist.getCurrentIndex() );
		assertTrue( service.isPlaying() );
		// A replay of track 1 is announced by a new Playing state after the completion.
		assertTrue( events.contains( "STATE_CHANGED:Playing" ) );
	}

	@Test
	public void completionOfTheLastTrackStopsWithRepeatOff()
	{
		play( 2 );
		finishTrack();

		// At the end of the list with repeat off, the index stays on the last track, and stopping
		// clears the text.
		assertEquals( 2, playlist.getCurrentIndex() );
		assertTrue( service.isStopped() );
		assertEquals( "", service.getNowPlayingText() );
	}

	@Test
	public void completionOfTheLastTrackWrapsWithRepeatAll()
	{
		service.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS );
		play( 2 );
		finishTrack();

		// With repeat all, completing track 2 wraps the index to 0 and plays A.
		assertEquals( 0, playlist.getCurrentIndex() );
		assertEquals( "A", service.getNowPlayingText() );
		assertTrue( service.isPlaying() );
	}

	@Test
	public void transientFocusLossPausesUntilFocusReturns()
	{
		play( 1 );
		// The listener comes from the last focus request the service made to the shadowed
		// AudioManager, so calling it stands in for the system changing focus.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(
				(AudioManager) context.getSystemService( Context.AUDIO_SERVICE ) ).getLastAudioFocusRequest().listener;

		focus.onAudioFocusChange( AudioManager.AUDIOFOCUS_LOSS_TRANSIENT );
		assertTrue( service.isPaused() );
		focus.onAudioFocusChange( AudioManager.AUDIOFOCUS_GAIN );
		assertTrue( service.isPlaying() );
	}

	@Test
	public void headphonesUnpluggedPause()
	{
		play( 1 );
		// The noisy-audio broadcast is global rather than local, and it is delivered only when the
		// main looper is idled.
		context.sendBroadcast( new Intent( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) );
		idle();

		assertTrue( service.isPaused() );
	}

	private Intent pendingPlay()
	{
		// The load request names the file saved in playForAnotherPlaylistWaitsForItsLoad. It is
		// wrapped in a PendingIntent so the service can start the manager itself.
		Intent load = Audio492402_PlaylistManager.createLoadIntent( context, "Audio492402_playlist.json" );
		// Asks for track 2 of a playlist other than the current one; "Waiting" is the text shown
		// until that playlist is loaded.
		return new Intent( service.getPlayAction(), null, context, AudioService.class )
				.putExtra( "com.IxleRex.extra.TRACK_INDEX", 2 )
				.putExtra( "com.IxleRex.extra.PLAYLIST_ID", "Other/playlist" )
				.putExtra( "com.IxleRex.extra.PLAYLIST_MANAGER_PREFIX", Audio492402_PlaylistManager.getPrefix() )
				.putExtra( "com.IxleRex.extra.TITLE", "Waiting" )
				.putExtra( "com.IxleRex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( context, 0, load, 0 ) );
	}

	/** Runs the load request the service sent to the PlaylistManager. */
	private void runManager()
	{
		// The shadow application captured the service start made through the pending intent. The
		// manager handles it here on the test thread instead of on a worker thread.
		Intent load = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService();
		Robolectric.buildService( Audio492402_PlaylistManager.class, load ).create().get().onHandleIntent( load );
		idle();
	}

	@Test
	public void playForAnotherPlaylistWaitsForItsLoad() throws IOException
	{
		// Saves a copy of the standard playlist under the id "Other/playlist" to the file the load
		// request reads.
		new Playlist.PlaylistLoader( playlist( "Other/playlist" ) ).save( context, "Audio492402_playlist.json" );
		play( 1 );
		send( pendingPlay() );
		assertEquals( "Waiting", service.getNowPlayingText() );
		// While it waits, the service has already stopped the old playlist.
		assertEquals( AudioService.PlaybackState.Stopped, playlist.playerState );

		runManager();

		assertEquals( "Other/playlist", service.getPlaylist().id );
		assertEquals( 2, service.getPlaylist().getCurrentIndex() );
		assertEquals( "C", service.getNowPlayingText() );
		assertTrue( service.isPlaying() );
	}

	@Test
	public void aPlaylistTheManagerCannotLoadEndsTheWait()
	{
		// No file was saved in this test, so the manager cannot load the playlist. The wait ends
		// with a stop, cleared text and ERROR.
		send( pendingPlay() );
		events.clear();
		runManager();

		assertTrue( service.isStopped() );
		assertEquals( "[STATE_CHANGED:Stopped, NOW_PLAYING_TEXT_CHANGED:, ERROR]", events.toString() );
	}

	@Test
	public void aLoadedPlaylistWithoutTheAwaitedTrackEndsTheWait()
	{
		send( pendingPlay() );
		// The delivered playlist has only one track, so the awaited index 2 does not exist and the
		// service stops.
		AudioService.onPlaylistLoaded( new Playlist.PlaylistBuilder( "Other/playlist", "Other/playlist" ).addTracks(
				new String[] { URL_B }, new String[] { "B" }, new String[] { "" }, new String[] { "url" } ).build() );
		idle();

		assertTrue( service.isStopped() );
	}

	@Test
	public void aFailingDataSourceReportsAnError()
	{
		// Makes setDataSource throw for URL_C, so preparing track 2 fails.
		ShadowMediaPlayer.addException( DataSource.toDataSource( URL_C ), new IOException( "unreachable" ) );
		play( 2 );

		assertTrue( service.isStopped() );
		assertEquals( AudioService.PlaybackState.Stopped, playlist.playerState );
		// ERROR must be the final broadcast, after the stop.
		assertEquals( "ERROR", events.get( events.size() - 1 ) );
	}
}
