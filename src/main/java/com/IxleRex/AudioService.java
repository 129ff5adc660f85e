/*
 * A started and bound service that owns one MediaPlayer and the current Playlist. For PLAY with a
 * load PendingIntent for a playlist that is not loaded, it fires the intent and waits until a
 * PlaylistManager calls onPlaylistLoaded. Otherwise PLAY plays an index of the loaded playlist.
 * Every state change passes through setState, which copies the state into the playlist, broadcasts
 * STATE_CHANGED and moves the service into or out of the foreground. The service stops itself once
 * playback is stopped and no client is bound.
 */
package com.IxleRex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one Playlist with a MediaPlayer: assets, files downloaded by
 * AudioCacheService, or the URL itself. Commands arrive as started intents (the five actions),
 * state goes out as local broadcasts, and the bound activities read the rest directly.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.IxleRex.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.IxleRex.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.IxleRex.audio.action.STOP";
	private static final String ACTION_NEXT = "com.IxleRex.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.IxleRex.audio.action.PREVIOUS";

	private static final String EXTRA = "com.IxleRex.extra.";
	private static final String BROADCAST = "com.IxleRex.broadcast.";

	private static final String CHANNEL_ID = "audio_playback";
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * PREVIOUS restarts the current track when more than 3000 ms have played. At or below that, it
	 * moves to the previous track.
	 */
	private static final int RESTART_THRESHOLD_MS = 3000;

	/** The live instance, for the static hooks the PlaylistManagers call. */
	private static WeakReference<AudioService> instance = new WeakReference<AudioService>( null );

	/** Where the next prepared track starts, in ms; reset to 0 once used. */
	public int startPosition;

	private MediaPlayer player;
	/**
	 * setState mirrors this into playlist.playerState. Change it only through setState so the
	 * broadcast and the foreground status follow.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean streaming;
	/**
	 * Set when a transient focus loss paused playback, so regaining focus resumes. Cleared by
	 * noisy audio, a permanent loss, resume and stop.
	 */
	private boolean resumePending;
	/**
	 * Counts onBind and onRebind against onUnbind. onUnbind returns true, so returning clients
	 * reach onRebind and are counted again.
	 */
	private int bindCount;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	// A PLAY that waits for its playlist to be loaded by a PlaylistManager:
	private boolean playPending;
	private String pendingPlaylistId;
	private int pendingIndex;
	private BroadcastReceiver managerReceiver;

	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;

	private final BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Cleared first so a later focus gain does not restart audio paused because the output
			// became noisy, for example when headphones are unplugged.
			resumePending = false;
			pause();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The static hooks reach the service through this weak reference, which does not keep a
		// destroyed service alive.
		instance = new WeakReference<AudioService>( this );
		broadcastManager = LocalBroadcastManager.getInstance( this );
		audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
		registerReceiver( noisyReceiver, new IntentFilter( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) );

		// Notification channels exist from API 26. Below it, the builder does not use the channel
		// id.
		if ( Build.VERSION.SDK_INT >= 26 )
		{
			NotificationChannel channel = new NotificationChannel( CHANNEL_ID,
					getString( R.string.audio_playback_notification_channel ),
					NotificationManager.IMPORTANCE_LOW );
			( (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE ) )
					.createNotificationChannel( channel );
		}
	}

	@Override
	public void onDestroy()
	{
		cancelPendingPlay();
		releasePlayer();
		audioManager.abandonAudioFocus( this );
		unregisterReceiver( noisyReceiver );
		// Cleared only when it still points here, in case a newer instance already replaced it.
		if ( instance.get() == this )
		{
			instance = new WeakReference<AudioService>( null );
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		bindCount++;
		return new ServiceBinder<AudioService>( this );
	}

	@Override
	public void onRebind( Intent intent )
	{
		bindCount++;
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		bindCount--;
		if ( bindCount <= 0 && state == PlaybackState.Stopped )
		{
			stopSelf();
		}
		// Returning true asks for onRebind on the next bind instead of onBind.
		return true;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		String action = intent.getAction();

		if ( ACTION_PLAY.equals( action ) )
		{
			onPlayCommand( intent );
		}
		else if ( ACTION_PAUSE.equals( action ) )
		{
			pause();
		}
		else if ( ACTION_STOP.equals( action ) )
		{
			stop();
		}
		else if ( ACTION_NEXT.equals( action ) )
		{
			if ( playlist != null && playlist.next( Playlist.AdvanceReason.MANUAL ) )
			{
				startTrack( playlist.getCurrentItem() );
			}
		}
		else if ( ACTION_PREVIOUS.equals( action ) )
		{
			// Example: at 5000 ms PREVIOUS seeks to 0. At 2000 ms, or while not prepared, it moves
			// to the previous track.
			if ( isPrepared() && player.getCurrentPosition() > RESTART_THRESHOLD_MS )
			{
				seekTo( 0 );
			}
			else if ( playlist != null && playlist.previous() )
			{
				startTrack( playlist.getCurrentItem() );
			}
		}
		// With START_NOT_STICKY, the service is not recreated with a null intent after its process
		// is killed.
		return START_NOT_STICKY;
	}

	// ---- commands ----

	private void onPlayCommand( Intent intent )
	{
		int index = intent.getIntExtra( EXTRA + "TRACK_INDEX", 0 );
		String playlistId = intent.getStringExtra( EXTRA + "PLAYLIST_ID" );
		PendingIntent loadIntent = intent.getParcelableExtra( EXTRA + "PLAYLIST_LOAD_INTENT" );

		// Read before cancelPendingPlay clears it, to know whether this PLAY replaced one still
		// waiting for a playlist.
		boolean wasWaiting = playPending;
		cancelPendingPlay();

		// Waiting happens only with a load intent and when no playlist is loaded or the requested
		// id differs. A null id with a loaded playlist plays from that playlist.
		if ( loadIntent != null
				&& ( playlist == null || ( playlistId != null && !playlistId.equals( playlist.id ) ) ) )
		{
			waitForPlaylist( playlistId, index, intent.getStringExtra( EXTRA + "TITLE" ),
					intent.getStringExtra( EXTRA + "PLAYLIST_MANAGER_PREFIX" ), loadIntent );
			return;
		}
		if ( wasWaiting && ( playlist == null || !playlist.isValidIndex( index ) ) )
		{
			// Nothing replaces the track that was awaited.
			stop();
			return;
		}
		play( index );
	}

	private void play( int index )
	{
		// With no playlist or an out-of-range index, the player is left untouched.
		if ( playlist == null || !playlist.isValidIndex( index ) )
		{
			return;
		}
		playlist.setCurrentIndex( index );
		AudioItem item = playlist.getItem( index );

		// Choosing the same track again while preparing or playing does nothing, and while paused
		// it resumes. Only a stopped track restarts.
		if ( item.isSameTrack( currentItem ) && state != PlaybackState.Stopped )
		{
			if ( state == PlaybackState.Paused )
			{
				resume();
			}
			return;
		}
		startTrack( item );
	}

	private void startTrack( AudioItem item )
	{
		if ( player == null )
		{
			player = new MediaPlayer();
			player.setAudioStreamType( AudioManager.STREAM_MUSIC );
			player.setWakeMode( getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK );
			player.setOnPreparedListener( this );
			player.setOnCompletionListener( this );
			player.setOnErrorListener( this );
		}
		else
		{
			// reset returns the existing player to its idle state so a new data source can be set.
			player.reset();
		}

		currentItem = item;
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		streaming = false;
		try
		{
			if ( item.isAsset() )
			{
				// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3". An empty
				// or null folder opens the uri as is.
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd( path );
				try
				{
					player.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
				}
				finally
				{
					// The player keeps its own reference, so the descriptor may be closed once
					// setDataSource returns.
					afd.close();
				}
			}
			else
			{
				// A downloaded copy in the shared cache is preferred over the network. Only
				// without one is the item marked as streaming.
				String cachedPath = getCachedPath( item.uri );
				if ( cachedPath != null )
				{
					player.setDataSource( cachedPath );
				}
				else
				{
					streaming = true;
					player.setDataSource( item.uri );
				}
			}
		}
		catch ( IOException | RuntimeException e )
		{
			// Any failure to open or set the source ends in fail, which stops playback and
			// broadcasts ERROR.
			fail();
			return;
		}

		// Focus is asked for each time a track starts. Later changes arrive through
		// onAudioFocusChange.
		audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
		setState( PlaybackState.Preparing );
		broadcast( new Intent( BROADCAST + "TRACK_CHANGED" ) );
		broadcastNowPlayingText();
		try
		{
			// Preparation runs asynchronously: onPrepared starts playback and onError reports a
			// failure.
			player.prepareAsync();
		}
		catch ( IllegalStateException e )
		{
			fail();
		}
	}

	/** The downloaded file of uri in the shared audio cache, or null when there is none; SetRingtoneService reads it too. */
	static String getCachedPath( String uri )
	{
		// Only the index registered under audio_cache.dat is consulted, and only while it is
		// registered. A missing cache counts as no download.
		AudioCacheMap cache = AudioCacheService.getCache( CACHE_FILENAME );
		if ( cache != null && cache.isDownloaded( uri ) )
		{
			String path = cache.getFilePath( uri );
			// The index can say downloaded while the file is gone. The URL is then streamed
			// instead.
			if ( new File( path ).exists() )
			{
				return path;
			}
		}
		return null;
	}

	private void pause()
	{
		// Pausing in any state but Playing is ignored, so a pause during Preparing has no effect.
		if ( state == PlaybackState.Playing )
		{
			player.pause();
			setState( PlaybackState.Paused );
		}
	}

	private void resume()
	{
		if ( state == PlaybackState.Paused )
		{
			resumePending = false;
			audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
			player.start();
			setState( PlaybackState.Playing );
		}
	}

	private void stop()
	{
		cancelPendingPlay();
		releasePlayer();
		currentItem = null;
		nowPlayingText = "";
		streaming = false;
		resumePending = false;
		startPosition = 0;
		audioManager.abandonAudioFocus( this );
		setState( PlaybackState.Stopped );
		broadcastNowPlayingText();
		// While a client is still bound the service stays alive, and onUnbind stops it later.
		if ( bindCount <= 0 )
		{
			stopSelf();
		}
	}

	/** Stops and reports the failure. */
	private void fail()
	{
		// stop runs first, so the ERROR broadcast follows the Stopped state change.
		stop();
		Intent intent = new Intent( BROADCAST + "ERROR" );
		intent.putExtra( EXTRA + "ERROR_MESSAGE", getString( R.string.error_could_not_get_selected_item ) );
		broadcast( intent );
	}

	private void releasePlayer()
	{
		if ( player != null )
		{
			player.release();
			player = null;
		}
	}

	// ---- waiting for a PlaylistManager ----

	private void waitForPlaylist( String playlistId, int index, String title, String managerPrefix,
			PendingIntent loadIntent )
	{
		// The playlist that was playing is stopped and let go; its screen sees Stopped.
		releasePlayer();
		currentItem = null;
		streaming = false;
		if ( state != PlaybackState.Stopped )
		{
			setState( PlaybackState.Stopped );
		}
		// The playlist is dropped, so NEXT, PREVIOUS and a PLAY without a load intent do nothing
		// until onPlaylistLoaded sets the new one.
		playlist = null;
		playPending = true;
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		nowPlayingText = title != null ? title : "";

		if ( managerPrefix != null )
		{
			// Only a failure from the manager is heard here. Success comes through the static
			// onPlaylistLoaded.
			managerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive( Context context, Intent intent )
				{
					// A failure broadcast that arrives after the wait was taken up or cancelled is
					// ignored.
					if ( playPending )
					{
						fail();
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction( managerPrefix + "broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( managerPrefix + "broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			broadcastManager.registerReceiver( managerReceiver, filter );
		}

		// While the playlist loads, screens see Preparing and the given title, and the service
		// goes foreground.
		setState( PlaybackState.Preparing );
		broadcastNowPlayingText();
		try
		{
			// If the PendingIntent was cancelled, the wait ends at once with fail.
			loadIntent.send();
		}
		catch ( PendingIntent.CanceledException e )
		{
			fail();
		}
	}

	private void cancelPendingPlay()
	{
		playPending = false;
		if ( managerReceiver != null )
		{
			broadcastManager.unregisterReceiver( managerReceiver );
			managerReceiver = null;
		}
	}

	/**
	 * Called by a PlaylistManager on its worker thread after a fresh load. A PLAY waiting for
	 * this playlist then plays it.
	 */
	public static void onPlaylistLoaded( final Playlist loaded )
	{
		// Posted to the main looper so the service's fields are touched only on the main thread,
		// where the commands also run.
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance.get();
				// A null pending id matches any loaded playlist. A loaded playlist nobody waits
				// for is ignored.
				if ( service != null && service.playPending
						&& ( service.pendingPlaylistId == null
							|| service.pendingPlaylistId.equals( loaded.id ) ) )
				{
					service.cancelPendingPlay();
					service.setPlaylist( loaded );
					if ( !loaded.isValidIndex( service.pendingIndex ) )
					{
						// Nothing replaces the track that was awaited.
						service.stop();
						return;
					}
					service.play( service.pendingIndex );
				}
			}
		} );
	}

	/** Called by a PlaylistManager with the expanded playlist; notice only. */
	public static void onPlaylistExpanded( Playlist expanded )
	{
	}

	// ---- MediaPlayer and audio focus ----

	@Override
	public void onPrepared( MediaPlayer mp )
	{
		// startPosition applies once: it is zeroed here whether or not it was used.
		if ( startPosition > 0 )
		{
			mp.seekTo( startPosition );
		}
		startPosition = 0;
		mp.start();
		setState( PlaybackState.Playing );
	}

	@Override
	public void onCompletion( MediaPlayer mp )
	{
		// When the playlist gives no next track for an automatic advance, playback stops, and the
		// service stops too if no client is bound.
		if ( playlist != null && playlist.next( Playlist.AdvanceReason.AUTOMATIC ) )
		{
			startTrack( playlist.getCurrentItem() );
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		fail();
		// Returning true marks the error handled, so onCompletion is not called after it.
		return true;
	}

	@Override
	public void onAudioFocusChange( int focusChange )
	{
		if ( focusChange == AudioManager.AUDIOFOCUS_GAIN )
		{
			if ( resumePending )
			{
				resume();
			}
		}
		else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS )
		{
			// A permanent loss pauses without resuming later.
			resumePending = false;
			pause();
		}
		else if ( state == PlaybackState.Playing )
		{
			// Any other change, such as a transient loss with or without ducking, pauses only
			// while playing and marks playback for resumption on the next gain.
			pause();
			resumePending = true;
		}
	}

	// ---- state, broadcasts, notification ----

	private void setState( PlaybackState newState )
	{
		state = newState;
		if ( playlist != null )
		{
			playlist.playerState = newState;
		}

		Intent intent = new Intent( BROADCAST + "STATE_CHANGED" );
		intent.putExtra( EXTRA + "STATE", newState.name() );
		intent.putExtra( EXTRA + "PLAYER_TYPE", 0 );
		broadcast( intent );

		if ( newState == PlaybackState.Stopped )
		{
			// stopForeground(true) also removes the notification. Any other state rebuilds it so
			// its title follows nowPlayingText.
			stopForeground( true );
		}
		else
		{
			startForeground( R.id.audio_playback_notification, buildNotification() );
		}
	}

	private void broadcastNowPlayingText()
	{
		Intent intent = new Intent( BROADCAST + "NOW_PLAYING_TEXT_CHANGED" );
		intent.putExtra( EXTRA + "NOW_PLAYING_TEXT", nowPlayingText );
		broadcast( intent );
	}

	private void broadcast( Intent intent )
	{
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastManager.sendBroadcast( intent );
	}

	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder( this, CHANNEL_ID )
				.setSmallIcon( R.drawable.ic_stat_audio )
				.setContentTitle( nowPlayingText )
				.setOngoing( true )
				.setOnlyAlertOnce( true )
				.addAction( R.drawable.ic_prev, getString( R.string.desc_prev ), commandIntent( ACTION_PREVIOUS ) )
				.addAction( R.drawable.ic_play, getString( R.string.desc_play ), commandIntent( ACTION_PLAY ) )
				.addAction( R.drawable.ic_pause, getString( R.string.desc_pause ), commandIntent( ACTION_PAUSE ) )
				.addAction( android.R.drawable.ic_menu_close_clear_cancel, getString( R.string.menu_stop ),
						commandIntent( ACTION_STOP ) )
				.addAction( R.drawable.ic_next, getString( R.string.desc_next ), commandIntent( ACTION_NEXT ) );

		if ( playlist != null && playlist.activityClassName != null )
		{
			Intent activityIntent = new Intent().setClassName( this, playlist.activityClassName );
			activityIntent.putExtra( "fromNotification", true );
			builder.setContentIntent( PendingIntent.getActivity( this, 0, activityIntent, 0 ) );
		}
		return builder.build();
	}

	private PendingIntent commandIntent( String action )
	{
		Intent intent = new Intent( action, null, this, AudioService.class );
		// Only the PLAY action carries the current index, so the notification's play button
		// resumes or replays the current track.
		if ( ACTION_PLAY.equals( action ) && playlist != null )
		{
			intent.putExtra( EXTRA + "TRACK_INDEX", playlist.getCurrentIndex() );
		}
		// FLAG_UPDATE_CURRENT refreshes the extras, so PLAY carries the index from the latest
		// notification build.
		return PendingIntent.getService( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
	}

	// ---- the bound activities' API ----

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist( Playlist p )
	{
		// Only the reference changes. The player, currentItem and the playlist's playerState and
		// repeatMode are left as they are.
		playlist = p;
	}

	public void setResumePending( boolean pending )
	{
		resumePending = pending;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared()
	{
		// Prepared means a player exists and the state is Playing or Paused. getPosition and
		// getDuration return -1 otherwise.
		return player != null && ( state == PlaybackState.Playing || state == PlaybackState.Paused );
	}

	public boolean isStreaming()
	{
		return streaming;
	}

	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public void seekTo( int ms )
	{
		// Seeking before the track is prepared is ignored. To start a track partway, set
		// startPosition before it prepares.
		if ( isPrepared() )
		{
			player.seekTo( ms );
			Intent intent = new Intent( BROADCAST + "POSITION_CHANGED" );
			intent.putExtra( EXTRA + "SEEK_POSITION", ms );
			broadcast( intent );
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	public void setRepeatMode( Playlist.RepeatMode mode )
	{
		repeatMode = mode;
		// Kept in the service as well, but copied only into the playlist current at this call.
		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
