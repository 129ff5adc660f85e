/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by sending action intents to a bound AudioService. The
 * playlist is either built at once from resource arrays or, when those arrays are expandable,
 * requested from Audio492402_PlaylistManager with load, save and expand intents; the result comes
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache services
 * and registers three local receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so service fields and receivers are only live between those two calls. Context menu items
 * set ringtones through a chain of two permissions (writing system settings, then external
 * storage), manage cached downloads, or show track metadata that background tasks gather into a
 * dialog. Shuffle and repeat modes are stored in shared preferences and copied into both the local
 * playlist and the service's playlist.
 */
package com.IxleRex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio492402 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// ID for context menu options:
	private final static int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * onContextItemSelected picks the action from a menu item's group id, while the item id
	 * carries the track index, so each group id must stay distinct from the others.
	 */
	private final static int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private final static int CONTEXT_MENU_GROUP_ALARM = 3;
	private final static int CONTEXT_MENU_GROUP_SHARE = 4;
	private final static int CONTEXT_MENU_GROUP_SHOUTCAST_INFO = 6;
	private final static int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private final static int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
	private final static int CONTEXT_MENU_GROUP_CACHE_PLAY_WITH_CACHE = 13;
	private final static int CONTEXT_MENU_GROUP_CACHE_PLAY_SEPARATE = 14;
	private final static int CONTEXT_MENU_GROUP_CACHE_PLAY = 15;
	private final static int CONTEXT_MENU_GROUP_SERVICE_PAUSE = 16;
	private final static int CONTEXT_MENU_GROUP_SERVICE_STOP = 17;
	private final static int CONTEXT_MENU_GROUP_SERVICE_RESET = 18;
	private final static int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Dialog ids for the managed showDialog/removeDialog API: the progress dialog's
	 * onPrepareDialog starts the metadata fetch, and the track info dialog displays what the fetch
	 * collected.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;

	// Permission request codes need to be < (1<<8)!
	private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
	/**
	 * Besides identifying the permission request, each code is stored in pendingRequestCode and
	 * later chooses the RingtoneManager type; -1 means no request is pending.
	 */
	private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult ignores the result code
	 * and calls canWriteSettings again to see whether the user granted it.
	 */
	private static final int ACTIVITY_REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Passed to the playlist manager by the load, save and expand intents, and to
	 * createLoadIntent, so all of them read and write the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio492402_playlist.json";
	/**
	 * Cache index files: the cache service is first pointed at the general index, then the index
	 * for this playlist is merged into it when the cache connection comes up.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String PLAYLIST_CACHE_FILENAME = "Audio492402_cache.dat";

	// Maximum playlist age (one day) when loading a saved playlist:
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means no label resource yet; onCreate resolves it, and it supplies the app name used as
	 * share text when a track yields no text.
	 */
	int appTitleRes = -1;
	private int toolbarSwatchColor;

	/**
	 * May be null until a playlist is built or loaded; it is replaced on load and expand
	 * broadcasts, and by the service's own instance in onServiceConnected when both describe the
	 * same playlist.
	 */
	private Playlist playlist;

	// The following variables need to be part of our saved state:
	private int pendingRequestCode = -1;
	/**
	 * Holds the index of the track chosen for a ringtone, notification or alarm sound, not a
	 * RingtoneManager type; the type is derived from pendingRequestCode, and both fields are reset
	 * to -1 together.
	 */
	private int pendingRingtoneType = -1;

	// Dialog variables:
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog and saved in the
	 * instance state, so the dialog can be rebuilt after recreation without a new fetch.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while metadata for this item is being fetched; it is saved as a parcelable so that
	 * onCreate can treat the restored activity as still fetching.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * All three receivers are registered through this local manager in onStart and set back to
	 * null in onStop, so a non-null receiver field means that receiver is registered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver stateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; it gates onPrepareDialog, is
	 * saved in the instance state, and makes onCreate load the saved playlist with a zero age
	 * limit.
	 */
	boolean showingTrackInfo;
	/**
	 * The last stream URL whose metadata page was bad. Used by isNewBadHtml().
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager; it decides between
	 * loading and building directly in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as both a playlist and the service are available;
	 * onServiceConnected and refreshTrackList each consume the flag and reset it.
	 */
	private boolean autoPlayPending;
	/**
	 * Cache reconciliation task; onStop cancels it, and its loop checks isCancelled between items
	 * so it ends early.
	 */
	private Audio492402.CacheSyncTask cacheTask;
	/**
	 * Set just before the instance is retained for a configuration change and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null when the menu has not been created or the item was removed;
	 * showRefreshAction postpones the animation while this is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that must start as soon as refreshMenuItem exists; saved as
	 * StartProgressWhenActionReady so it survives rotation.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist needs expanding and
	 * saved in the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * The bound AudioService, if any.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache connection comes up; cache actions use it directly when present and
	 * otherwise fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheStatus playbackBinding;
	private boolean cacheBound;
	/**
	 * Looked up again on every refreshPlaybackUi call and set to null in onStop, which also stops
	 * progressUpdater from rescheduling itself.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle; several handlers compare it with the no_track string to
	 * decide whether to overwrite or blank the title.
	 */
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamSource = PlayerType.STREAM;
	/**
	 * A single reused Toast, so a new mode message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tints until applyThemeColors computes the accent and dimmed colours from the
	 * theme or the toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int dimColor = 0xdfffffff;

	/**
	 * onStart() binds only when both serviceBound and bindPending are false. onStop() clears both
	 * whenever a binding was made, whether or not the connection had been established.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * These flags gate both the creation of context menu entries and their handling in
	 * onContextItemSelected; shareVisible separately controls the share action in the options
	 * menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * setRingtoneOrSound checks this first and only shows a toast when storage is not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		// See if the external storage is available:
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * Used to blink the time string while paused.
	 */
	private boolean timeVisible = false;

	/**
	 * Handler object used to post work to the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Inflated in onCreateDialog for the track info dialog and kept so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The display rotation at creation time.
	 */
	private int displayRotation = -1;
	/**
	 * Index of the track to autoplay, taken from the launch intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection it takes the service from the binder, reflects its state in the UI, reconciles
	 * playlists, then runs any pending autoplay. If the service holds a non-empty playlist that is
	 * the same as ours, we adopt the service's instance so both share one current index and state;
	 * if it holds none or an empty one, we hand it ours; if it plays a different playlist, neither
	 * side changes.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			// serviceReference.get() can yield null, so every later step in this method checks
			// audioService before using it.
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			// Update the UI to reflect the current state of the service:
			refreshPlaybackUi();

			// Start blinking the current time if we're paused:
			if ( audioService != null && isPlayingCurrentPlaylist() )
			{
				if ( audioService.getState()
					== AudioService.PlaybackState.Paused )
				{
					if ( timeBlinker != null )
					{
						timeBlinker.start();
					}
				}
			}

			// Playlist reconciliation and autoplay are skipped while no playlist exists yet; the
			// playlist manager's broadcasts perform the same hand-over later.
			if ( playlist != null )
			{
				if ( audioService != null )
				{
					Playlist servicePlaylist;

					// Use the playlist from the service:
					servicePlaylist = audioService.getPlaylist();

					// Every hand-over here also zeroes startPosition and clears the resume flag,
					// so the service does not continue from an earlier start offset for the new
					// playlist.
					if ( servicePlaylist != null && servicePlaylist.size() != 0 )
					{
						// If the service plays our playlist, take over its instance:
						if ( playlist.isSamePlaylist( servicePlaylist ) )
						{
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setResumePending( false );

							// Refresh the list:
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.setPlaylist( servicePlaylist );
							}
						}
					}
					else
					{
						// The audio service doesn't have a playlist. Give it ours:
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
						audioService.setResumePending( false );
					}
					// An explicit AutoPlayTrack from the launch intent takes priority over the
					// plain autoplay of track 0; both flags are cleared so refreshTrackList does
					// not start playback a second time.
					if ( autoPlayTrack >= 0 )
					{
						playTrackAt( autoPlayTrack );
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if ( autoPlayPending )
					{
						playTrackAt( 0 );
						autoPlayPending = false;
					}
				}
			}

			// Icons show the effective modes, which prefer the modes stored in preferences over
			// those of the playlist or service.
			updateShuffleIcon( getEffectiveShuffleMode() );
			updateRepeatIcon( getEffectiveRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * The connection only loads the cache indexes: setCurrentFile selects the general index and
	 * mergeCache then adds the playlist's own index, so the order of these calls matters.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			// cacheBound and playbackBinding are reset when the cache service disconnects.
			cacheBound = true;

			// Load the cache index files:
			audioCacheService.setCurrentFile( CACHE_FILENAME );
			audioCacheService.mergeCache( PLAYLIST_CACHE_FILENAME );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			playbackBinding = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time view between visible and invisible;
	 * stopBlinkingCurrentTime stops the timer and forces the view visible again so it is not left
	 * hidden.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer( new Runnable()
		{
			@Override
			public final void run()
			{
				// Blink the current time:
				if ( currentTimeView != null )
				{
					currentTimeView
						.setVisibility( ( timeVisible ) ? View.VISIBLE : View.INVISIBLE );
					timeVisible = !timeVisible;
				}
			}
		} );

	/**
	 * Polls the service once a second and reschedules itself only while playing, so it stops on
	 * its own after pause or stop, and also once onStop has set seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if ( audioService != null )
				{
					// Update the current track position:
					if ( seekBar != null )
					{
						int position = audioService.getPosition();

						// A position of -1 means the service has no position to report, so the
						// time text falls back to 0:00.
						if ( position != -1 )
						{
							seekBar.setProgress( position );
							setCurrentTimeText( TimeFormatter.format( position ) );
						}
						else
						{
							seekBar.setProgress( position );
							setCurrentTimeText( "0:00" );
						}

						// Keep updating:
						if ( audioService.isPlaying() )
						{
							// Posting on the seek bar ties the callback to the view's message
							// queue; no reschedule happens when playback has ended.
							seekBar.postDelayed( Audio492402.this.progressUpdater, 1000L );
						}
					}
				}
			}
		};


	/**
	 * Builds share text of the form title (album, artist, year), leaving out empty parts and the
	 * parentheses when all three are empty, then appends the uri for URL items. Example: title
	 * Song, no album, artist Band, year 1999 gives Song (Band, 1999); a URL item adds a space and
	 * its uri.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String nowPlaying = "";

		if ( item != null )
		{
			if ( item.title != null && item.title.length() > 0 )
			{
				boolean hasAlbum, hasArtist, hasYear;

				hasAlbum = item.album != null && item.album.length() > 0;
				hasArtist = item.artist != null && item.artist.length() > 0;
				hasYear = item.year != null && item.year.length() > 0;

				// Album comes first when present; artist and year follow it with commas, otherwise
				// artist leads, otherwise the year stands alone.
				nowPlaying = item.title;

				// Add info in parentheses if any:
				if ( hasAlbum || hasArtist || hasYear )
				{
					nowPlaying += " (";

					if ( hasAlbum )
					{
						nowPlaying += item.album;

						// Add artist if given:
						if ( hasArtist )
						{
							nowPlaying += ", " + item.artist;
						}

						// Add year if given:
						if ( hasYear )
						{
							nowPlaying += ", " + item.year;
						}
					}
					else if ( hasArtist )
					{
						nowPlaying += item.artist;

						// Add year if given:
						if ( hasYear )
						{
							nowPlaying += ", " + item.year;
						}
					}
					else if ( hasYear )
					{
						nowPlaying += item.year;
					}

					nowPlaying += ")";
				}

				// Append the track URL if it should be shared:
				if ( item.isUrl() )
				{
					// The separating space is added only when some text already exists.
					if ( nowPlaying.length() > 0 )
					{
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
			else
			{
				// Track doesn't have a title. Use the URL as title:
				if ( item.uri != null && item.uri.length() > 0 )
				{
					// Untitled tracks use the uri as the whole text; an item with neither title
					// nor uri leaves the text empty.
					nowPlaying = item.uri;
				}
			}
		}

		// The text is formatted into the listening_to template, so even empty track text produces
		// the template's own wording.
		return getString( R.string.listening_to, nowPlaying );
	}


	/**
	 * Checks to see if we have WRITE_EXTERNAL_STORAGE permission for the given request code. If so, sets the
	 * ringtone, notification, or alarm. If not, prompts the user for permission.
	 * 
	 * @param requestCode
	 *		  One of PERMISSION_REQUEST_WRITE_* - used to identify the requesting context menu item.
	 * @param groupId
	 *		  The index of the selected track.
	 */
	private void checkStoragePermissionThenSet( int requestCode, int groupId )
	{
		// Three outcomes: permission granted means set the sound now; a rationale is needed means
		// explain first and ask on OK; otherwise ask directly. The two asking paths finish in
		// onRequestPermissionsResult.
		String rationale;

		// Stored before any prompt so that the dialog callbacks and onRequestPermissionsResult,
		// which run later, know which sound type and which track to set.
		pendingRequestCode = requestCode;
		pendingRingtoneType = groupId;

		// ContextCompat performs the permission check in a way that works across API levels.
		if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
			!= PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale(	this,
																		Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				rationale = getString( R.string.file_save_permission_request );

				showPermissionDialog( 	rationale,
										new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick( DialogInterface dialog, int button )
						{
							switch ( button )
							{
								// The request reuses the stored pendingRequestCode, so
								// onRequestPermissionsResult can map the answer back to ringtone,
								// notification or alarm.
								case DialogInterface.BUTTON_POSITIVE:
									// Prompt for permission:
									ActivityCompat.requestPermissions(	Audio492402.this,
																		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																		pendingRequestCode );
									break;

								// Declining or any other button drops the pending request so that
								// a later result cannot act on it.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
										new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel( DialogInterface dialog )
						{
							// The user canceled the operation:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					} );
			}
			else
			{
				// Prompt for permission:
				ActivityCompat.requestPermissions( 	this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														requestCode );
			}
		}
		else
		{
			// With permission already granted, the request code picks the RingtoneManager type and
			// groupId is passed on as the track index.
			switch ( requestCode )
			{
				case PERMISSION_REQUEST_WRITE_RINGTONE:
					{
						// We're good. Set the current ringtone:
						setRingtoneOrSound( groupId, RingtoneManager.TYPE_RINGTONE );
					}
					break;

				case PERMISSION_REQUEST_WRITE_NOTIFICATION:
					{
						// We're good. Set the current notification sound:
						setRingtoneOrSound( groupId, RingtoneManager.TYPE_NOTIFICATION );
					}
					break;

				case PERMISSION_REQUEST_WRITE_ALARM:
					{
						// We're good. Set the current alarm sound:
						setRingtoneOrSound( groupId, RingtoneManager.TYPE_ALARM );
					}
					break;

				default:
					break;
			}
			// Pending values are cleared after a direct set because no asynchronous result will
			// arrive for it.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Sends an Intent to our PlaylistManager service to load the current audio playlist.
	 * 
	 * @param maxAgeMillis
	 *		  the maximum playlist age, in milliseconds.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{

		Intent loadIntent;

		// The explicit component makes the manager service handle the load; it answers with a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
		// expandPlaylist.
		loadIntent  = new Intent(	"com.IxleRex.Audio492402.PlaylistManager.action.LOAD",
									null, this, Audio492402_PlaylistManager.class );
		// Tell the playlist manager the name of the playlist file:
		loadIntent.putExtra( 	"com.IxleRex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

		// Tell the playlist manager how old a playlist we want:
		loadIntent.putExtra( 	"com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS",
								maxAgeMillis );

		// Loading runs in the manager service, so this returns at once and the playlist field is
		// only replaced when the broadcast arrives.
		startService( loadIntent );
	}


	/**
	 * Receives the metadata from a fetch callback, stores it in the trackInfo fields and shows the
	 * info dialog on the UI thread through the handler.
	 */
	void showTrackInfo( final AudioItem trackInfoItem, final ShoutcastInfo info )
	{
		// Make sure we don't try using this activity's task again:
		this.trackInfoTask = null;
		// Clearing the task and item first means a later cancel of the progress dialog finds no
		// task and does nothing, and onSaveInstanceState no longer saves a fetch in progress.
		pendingTrackInfoItem = null;

		if ( handler != null )
		{
			// Posting to the handler moves dialog work onto the UI thread even when the callback
			// arrives from a background task.
			handler.post( 	new Runnable()
				{
					@Override
					public final void run()
					{
						// Set the dialog contents:
						String trackInfoHeading = "", lineSeparator;

						// Dismiss the progress dialog:
						removeDialog( DLG_GETTING_TRACK_INFO );

						// Lines are joined with the platform line separator so the text breaks
						// onto separate lines in the dialog's TextView.
						lineSeparator = System.getProperty( "line.separator" );

						// ShoutcastInfo.empty() is compared by reference, so only the shared empty
						// instance counts as no metadata.
						if ( info != null && info != ShoutcastInfo.empty() )
						{
							if ( info.getTitle().length() > 0 )
							{
								trackInfoTitle = trackInfoItem.title + lineSeparator + lineSeparator
									+ info.getTitle();
							}
							else
							{
								trackInfoTitle = trackInfoItem.title;
							}

							// Add stream metadata:
							trackInfoHeading = ( info.status != 0 )
								? getString( R.string.metadata_status_online )
								: getString( R.string.metadata_status_offline );

							// Builds the stream block line by line: online/offline status
							// (non-zero status means online), current and unique listeners, peak
							// listeners, maximum listeners and bitrate.
							trackInfoHeading += lineSeparator
								+ getString( R.string.metadata_current_listeners, info.currentListeners,
												info.uniqueListeners )
								+ lineSeparator
								+ getString( R.string.metadata_peak_listeners, info.peakListeners )
								+ lineSeparator
								+ getString( R.string.metadata_max_listeners, info.maxListeners )
								+ lineSeparator
								+ getString( R.string.metadata_bitrate, info.bitrate );
						}
						else
						{
							trackInfoTitle = trackInfoItem.title;
						}

						// Artist, album and year are set to empty text, so onPrepareDialog hides
						// those three sections and only title, stream data and description can
						// appear.
						trackInfoShoutcast = trackInfoHeading;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = trackInfoItem.description;

						// Initialize the scroll position to 0:
						trackInfoScrollY = 0;

						showingTrackInfo = true;

						// showDialog runs onPrepareDialog, which reads the fields set above, so
						// they must be filled before this call.
						showDialog( DLG_TRACK_INFO );

						isNewBadHtml( trackInfoItem.uri );
					}
				} );
		}
	}

	/**
	 * Tapping a row starts that track through playTrackAt.
	 */
	@Override
	public final void onItemClick( int position )
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if ( position < 0 )
		{
			return;
		}

		playTrackAt( position );

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * itemId is the track index; it is reused as every entry's MenuItem id so
	 * onContextItemSelected can recover the track, while the group id names the action.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int itemId )
	{
		AudioItem item;

		// Nothing is added for a missing playlist or out-of-range index, so no menu entries
		// appear.
		if ( playlist != null && playlist.isValidIndex( itemId ) )
		{
			item = playlist.getItem( itemId );
			if ( item != null )
			{
				// The track info entry is only offered when the item exists; otherwise a generic
				// header is shown.
				menu.setHeaderTitle( item.title );
				menu.add( CONTEXT_MENU_GROUP_SHOUTCAST_INFO, itemId, 0,
							R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// Ringtone setting also requires telephony, so devices without phone service do not
			// offer it.
			if ( ringtoneEnabled && hasPhoneService() )
			{
				menu.add( CONTEXT_MENU_GROUP_RINGTONE, itemId, 0,
							R.string.audio_context_menu_ringtone );
			}

			if ( notificationEnabled )
			{
				menu.add( CONTEXT_MENU_GROUP_NOTIFICATION, itemId, 0,
							R.string.audio_context_menu_notification_sound );
			}

			if ( alarmEnabled )
			{
				menu.add( CONTEXT_MENU_GROUP_ALARM, itemId, 0,
							R.string.audio_context_menu_alarm_sound );
			}

			if ( shareEnabled )
			{
				menu.add( CONTEXT_MENU_GROUP_SHARE, itemId, 0,
							R.string.audio_context_menu_share );
			}
		}
	}


	/**
	 * Analytics and layout configuration hooks called by the AndromoActivity base class.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio492402_activity_title);
	}
        
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/**
	 * Names of the activity classes that may act as this screen's parent, read from a resource
	 * array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the material style argument.
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Second step of the ringtone chain: returning from the write-settings screen continues to the
	 * storage-permission step when the permission is now held and a request is pending; without
	 * the permission the pending request is dropped.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{

		switch ( requestCode )
		{
			case ACTIVITY_REQUEST_WRITE_SETTINGS_PERMISSION:
				{
					if ( canWriteSettings() )
					{
						// Both pending values are needed to resume, since one picks the sound type
						// and the other the track.
						if ( pendingRequestCode != -1 )
						{
							if ( pendingRingtoneType != -1 )
							{
								checkStoragePermissionThenSet( 	pendingRequestCode,
																pendingRingtoneType );
							}
						}
					}
					else
					{
						// The user left settings without granting the permission, so the pending
						// request is abandoned.
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
				break;

			default:
				break;
		}

		// Chain up to super:
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Transport buttons send action intents to the service class. Play hands over the current
	 * playlist and starts at its current index, or 0 when there is no playlist. Previous and next
	 * go through the service only when it plays our playlist; otherwise they just move the local
	 * selection and redraw the list without starting playback.
	 */
	@Override
	public void onClick( View view )
	{
		Intent intent;
		int viewId;

		if ( view != null )
		{
			viewId = view.getId();

			// Play and pause do nothing until the service is connected, because the action strings
			// come from the service instance.
			if ( viewId == R.id.play )
			{
				if ( audioService != null )
				{
					// Start playing the audio:
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;

					// The explicit component is the running service's class; PLAYER_TYPE 0 is sent
					// with every play request in this activity.
					intent = new Intent(	audioService.getPlayAction(), null, this,
										audioService.getClass() );

					// Start playing the current track. If the playlist is null, start at 0:
					intent.putExtra(	"com.IxleRex.extra.TRACK_INDEX",
										playlist != null ? playlist.getCurrentIndex() : 0 );

					intent.putExtra(	"com.IxleRex.extra.PLAYER_TYPE", 0 );

					startService( intent );

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( viewId == R.id.pause )
			{
				if ( audioService != null )
				{
					// Pause the audio:
					intent = new Intent(	audioService.getPauseAction(), null, this,
										audioService.getClass() );
					startService( intent );
				}
			}
			else if ( viewId == R.id.stop )
			{
				if ( audioService != null )
				{
					// Stop playing the audio:
					intent = new Intent(	audioService.getStopAction(), null, this,
										audioService.getClass() );
					startService( intent );
				}
			}
			else if ( viewId == R.id.prev )
			{
				// isPlayingCurrentPlaylist implies audioService is non-null, so the service is
				// used here without a further check.
				if ( isPlayingCurrentPlaylist() )
				{
					// Go to the previous track:
					intent = new Intent(	audioService.getPreviousAction(), null, this,
										audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					// Go to the previous track:
					playlist.previous();
					// notifyDataSetChanged redraws every row so the highlight follows the new
					// current index.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist,
									Toast.LENGTH_LONG ).show();
				}
			}
			else if ( viewId == R.id.next )
			{
				if ( isPlayingCurrentPlaylist() )
				{
					// Go to the next track:
					intent = new Intent(	audioService.getNextAction(), null, this,
										audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					// Go to the next track:
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist,
									Toast.LENGTH_LONG ).show();
				}
			}
			else if ( viewId == R.id.indicator_shuffle )
			{
				// Shuffle toggles between two states: SEQUENTIAL goes to SHUFFLE and any other
				// mode goes back to SEQUENTIAL.
				Playlist.ShuffleMode currentMode;

				// Toggle the shuffle mode:
				currentMode = getEffectiveShuffleMode();

				if ( currentMode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					// set mode to shuffle:
					setShuffleMode( 	Playlist.ShuffleMode.SHUFFLE,
										getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					// set mode to sequential:
					setShuffleMode( 	Playlist.ShuffleMode.SEQUENTIAL,
										getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if ( viewId == R.id.indicator_repeat )
			{
				Playlist.RepeatMode currentMode;

				currentMode = getEffectiveRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
				// toast for each step.
				switch ( currentMode )
				{
					case OFF:
						// Set mode to "repeat a single song":
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
										getString( R.string.repeating_current_song ) );
						break;

					case ONE_TRACK:
						// Set mode to "repeat all songs":
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
										getString( R.string.repeating_all_songs ) );
						break;

					case ALL_TRACKS:
						// Set mode to "repeat off":
						setRepeatMode( Playlist.RepeatMode.OFF,
										getString( R.string.repeat_is_off ) );
						break;

					default:
						break;
				}
			}
		}
	}


	/**
	 * Each group id maps to one action on the track whose index is the item id; handled groups
	 * return true even when a null playlist or service makes the action do nothing, and unknown
	 * groups or an id of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		AudioItem dataItem;
		Intent intent;
		int itemGroupId, itemId;

		itemId = item.getItemId();
		if ( itemId != -1 )
		{
			dataItem = null;
			intent = null;

			itemGroupId = item.getGroupId();
			switch ( itemGroupId )
			{
				// Only the progress dialog is shown here; its onPrepareDialog reads
				// pendingTrackInfoItem and starts the background fetch.
				case CONTEXT_MENU_GROUP_SHOUTCAST_INFO:
					// Show a progress dialog while the track's info is collected:
					if ( playlist != null )
					{
						dataItem = playlist.getItem( itemId );
						if ( dataItem != null )
						{
							pendingTrackInfoItem = dataItem;
							showDialog( DLG_GETTING_TRACK_INFO );
						}
					}
					break;

				// First step of the ringtone chain: without the write-settings permission the user
				// is sent to the settings screen, and onActivityResult resumes with the storage
				// check.
				case CONTEXT_MENU_GROUP_RINGTONE:
					if ( ringtoneEnabled )
					{
						// Check to see if we can set the system ringtone:
						if ( canWriteSettings() )
						{
							checkStoragePermissionThenSet( 	PERMISSION_REQUEST_WRITE_RINGTONE,
															itemId );
						}
						else
						{
							requestWriteSettingsPermission( PERMISSION_REQUEST_WRITE_RINGTONE,
															itemId );
						}
					}
					break;

				case CONTEXT_MENU_GROUP_NOTIFICATION:
					if ( notificationEnabled )
					{
						// Check to see if we can set the notification sound:
						if ( canWriteSettings() )
						{
							checkStoragePermissionThenSet( 	PERMISSION_REQUEST_WRITE_NOTIFICATION,
															itemId );
						}
						else
						{
							requestWriteSettingsPermission( PERMISSION_REQUEST_WRITE_NOTIFICATION,
															itemId );
						}
					}
					break;

				case CONTEXT_MENU_GROUP_ALARM:
					if ( alarmEnabled )
					{
						// Check to see if we can set the alarm sound:
						if ( canWriteSettings() )
						{
							checkStoragePermissionThenSet( 	PERMISSION_REQUEST_WRITE_ALARM,
															itemId );
						}
						else
						{
							requestWriteSettingsPermission( PERMISSION_REQUEST_WRITE_ALARM,
															itemId );
						}
					}
					break;

				// Share builds now-playing text for the selected track, falls back to the app name
				// when the text is empty, and sends it as plain text through ACTION_SEND.
				case CONTEXT_MENU_GROUP_SHARE:
					if ( shareEnabled )
					{
						String nowPlaying;

						// Share the track with the item ID as index:
						if ( playlist != null )
						{
							dataItem = playlist.getItem( itemId );
							if ( dataItem != null )
							{
								nowPlaying = buildNowPlayingText( dataItem );
								// buildNowPlayingText wraps its text in the listening_to template,
								// so this fallback applies only when the whole result is empty.
								if ( nowPlaying.length() == 0 )
								{
									nowPlaying = getString(	R.string.listening_to, AppUtils.getAppName( this, appTitleRes ) );
								}

								// Send an intent to share the track:
								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG )
									.show();
						}
						// The share intent is only started when a track was found; the error paths
						// have already shown a toast.
						if ( intent != null )
						{
							startActivity( intent );
						}
					}
					break;

				// Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent
				// and handed to the cache service along with the download request. Live streams
				// and items that cannot be downloaded are skipped.
				case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
					if ( playlist != null )
					{
						dataItem = playlist.getItem( itemId );
						// Only downloadable, non-live items can be cached.
						if ( dataItem != null && dataItem.isDownloadable() && !dataItem.type.isLiveStream() )
						{
							int notificationRequestCode;
							Intent startIntent;
							PendingIntent autoPlayIntent;

							/*
							 * Download the file and autoplay when done, using the current playlist:
							 */
							notificationRequestCode =  RequestCodes.next();

							// The playlist and title are captured now so that the intent describes
							// the track as it is at the time of the request.
							Playlist currentPlaylist = playlist;
							String itemTitle = dataItem.title;

							startIntent	= new Intent( "com.IxleRex.audio.action.PLAY", null, this,
																AudioService.class );

							// The intent carries the track index, player type, playlist id, the
							// manager's prefix, the title when it is non-empty, and a
							// PendingIntent that reloads the saved playlist.
							startIntent.putExtra( "com.IxleRex.extra.TRACK_INDEX", itemId );
							startIntent.putExtra( 	"com.IxleRex.extra.PLAYER_TYPE", 0 );

							if ( currentPlaylist != null )
							{
								startIntent.putExtra(	"com.IxleRex.extra.PLAYLIST_ID",
														currentPlaylist.id );
							}

							// Tell the audio service which playlist manager is in use:
							startIntent.putExtra( "com.IxleRex.extra.PLAYLIST_MANAGER_PREFIX",
													Audio492402_PlaylistManager.getPrefix() );

							if ( itemTitle != null && !itemTitle.isEmpty() )
							{
								startIntent.putExtra( "com.IxleRex.extra.TITLE", itemTitle );
							}

							// Load the current playlist:
							Intent loadIntent =
														Audio492402_PlaylistManager
															.createLoadIntent(	this, PLAYLIST_FILENAME );

							// Each PendingIntent gets a fresh request code from
							// RequestCodes.next(); PendingIntents with the same component, action
							// and request code would otherwise be matched to one another and share
							// extras.
							startIntent.putExtra(	"com.IxleRex.extra.PLAYLIST_LOAD_INTENT",
													PendingIntent
														.getService( 	this, RequestCodes.next(), loadIntent,
																		0 ) );

							autoPlayIntent = PendingIntent.getService( this, notificationRequestCode,
																		startIntent, 0 );
							// A null PendingIntent means the play request could not be prepared,
							// so the user is told through a toast.
							if ( autoPlayIntent != null )
							{
								// The bound service is called directly; without a binding the same
								// request goes out as a DOWNLOAD intent carrying the autoplay
								// extras.
								if ( audioCacheService != null )
								{
									// Use the service directly to queue the download:
									audioCacheService.queueDownload( 	dataItem.uri, false, true,
																			autoPlayIntent );
								}
								else
								{
									/*
									 * Service isn't available locally. Send it a download intent instead:
									 */
									Intent cacheIntent = new Intent( "com.IxleRex.AudioCache.action.DOWNLOAD", null,
																		getApplicationContext(),
																		AudioCacheService.class );

									cacheIntent.putExtra( "com.IxleRex.extra.FROM_URI", dataItem.uri );
									cacheIntent.putExtra( "com.IxleRex.extra.AUTOPLAY", true );
									cacheIntent.putExtra( 	"com.IxleRex.extra.AUTOPLAY_INTENT",
															autoPlayIntent );
									startService( cacheIntent );
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(	this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG ).show();
							}
						}
					}
					break;

				// Download only: the same eligibility check as download-and-play, with AUTOPLAY
				// false on the intent fallback.
				case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
					if ( playlist != null )
					{
						dataItem = playlist.getItem( itemId );
						if ( dataItem != null && dataItem.isDownloadable() && !dataItem.type.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								// Use the service directly to download the file:
								audioCacheService.downloadFile( dataItem.uri );
							}
							else
							{
								/*
								 * Service isn't available locally. Send it a download intent instead:
								 */
								intent = new Intent( "com.IxleRex.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra(
										"com.IxleRex.extra.FROM_URI",
										dataItem.uri
								);
								intent.putExtra(
										"com.IxleRex.extra.AUTOPLAY",
										false
								);
								startService( intent );
							}
						}
					}
					break;

				// Both play variants start the track through playTrackAt.
				case CONTEXT_MENU_GROUP_CACHE_PLAY_SEPARATE:
				case CONTEXT_MENU_GROUP_CACHE_PLAY:
					playTrackAt( itemId );

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Cancels any download of the item's uri, and does so only while the cache service
				// is bound.
				case CONTEXT_MENU_GROUP_CACHE_PLAY_WITH_CACHE:
					if ( playlist != null && audioCacheService != null )
					{
						dataItem = playlist.getItem( itemId );
						if ( dataItem != null )
						{
							audioCacheService.cancelDownload( dataItem.uri );
						}
					}
					break;

				// Deletes the cached copy directly through the service, or with a DELETE intent
				// when the service is not bound.
				case CONTEXT_MENU_GROUP_CACHE_DELETE:
					if ( playlist != null )
					{
						dataItem = playlist.getItem( itemId );
						if ( dataItem != null )
						{
							if ( audioCacheService != null )
							{
								// Delete the file through the service:
								audioCacheService.deleteCachedFile( dataItem.uri );
							}
							else
							{
								/*
								 * Service isn't available locally. Send it a delete intent instead:
								 */
								intent = new Intent( "com.IxleRex.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class
								);
								intent.putExtra(
										"com.IxleRex.extra.FROM_URI",
										dataItem.uri
								);
								startService( intent );
							}
						}
					}
					break;

				// Pause and stop reset the service's start offset and resume flag before sending
				// the action.
				case CONTEXT_MENU_GROUP_SERVICE_PAUSE:
					if ( audioService != null && playlist != null )
					{
						// Only act if the service plays the selected track of our playlist:
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
						{
							audioService.startPosition = 0;
							audioService.setResumePending( false );

							intent = new Intent(	audioService.getPauseAction(), null, this,
												audioService.getClass() );

							startService( intent );
						}
					}
					break;

				case CONTEXT_MENU_GROUP_SERVICE_STOP:
					if ( audioService != null && playlist != null )
					{
						// Only act if the service plays the selected track of our playlist:
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
						{
							audioService.startPosition = 0;
							audioService.setResumePending( false );

							intent = new Intent(	audioService.getStopAction(), null, this,
												audioService.getClass()
							);

							startService( intent );
						}
					}
					break;

				// Reset rewinds the service to 0 when it is playing this very track, and zeroes
				// the stored progress in the cache service so the track's saved position is
				// cleared.
				case CONTEXT_MENU_GROUP_SERVICE_RESET:
					if ( audioService != null && playlist != null )
					{
						boolean stateChanged = false;

						// When the service plays something else, only the saved position is reset,
						// and only if the cache service is bound.
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
						{
							// The service plays this track. Rewind it and reset the saved position:
							audioService.startPosition = 0;
							audioService.setResumePending( false );
							audioService.seekTo( 0 );

							if ( audioCacheService != null )
							{
								audioCacheService.setItemProgress(	playlist.getUrl( itemId ),	0 );
							}
							stateChanged = true;
						}
						else if ( audioCacheService != null )
						{
							// Just reset the saved position:
							audioCacheService.setItemProgress(	playlist.getUrl( itemId ),
																0 );
							stateChanged = true;
						}

						// The list is redrawn only if something changed, so rows that show
						// progress pick up the reset.
						if ( stateChanged )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Other groups go to the base class, which may handle its own menu items.
				default:
					// Chain up for others:
					return super.onContextItemSelected( item );
			}


			return true;
		}

		return super.onContextItemSelected( item );
	}

	/**
	 * Sets up the controls and the list, restores saved state, reads any autoplay request and then
	 * gets a playlist in one of three ways: wait for a manager already working, ask the manager to
	 * load, or build from resources at once. The views must be wired before refreshTrackList runs
	 * on the direct-build path.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		boolean gettingTrackInfo;

		// The local broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio492402_activity_title );

		// The controls live in a ViewStub; inflating it puts the music_controls layout into the
		// view tree.
		ViewStub controls = (ViewStub) findViewById( R.id.music_controls );
		if ( controls != null )
		{
			// NO_ID as the inflated id keeps the layout root's own id, so later lookups of
			// R.id.music_controls still find the inflated view.
			controls.setLayoutResource( R.layout.music_controls );
			controls.setInflatedId( View.NO_ID );
			// If nothing was inflated, the stub is hidden so it takes no space.
			if ( null == controls.inflate() )
			{
				controls.setVisibility( View.GONE );
			}
		}

		// The button fields are null on a fresh instance; the checks let a later lookup reuse a
		// view that has already been found.
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton btn = (ImageButton) findViewById( R.id.prev );
		if ( btn != null )
		{
			btn.setOnClickListener( this );
		}

		btn = (ImageButton) findViewById( R.id.next );
		if ( btn != null )
		{
			btn.setOnClickListener( this );
		}

		// Set up the shuffle and repeat buttons:
		btn = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( btn != null )
		{
			btn.setOnClickListener( this );
		}

		btn = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( btn != null )
		{
			btn.setOnClickListener( this );
		}

		// The layout must provide R.id.recycler, since the next line uses it without a null check.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize( true );
		// A vertical linear layout manager, kept in a field so scroll positions can be saved and
		// restored.
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Set an appTitleRes, if we don't already have one:
		if ( appTitleRes == -1 )
		{
			// Resolved once per instance; -1 marks it as not yet resolved.
			appTitleRes = AppUtils.getAppLabelRes( this );
		}

		// Restore the saved state:
		if ( savedInstanceState != null )
		{
			// A fetch still counts as in progress when either the dialog was showing or an item
			// awaiting metadata was saved; this decides the playlist age limit below.
			gettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = gettingTrackInfo;
			// Keys here must match those written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrackInfoItem != null )
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			// Restoring the title also sets statusText through setTrackTitle.
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			// Restored so onCreateOptionsMenu can start the refresh animation as soon as the menu
			// item exists.
			refreshInProgress = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			gettingTrackInfo = false;
		}

		// See if there's an automatic play request:
		Intent intent = getIntent();
		if ( intent != null )
		{
			// -1 means no autoplay request; a value of 0 or more is played by onServiceConnected
			// or refreshTrackList, whichever runs first once both playlist and service exist.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

			intent.getBooleanExtra( "fromNotification", false );
		}

		// Autoplay of track 0 is off at creation.
		autoPlayPending = false;

		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will supply the playlist.
		if ( Audio492402_PlaylistManager.isLoading( this ) )
		{
			// The playlist manager is currently working on the playlist:
			if ( savedInstanceState == null )
			{
				// On a fresh start this is computed here; after recreation the saved values are
				// kept instead.
				needRefreshAction = playlistExpandable = Playlist.isExpandable( 	this,
												R.array.Audio492402_track_types,
												R.array.Audio492402_track_files );
			}
			// An expansion in progress is shown with the refresh animation.
			if ( Audio492402_PlaylistManager.isExpanding( this ) )
			{
				showRefreshAction();
			}
		}
		else
		{
			// Expandable resources go through the playlist manager; otherwise the playlist is
			// built directly from the four resource arrays.
			playlistExpandable =	Playlist.isExpandable( 	this,
											R.array.Audio492402_track_types,
											R.array.Audio492402_track_files );


			// A fresh start accepts a saved playlist up to one day old, while a restore with the
			// info dialog involved passes 0.
			if ( playlistExpandable )
			{
				// We need to fill in the playlist:
				needRefreshAction = true;

				// Load the saved playlist, accepting any age while track info is shown:
				loadPlaylist(	( !showingTrackInfo && !gettingTrackInfo )
					? PLAYLIST_MAX_AGE_MILLISECS
					: 0L );
			}
			else
			{
				// The builder name and the activity class identify the playlist; the modes come
				// from the effective settings so the new playlist matches the stored preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.name = "Audio492402/playlist_2";
				builder = builder.fromResources(
								this,
								R.array.Audio492402_track_files,
								R.array.Audio492402_track_titles,
								R.array.Audio492402_track_descriptions,
								R.array.Audio492402_track_types
				);
				builder.buildMode = Playlist.BuildMode.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.activityClassName = this.getClass().getName();

				// refreshTrackList attaches the adapter and handles autoplay if the service is
				// already connected.
				playlist = builder.build();

				refreshTrackList();
			}
		}

		// Volume keys control the music stream while this activity has focus.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// Get the current orientation:
		Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) )
				.getDefaultDisplay();
		if ( display != null )
		{
			// The rotation is recorded when the activity is created.
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the accent from the toolbar theme until
		// onToolbarSwatchReady supplies a colour.
		applyThemeColors( -1 );
	}

	/**
	 * Managed dialogs: the info dialog is created once and refilled in onPrepareDialog; the
	 * progress dialog's cancel aborts the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{

		Dialog dialog;
		switch ( id )
		{
			case DLG_TRACK_INFO:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from( this ).inflate(	R.layout.audio_track_info,
															null );

				// Both the OK button and a cancel clear showingTrackInfo, so a later save or
				// restore does not reopen the dialog.
				dialog	= new AlertDialog.Builder( this )
							.setTitle( R.string.track_info_dialog_title )
							.setView( trackInfoView )
							.setPositiveButton(	android.R.string.ok, 	new DialogInterface.OnClickListener()
								{

									@Override
									public final void onClick( DialogInterface di, int which )
									{
										// Remember that the dialog is closed:
										showingTrackInfo = false;
									}
								} )
							.setOnCancelListener( 	new DialogInterface.OnCancelListener()
								{

									@Override
									public final void onCancel( DialogInterface di )
									{
										// Remember that the dialog is closed:
										showingTrackInfo = false;
									}
								} ).create();
				break;

			case DLG_GETTING_TRACK_INFO:
				// An indeterminate spinner, since the fetch reports no progress.
				ProgressDialog progressDialog =	new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling stops the task with interruption and removes the dialog so it is
				// created afresh next time; without a task the cancel does nothing more.
				progressDialog.setOnCancelListener( 	new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel( DialogInterface dialog )
							{
								// The user canceled the operation. Interrupt the task (if any):
								if ( trackInfoTask != null )
								{
									trackInfoTask.cancel( true );
									trackInfoTask = null;
									pendingTrackInfoItem = null;

									removeDialog( DLG_GETTING_TRACK_INFO );
								}
							}
						} );
				break;

			// Other ids are created by the base class.
			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	/**
	 * Share is promoted to an always-visible action when shareVisible is set and removed
	 * otherwise; refresh stays only when needRefreshAction is set, and its item is kept so
	 * showRefreshAction can animate it.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate( R.menu.audio_list_options_menu, menu );
		if ( shareVisible )
		{
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				item.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// Any refresh animation requested before the menu existed is started now that the item can
		// be found.
		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( refreshInProgress )
			{
				// Show the refresh item as a progress indicator:
				this.showRefreshAction();
			}
		}
		else
		{
			// Clearing the reference stops show/hide from touching an item that has been removed.
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load the ad:
		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}


	/**
	 * Cancels any running fetch and drops references so that late callbacks do not reach a
	 * destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		// The service reference is dropped here rather than in onServiceDisconnected.
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Only some branches set handled; the shuffle items leave it false, so their return value
	 * comes from super.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		Playlist.ShuffleMode shuffle;
		boolean handled = false;

		switch ( item.getItemId() )
		{
			// The scroll position is saved first so the list can return to it once the expanded
			// playlist is shown.
			case R.id.refresh:
				// Save our scroll position:
				saveScrollPosition();

				// Re-expand the playlist:
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// This item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			// Menu mode changes pass no toast text, so no popup appears.
			case R.id.shuffle_mode_on:
				// Set the shuffle mode:
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode( shuffle, null );
				break;

			case R.id.shuffle_mode_off:
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode( shuffle, null );
				break;

			// Repeat changes from the menu require a playlist and are ignored without one.
			case R.id.repeat_mode_single:
				// Set the repeat mode:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				// Set the repeat mode:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				// Set the repeat mode:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;

			case R.id.stop:
				// Stop playing the audio:
				if ( audioService != null )
				{
					Intent intent = new Intent( 	audioService.getStopAction(), null, this,
												audioService.getClass() );
					startService( intent );

				}
				handled = true;
				break;

			// Share prefers the service's now-playing text when it is prepared, and otherwise
			// falls back to the selected item of our playlist; example: service text X for a URL
			// item becomes the listening_to wording of X followed by a space and the item's uri.
			case R.id.share:
				{
					String text = "";
					if ( audioService != null && audioService.isPrepared() )
					{
						AudioItem item2;
						// Share the track that's playing:
						String nowPlaying = audioService.getNowPlayingText();
						// The no_track placeholder counts as empty so that it is never shared as a
						// title.
						if ( nowPlaying == null || nowPlaying.length() == 0
							|| nowPlaying.equals( getString( R.string.no_track ) ) )
						{
							nowPlaying = "";
						}
						else
						{
							nowPlaying = getString( R.string.listening_to, nowPlaying );
						}

						// As in buildNowPlayingText, only URL items get their uri appended.
						item2 = audioService.getCurrentItem();
						if ( item2 != null )
						{
							if ( item2.isUrl() )
							{
								if ( nowPlaying.length() > 0 )
								{
									nowPlaying += " ";
								}

								nowPlaying += item2.uri;
							}
						}
						text = nowPlaying;
					}
					else
					{
						AudioItem item2;
						// Share the currently selected item:
						if ( playlist != null && playlist.getCurrentIndex() != -1 )
						{
							item2 = playlist.getCurrentItem();
							text = buildNowPlayingText( item2 );
						}
					}
					// Every path ends in some text, so the app-name fallback is used when nothing
					// else was found.
					if ( text.length() == 0 )
					{
						text = getString( R.string.listening_to, AppUtils.getAppName( this, appTitleRes ) );
					}

					// Send an intent to share the track:
					Intent intent = new Intent( Intent.ACTION_SEND );
					intent.setType( "text/plain" );
					intent.putExtra( Intent.EXTRA_TEXT, text );
					startActivity( intent );
					handled = true;
					break;
				}

			default:
				break;
		}

		return handled || super.onOptionsItemSelected( item );
	}

	/**
	 * The scroll position is saved on pause so that refreshTrackList can restore it later.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();

		// Cleared here because retaining happens between pause and destroy, and
		// onRetainCustomNonConfigurationInstance sets it again.
		retainingInstance = false;
	}

	/**
	 * The info dialog is filled from the stored trackInfo fields; the progress dialog starts the
	 * fetch for pendingTrackInfoItem, so each time it is shown, including after recreation, a new
	 * task may be started.
	 */
	@Override
	protected void onPrepareDialog( 	int id, Dialog dialog )
	{
		TextView view;
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			case DLG_TRACK_INFO:
				// Nothing is filled unless showTrackInfo has marked the dialog as showing.
				if ( showingTrackInfo )
				{
					if ( trackInfoView != null )
					{
						// Set the track's title:
						view = (TextView) trackInfoView.findViewById( R.id.title_text );
						if ( view != null )
						{
							// An empty title shows the track_has_no_title text instead.
							view.setText(	( trackInfoTitle != null && trackInfoTitle.length() > 0 )
								? trackInfoTitle
								: getString( R.string.track_has_no_title ) );
						}

						// Set the track's artist:
						View headerView = trackInfoView.findViewById( R.id.artist_heading );
						// Each section's heading, divider line and text are shown or hidden
						// together, depending only on whether its text is non-empty.
						View lineView = trackInfoView.findViewById( R.id.artist_line );
						view = (TextView) trackInfoView.findViewById( R.id.artist_text );

						if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
						{
							if ( headerView != null )
							{
								headerView.setVisibility( View.VISIBLE );
							}
							if ( lineView != null )
							{
								lineView.setVisibility( View.VISIBLE );
							}
							if ( view != null )
							{
								view.setText( trackInfoArtist );
								view.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( headerView != null )
							{
								headerView.setVisibility( View.GONE );
							}
							if ( lineView != null )
							{
								lineView.setVisibility( View.GONE );
							}
							if ( view != null )
							{
								view.setVisibility( View.GONE );
							}
						}

						// Set the track's album:
						headerView = trackInfoView.findViewById( R.id.album_heading );
						lineView = trackInfoView.findViewById( R.id.album_line );
						view = (TextView) trackInfoView.findViewById( R.id.album_text );

						if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
						{
							if ( headerView != null )
							{
								headerView.setVisibility( View.VISIBLE );
							}
							if ( lineView != null )
							{
								lineView.setVisibility( View.VISIBLE );
							}
							if ( view != null )
							{
								view.setText( trackInfoAlbum );
								view.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( headerView != null )
							{
								headerView.setVisibility( View.GONE );
							}
							if ( lineView != null )
							{
								lineView.setVisibility( View.GONE );
							}
							if ( view != null )
							{
								view.setVisibility( View.GONE );
							}
						}

						// Set the track's year:
						headerView = trackInfoView.findViewById( R.id.year_heading );
						lineView = trackInfoView.findViewById( R.id.year_line );
						view = (TextView) trackInfoView.findViewById( R.id.year_text );

						if ( trackInfoYear != null && trackInfoYear.length() > 0 )
						{
							if ( headerView != null )
							{
								headerView.setVisibility( View.VISIBLE );
							}
							if ( lineView != null )
							{
								lineView.setVisibility( View.VISIBLE );
							}
							if ( view != null )
							{
								view.setText( trackInfoYear );
								view.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( headerView != null )
							{
								headerView.setVisibility( View.GONE );
							}
							if ( lineView != null )
							{
								lineView.setVisibility( View.GONE );
							}
							if ( view != null )
							{
								view.setVisibility( View.GONE );
							}
						}

						// Set the shoutcast metadata, if any:
						headerView = trackInfoView.findViewById( R.id.shoutcast_heading );
						lineView = trackInfoView.findViewById( R.id.shoutcast_line );
						view = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

						if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
						{
							if ( headerView != null )
							{
								headerView.setVisibility( View.VISIBLE );
							}
							if ( lineView != null )
							{
								lineView.setVisibility( View.VISIBLE );
							}
							if ( view != null )
							{
								view.setText( trackInfoShoutcast );
								view.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( headerView != null )
							{
								headerView.setVisibility( View.GONE );
							}
							if ( lineView != null )
							{
								lineView.setVisibility( View.GONE );
							}
							if ( view != null )
							{
								view.setVisibility( View.GONE );
							}
						}

						// Set the track's description:
						headerView = trackInfoView.findViewById( R.id.description_heading );
						lineView = trackInfoView.findViewById( R.id.description_line );
						view = (TextView) trackInfoView.findViewById( R.id.description_text );

						// The description is the only section that can scroll, so the saved scroll
						// offset is applied only here.
						if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
						{
							if ( headerView != null )
							{
								headerView.setVisibility( View.VISIBLE );
							}
							if ( lineView != null )
							{
								lineView.setVisibility( View.VISIBLE );
							}
							if ( view != null )
							{
								view.setText( trackInfoDescription );
								view.setVisibility( View.VISIBLE );

								// Restore any scroll position that was saved on rotation:
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
								if ( scrollView != null )
								{
									// Scrolling is posted because the new text has not been laid
									// out yet; an immediate scrollTo would be limited by the old
									// content height.
									scrollView.post(	new Runnable()
										{
											@Override
											public final void run()
											{
												scrollView.scrollTo( 0, trackInfoScrollY );
											}
										} );
								}
							}
						}
						else
						{
							if ( headerView != null )
							{
								headerView.setVisibility( View.GONE );
							}
							if ( lineView != null )
							{
								lineView.setVisibility( View.GONE );
							}
							if ( view != null )
							{
								view.setVisibility( View.GONE );
							}
						}
					}
				}
				break;

			// The fetch goes one of three ways: a live stream uses StreamInfoTask2, an asset file
			// uses AssetInfoTask on an opened file descriptor, and any other item uses
			// StreamInfoTask with its uri. Every task's callback ends in showTrackInfo.
			case DLG_GETTING_TRACK_INFO:
				AudioItem item = this.pendingTrackInfoItem;
				if ( item != null )
				{
					final AudioItem trackInfoItem = item;

					if ( item.type.isLiveStream() )
					{
						// A stream whose uri equals lastBadHtml, or has no uri at all, skips the
						// fetch and shows empty metadata at once.
						if ( isNewBadHtml( item.uri ) )
						{
							pendingTrackInfoItem = item;

							// Get the shoutcast metadata:
							StreamInfoTask2 streamTask =	new StreamInfoTask2(
											new Audio492402$16( 	Audio492402.this,
																				item ) );
							// The task is kept so that the dialog's cancel listener and onDestroy
							// can cancel it.
							trackInfoTask = streamTask;
							streamTask.execute( item.uri );
						}
						else
						{
							showTrackInfo( trackInfoItem, ShoutcastInfo.empty() );
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						// One callback object serves both the asset and the remote task.
						Audio492402$17 callback = new Audio492402$17( 	Audio492402.this,
																				item );

						if ( item.isAsset() )
						{
							AssetInfoTask task =	new AssetInfoTask( callback );
							trackInfoTask = task;

							try
							{
								AssetFileDescriptor assetDescriptor;
								// This is an asset file. Open it from the playlist's asset folder:
								String fileTitle = item.uri;
								// Asset paths are relative to the playlist's folder; example:
								// folder sounds and uri a.mp3 open sounds/a.mp3, while a null or
								// empty folder opens a.mp3.
								String assetFolder = playlist != null ? playlist.folder : null;
								String fileUrl = 	( assetFolder != null && !"".equals( assetFolder ) )
								? ( assetFolder + "/" + fileTitle )
								: fileTitle;
								assetDescriptor = getAssets().openFd( fileUrl );

								task.execute( assetDescriptor );
							}
							catch ( IOException e )
							{
								// A missing asset clears the fetch state and posts a fallback
								// runnable on the UI thread in place of the task's result.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if ( handler != null )
								{
									// Back to the GUI thread for displaying the results:
									handler.post(	new Audio492402$18( Audio492402.this,
																									trackInfoItem ) );
								}

								// Returning skips the remaining cases, since no task is running.
								return;
							}
						}
						else
						{
							// Read the metadata of the remote file:
							StreamInfoTask task =	new StreamInfoTask( callback );
							// Remote files are read by uri in the background.
							trackInfoTask = task;
							task.execute( item.uri );
						}
					}
				}
				else
				{
					// With no item to fetch, a fallback runnable is posted so the progress dialog
					// does not stay up with nothing running.
					if ( handler != null )
					{
						// Back to the GUI thread for displaying the results:
						handler.post(	new Audio492402$19( Audio492402.this ) );
					}
				}
				break;

			default:
		}
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem item;
		Playlist.RepeatMode repeat;
		Playlist.ShuffleMode shuffle;
		int menuItemId;

		// Get the shuffle mode:
		item = menu.findItem( R.id.shuffle_mode );
		if ( item != null )
		{
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				shuffle = getEffectiveShuffleMode();

				MenuItem subItem = subMenu.findItem(
						 shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
								 R.id.shuffle_mode_on
				);
				if ( subItem != null )
				{
					subItem.setChecked( true );
				}
			}
		}

		// Get the repeat mode:
		item = menu.findItem( R.id.repeat_mode );
		if ( item != null )
		{
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				repeat = getEffectiveRepeatMode();
				
				// The off entry is the default, so any mode not listed below checks repeat-off.
				menuItemId = R.id.repeat_mode_off;
				switch ( repeat )
				{
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
						
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					default:
						break;
				}

				MenuItem subItem = subMenu.findItem( menuItemId );
				if ( subItem != null )
				{
					subItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Third step of the ringtone chain: a granted storage permission sets the sound for the track
	 * stored in pendingRingtoneType; the request code chooses the type.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults
	)
	{
		switch ( requestCode )
		{
			case PERMISSION_REQUEST_WRITE_RINGTONE:
				// grantResults is empty when the request was interrupted, so the length is checked
				// before reading the first entry.
				if ( grantResults.length > 0
					&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// We're good. Set the current ringtone:
					setRingtoneOrSound(	this.pendingRingtoneType,	RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case PERMISSION_REQUEST_WRITE_NOTIFICATION:
				if ( grantResults.length > 0
					&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// We're good. Set the current notification sound:
					setRingtoneOrSound(	this.pendingRingtoneType,	RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case PERMISSION_REQUEST_WRITE_ALARM:
				if ( grantResults.length > 0
					&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// We're good. Set the current alarm sound:
					setRingtoneOrSound( 	this.pendingRingtoneType,	RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				// Chain up:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// Pending values are cleared for every request code, whether granted, denied or passed to
		// super.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * When returning to a stopped activity with an expandable playlist, the work continues from
	 * the manager's last recorded status: an expanded playlist is expanded again and a saved one
	 * is reloaded with the one-day limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		PlaylistStatus managerStatus;
		super.onRestart();

		if ( playlistExpandable )
		{
			AdManager.clearAds();

			// Continue from the playlist manager's last state:
			managerStatus = Audio492402_PlaylistManager.readStatus( this );
			// The status is read from the manager instead of local state, because its work may
			// have finished while the activity was stopped.
			if ( managerStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( managerStatus == PlaylistStatus.SAVED )
			{
				loadPlaylist( PLAYLIST_MAX_AGE_MILLISECS );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Sets the retainingInstance flag before the instance is retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		final Object custom;

		retainingInstance = true;

		custom = super.onRetainCustomNonConfigurationInstance();

		return custom;
	}

	/**
	 * Writes the keys that onCreate reads back; the scroll offset is written only while the info
	 * dialog is showing, so otherwise the restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// A fetch in progress is saved as its item so the restored activity can start it again.
		if ( pendingTrackInfoItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
		}

		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The live scroll position is read from the view at save time rather than from the field.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View view = trackInfoView.findViewById( R.id.scrollview );
			if ( view != null )
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		// Saved so a refresh animation requested before rotation is shown again afterwards.
		outState.putBoolean( "StartProgressWhenActionReady", refreshInProgress );

		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		
		outState.putString( "StatusText", statusText );
	}

	/**
	 * Binds both services and registers the three receivers, then refreshes the UI; the service
	 * connection usually arrives later and refreshes the UI again with the real playback state.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The player type can change in settings while the activity is stopped, so it is read on
		// each start.
		streamSource = PodcastPreferences.getPlayerType( this );

		// Bind the service:
		if ( !serviceBound && !bindPending )
		{
			// bindPending is set before binding so that another onStart, or playTrackAt, does not
			// bind a second time before the connection arrives.
			bindPending = true;
			Intent serviceIntent	= new Intent( 	"com.IxleRex.audio.action.START", null, this,
													AudioService.class );
			serviceIntent.putExtra( "com.IxleRex.extra.PLAYER_TYPE", 0 );
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type go along with the bind intent.
			bindService( serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE );
			// The cache binding shares the audio binding's flags, so onStop always unbinds both
			// together.
			bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// Get broadcasts from the AudioService - to update the UI, etc:
		if ( stateReceiver == null )
		{
			IntentFilter filter;
			// The receiver ignores these broadcasts unless the service plays our playlist.
			filter = new IntentFilter( "com.IxleRex.broadcast.STATE_CHANGED" );
			filter.addAction( "com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.IxleRex.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.IxleRex.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.IxleRex.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			// Receivers are created and registered only when the field is null, so repeated starts
			// do not register twice.
			stateReceiver = new AudioServiceReceiver();
			if ( stateReceiver != null )
			{
				broadcastManager.registerReceiver(	stateReceiver, filter );
			}
		}

		// Receive broadcasts from SetRingtoneService:
		if ( ringtoneReceiver == null )
		{
			IntentFilter filter;
			// Intents for ringtone update:
			filter = new IntentFilter( "com.IxleRex.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.IxleRex.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver( 	ringtoneReceiver, filter );
			}
		}

		// The playlist manager's results reach the activity only through this receiver, so a load
		// or expand that finishes while the activity is stopped is not delivered here.
		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter;
			// Intents sent via broadcast for the playlist manager:
			filter = new IntentFilter( "com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.IxleRex.Audio492402.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				broadcastManager.registerReceiver( 	playlistManagerReceiver, filter );
			}
		}

		// Initialize the UI to reflect what's going on in the service:
		refreshPlaybackUi();
	}

	/**
	 * Saves the playlist, cancels cache reconciliation, unbinds both services, unregisters every
	 * receiver and drops view references so that onStart begins again from a clean state.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the current playlist unless the playlist manager is already saving it:
		if ( playlistExpandable )
		{
			// No save is started while the manager is already saving.
			if ( !Audio492402_PlaylistManager.isSaving( this ) )
			{
				savePlaylist();
			}
		}

		// cancel(true) may interrupt the background thread, and the loop also stops at its next
		// isCancelled check.
		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}

		// Unbinding happens whenever a binding was made, connected or not.
		if ( serviceBound || bindPending )
		{
			// Unbind from the audio playback service:
			unbindService( serviceConnection );
			// Both services are unbound because onStart binds them as a pair.
			unbindService( cacheServiceConnection );
			serviceBound = false;
			bindPending = false;
		}

		// Receivers are unregistered and nulled so onStart registers fresh ones.
		if ( stateReceiver != null )
		{
			// Unregister the receiver for changes to playback state:
			broadcastManager.unregisterReceiver( stateReceiver );
			stateReceiver = null;
		}
		if ( ringtoneReceiver != null )
		{
			// Unregister the receiver for changes to ringtone state:
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			// Unregister the receiver for changes to playlist manager state:
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Views are looked up again later, since the helpers re-find views whose fields are null.
		trackTitleView = null;

		this.seekBar = null;

		// Stops the refresh animation; a running manager job is not cancelled.
		this.hideRefreshAction();
	}

	/**
	 * -1 means no swatch colour; otherwise the music controls get the toolbar's colour, and the
	 * title text colour becomes the accent for the icons.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int titleTextColor )
	{
		if ( swatchColor != -1 )
		{
			toolbarSwatchColor = swatchColor;

			// Give the music controls the toolbar's color:
			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if ( controls != null )
			{
				controls.setBackgroundColor( toolbarSwatchColor );
			}
		}

		// Set the UI colors:
		applyThemeColors( titleTextColor );
	}

	/**
	 * Deliberately empty override.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		// Nothing to do here.
	}

	/**
	 * R.layout.audio_main must contain the views that onCreate and the helpers look up.
	 */
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Evaluates to audio_event; callers discard the result.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is updated even when the view cannot be found, so the title can still be saved
	 * and compared later.
	 */
	private void setTrackTitle( String text )
	{
		statusText = text;
		
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}

		if ( trackTitleView != null )
		{
			trackTitleView.setText( text );
		}
	}

	/**
	 * Receives nothing here, since no filter registers it in this activity.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Nothing to do here.
		}
	}

	/**
	 * Mirrors the service's broadcasts in the UI, but only while the service plays our playlist,
	 * so broadcasts about another playlist leave this screen alone. Every STATE_CHANGED ends by
	 * redrawing the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action;
			boolean forCurrentPlaylist;

			action = intent.getAction();

			// See if we're using the same playlist as the audio service:
			forCurrentPlaylist = isPlayingCurrentPlaylist();

			// Broadcasts about a different playlist are dropped before any extras are read.
			if ( !forCurrentPlaylist )
			{
				return;
			}

			if ( "com.IxleRex.broadcast.STATE_CHANGED".equals( action ) )
			{
				String message;
				AudioService.PlaybackState state;

				// Audio playback state changed. Just update the current activity UI:
				message = intent.getStringExtra( "com.IxleRex.extra.STATE" );
				intent.getIntExtra(	"com.IxleRex.extra.PLAYER_TYPE", 0 );

				// STATE must name a PlaybackState constant; Enum.valueOf throws for a null or
				// unknown name.
				state = AudioService.PlaybackState.valueOf( message );
				switch ( state )
				{
					// Playing shows the pause button, refreshes times and title, and stops any
					// blinking.
					case Playing:
						// Update the track display and play button visibility:
						refreshPlaybackUi();

						updatePlayPauseVisibility( true );

						stopBlinkingCurrentTime();
						break;

					// Paused shows the play button and blinks the elapsed time until playback
					// resumes or stops.
					case Paused:
						// Update the play button visibility:
						updatePlayPauseVisibility( false );

						// Blink the current time text while paused:
						if ( timeBlinker != null )
						{
							timeBlinker.start();
						}

						break;

					// Stopped zeroes the seek bar and time, shows play and stops blinking; the
					// seek bar is looked up again because onStop may have cleared it.
					case Stopped:
						if ( seekBar == null )
						{
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}

						if ( seekBar != null )
						{
							// Set the seekbar to 0:
							Audio492402.this.seekBar.setProgress( 0 );
						}

						setCurrentTimeText( "0:00" );

						// Update the play button visibility:
						updatePlayPauseVisibility( false );

						stopBlinkingCurrentTime();

						// The title is blanked unless it already shows the no_track text.
						if ( statusText != null
							&& !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}
						break;

					// Preparing shows the coming track's text and the pause button, and resets
					// progress to 0:00 before playback starts.
					case Preparing:
						if ( audioService != null )
						{
							String nowPlayingText = audioService.getNowPlayingText();

							setTrackTitle( nowPlayingText );
						}

						// Update the play button visibility:
						updatePlayPauseVisibility( true );

						stopBlinkingCurrentTime();

						// Clear the seek bar progress and the elapsed time field:
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;

					default:
						break;
				}


				// Refresh the track list:
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows may show playback state, so every state change redraws the list.
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.IxleRex.broadcast.POSITION_CHANGED".equals( action ) )
			{
				int position;
				if ( seekBar != null )
				{
					// The seek position defaults to 0 when the extra is missing.
					position = intent.getIntExtra(	"com.IxleRex.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );

					setCurrentTimeText( TimeFormatter.format( position ) );
				}
			}
			else if ( "com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText;

				nowPlayingText = intent.getStringExtra( "com.IxleRex.extra.NOW_PLAYING_TEXT" );

				// Empty text becomes no_track; when the service is stopped and the title shows
				// something else, the title is blanked instead. Example: stopped service, title
				// Song, new text Song 2 gives an empty title.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = Audio492402.this.getString( R.string.no_track );
				}
				else if ( audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped )
				{
					if ( statusText != null
						&& !statusText.equals( Audio492402.this.getString( R.string.no_track ) ) )
					{
						// Blank the title:
						nowPlayingText = "";
					}
				}

				setTrackTitle( nowPlayingText );
			}
			else if ( "com.IxleRex.broadcast.TRACK_CHANGED".equals( action ) )
			{
				// Nothing to do here.
			}
			else if ( "com.IxleRex.broadcast.ERROR".equals( action ) )
			{
				// Display the error message:
				String errorText;

				// A missing message leaves the title unchanged.
				errorText = intent.getStringExtra( "com.IxleRex.extra.ERROR_MESSAGE" );
				if ( errorText != null )
				{
					setTrackTitle( errorText );
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces ours and is
	 * synced with the service, a missing saved playlist triggers expansion, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action;

			action = intent.getAction();

			if ( "com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// See if the service is using our playlist (or none):
				boolean serviceOnPlaylist = audioService != null
					&& ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

				// The modes are read before the playlist is replaced, so the new playlist keeps
				// the old one's modes when none are stored in preferences; serviceOnPlaylist is
				// likewise tested against the old playlist.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist newPlaylist = Audio492402_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					// The manager's static current playlist becomes ours; a null result leaves
					// everything unchanged.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing before the list refresh sets the current index to the service's
					// track, so the highlight is correct on the first draw.
					syncWithServicePlaylist( playlist );

					refreshTrackList();

					updateShuffleIcon( getEffectiveShuffleMode() );
					updateRepeatIcon( getEffectiveRepeatMode() );

					// The loaded playlist is saved again through the manager, which shares the
					// same static current playlist.
					savePlaylist();

					// The service moves to the new instance only if it had no playlist or the old
					// one, so playback of another playlist is left alone.
					if ( serviceOnPlaylist )
					{
						// Switch to the new playlist:
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					// Update the track display and play button visibility:
					refreshPlaybackUi();

					// Blink the current time if we're paused:
					if ( audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused )
					{
						if ( timeBlinker != null )
						{
							timeBlinker.start();
						}
					}
				}
			}
			else if ( "com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// We don't yet have a playlist - need to expand it.
				expandPlaylist();
			}
			else if ( "com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// See if the service is using our playlist (or none):
				boolean serviceOnPlaylist = audioService != null
					&& ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

				// The expanded path matches the loaded path except that it neither saves nor
				// starts blinking, and it always stops the refresh animation.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist newPlaylist = Audio492402_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist( playlist );

					refreshTrackList();

					updateShuffleIcon( getEffectiveShuffleMode() );
					updateRepeatIcon( getEffectiveRepeatMode() );

					if ( serviceOnPlaylist )
					{
						// Switch to the new playlist:
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				// Stopped even when no playlist was returned, so the animation cannot spin
				// forever.
				hideRefreshAction();
			}
			else if ( "com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
				// Nothing to do when we save the playlist.
			}
			else if ( "com.IxleRex.Audio492402.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				PlaylistStatus status;
				// We got an error response:
				String statusString = intent.getStringExtra( "com.IxleRex.PlaylistManager.extra.STATUS" );
				// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an effect
				// here.
				if ( statusString != null )
				{
					status = PlaylistStatus.valueOf( statusString );
					switch ( status )
					{
						case ERROR_EXPANDING:
							hideRefreshAction();

							break;

						default:
							// Nothing to do.
							break;
					}
				}
			}
		}
	}

	/**
	 * Both ringtone results are received but have no effect here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.IxleRex.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				// Nothing to do here.
			}
			else if ( "com.IxleRex.SetRingtoneService.ERROR".equals( action ) )
			{
				// Nothing to do here.
			}
		}
	}

	/**
	 * Reconciles the cache index with the playlist in the background: for each track with a cache
	 * entry it fixes the downloaded flag against the file on disk, queues automatic downloads,
	 * marks stale playing or streaming entries as stopped, and mirrors the service's state onto
	 * the current track. It returns whether anything changed, and onPostExecute redraws the list
	 * only in that case. Example: if track 1 is playing from a file and track 2 still says
	 * STREAMING, track 1 becomes PLAYING, track 2 becomes STOPPED and the result is true.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/*
		 * Performs any needed synchronization between the cache index and current playlist
		 */

		Audio492402 activity;


		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean doCleanUp = false;
			// The activity field must be set before execute; fields of the activity are read from
			// the background thread.
			Playlist playlist = this.activity.playlist;
			if ( playlist != null && activity.audioCacheService != null )
			{
				// The cache settings are read once per run, so a change takes effect on the next
				// run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				// Without the audio service only the downloaded flags are reconciled, in the
				// second branch below.
				if ( activity.audioService != null )
				{
					boolean isPlaylistActive = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					// When our playlist is not the service's, the empty item stands in for the
					// current item; isCurrentItem is only acted on together with isPlaylistActive.
					AudioItem currentPlaybackItem = isPlaylistActive
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					// Update the cache and playlist to reflect each other:
					int count = activity.playlist.size();
					// Checking isCancelled on each pass lets cancel(true) from onStop end the loop
					// early.
					for ( int i = 0; i < count && !this.isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String url = item.uri;
							// Items are matched by track identity rather than by index, so a
							// shuffled order does not matter.
							boolean isCurrentItem = item.isSameTrack( currentPlaybackItem );

							if ( activity.audioCacheService.hasItem( url ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );

								// A downloaded flag is kept only while caching is on and the file
								// still exists; otherwise it is cleared.
								if ( cacheItem.downloaded )
								{
									// Clear the bookmark if caching is off or the file is gone:
									if ( !( cacheEnabled && activity.cacheFileExists( cacheItem.fileName ) ) )
									{
										activity.audioCacheService.setItemFlag(	url,	false );
										doCleanUp = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// An entry in the DOWNLOADED state without the flag gets the
									// flag when its file exists, or falls back to NONE when it
									// does not.
									if ( cacheEnabled && activity.cacheFileExists( cacheItem.fileName ) )
									{
										activity.audioCacheService.setItemFlag(	url,	true );
									}
									else
									{
										activity.audioCacheService.setItemState(	url,	CacheItem.CacheState.NONE );
									}
									doCleanUp = true;
								}

								// Check the state of the item:
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items are downloaded only when automatic download is on
								// and they are downloadable and not live.
								if ( autoCache && itemState == CacheItem.CacheState.QUEUED )
								{
									if ( item.isDownloadable() && !item.type.isLiveStream() )
									{
										activity.audioCacheService.downloadFile( item.uri );
									}
								}
								else if (	( itemState == CacheItem.CacheState.PLAYING
									|| itemState == CacheItem.CacheState.STREAMING )
									&& ( !isPlaylistActive || !isCurrentItem ) )
								{
									// A playing or streaming mark on any track other than the
									// service's current track is stale and becomes STOPPED.
									activity.audioCacheService.setItemState(	url,	CacheItem.CacheState.STOPPED );
									doCleanUp = true;
								}
							}

							// Mirror the playback state on the current track:
							if ( isPlaylistActive && isCurrentItem )
							{
								// Streaming playback is marked STREAMING and playback from a file
								// is marked PLAYING; a paused service marks PAUSED, while a
								// stopped one leaves the entry as it is.
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.audioCacheService.setItemState(	url,	CacheItem.CacheState.STREAMING );
									}
									else
									{
										activity.audioCacheService.setItemState(	url,	CacheItem.CacheState.PLAYING );
									}
									doCleanUp = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setItemState(	url,	CacheItem.CacheState.PAUSED );
									doCleanUp = true;
								}
							}
						}
					}
				}
				else
				{
					// The same flag reconciliation as above, without any playback-state updates.
					int count = activity.playlist.size();
					for ( int i = 0; i < count && !this.isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String url = item.uri;

							if ( activity.audioCacheService.hasItem( url ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );

								if ( cacheItem.downloaded )
								{
									// Clear the bookmark if caching is off or the file is gone:
									if ( !( cacheEnabled && activity.cacheFileExists( cacheItem.fileName ) ) )
									{
										activity.audioCacheService.setItemFlag(	url,	false );
										doCleanUp = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if ( cacheEnabled && activity.cacheFileExists( cacheItem.fileName ) )
									{
										activity.audioCacheService.setItemFlag(	url,	true );
									}
									else
									{
										activity.audioCacheService.setItemState(	url,	CacheItem.CacheState.NONE );
									}
									doCleanUp = true;
								}
							}
						}
					}
				}
			}

			// The Boolean is boxed to fit the raw AsyncTask's Object result.
			return doCleanUp;
		}

		@Override
		protected final void onCancelled()
		{
			// Nothing to do

		}

		/**
		 * Runs on the UI thread; a cancelled task never redraws.
		 */
		@Override
		protected final void onPostExecute( Object useCacheValue )
		{
			boolean completed;
			completed = !isCancelled();
			if ( completed )
			{
				// The Object is cast back to the boolean returned by doInBackground.
				if ( (boolean) useCacheValue )
				{
					if ( activity.recyclerView != null )
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Checks whether a cached file with the given name exists.
	 */
	private boolean cacheFileExists( String fileName )
	{
		// False without the cache service or with a null or empty name; otherwise the service maps
		// the name to a path and the file is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File( audioCacheService.getFilePath( fileName ) ).exists();
	}

	/**
	 * Takes over the service's position and state into a newly loaded playlist, then hands the playlist to
	 * the service.
	 */
	private void syncWithServicePlaylist( Playlist newPlaylist )
	{
		// If the service has a different playlist that is not the same as the new one, the method
		// returns without handing anything over. If it has none, the new playlist is handed over
		// directly.
		if ( audioService != null && newPlaylist != null )
		{
			// A null service playlist skips the index and state copying and goes straight to the
			// hand-over.
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepare();
				// A service instance equal to ours needs no index remapping, only the copy of the
				// player state.
				if ( !servicePlaylist.equals( (Object) playlist ) )
				{
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}

					// The service's index is trusted only if its item there is still the service's
					// current track; otherwise the track is looked up in the new playlist, first
					// as an item and then by uri. Example: index 4 holds another track, the
					// current track sits at position 2 of the new list, so index 2 is used.
					int trackIndex = servicePlaylist.getCurrentIndex();

					// If the service's current track isn't at its index, look it up in the new playlist:
					if ( trackIndex == -1
						|| !AudioItem.areSameTrack( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
					{
						// Without a current item the index stays -1 and the current index is left
						// unchanged.
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							trackIndex = newPlaylist.indexOf( currentItem );
							if ( trackIndex == -1 )
							{
								// Try by URL:
								trackIndex = newPlaylist.indexOf( currentItem.uri );
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// Reset the playlist index to the same track:
					if ( newPlaylist.isValidIndex( trackIndex ) )
					{
						// Only a valid index is applied, so a track missing from the new list
						// leaves the new playlist's current index unchanged.
						newPlaylist.setCurrentIndex( trackIndex );
					}
				}

				// Copy the playback status:
				newPlaylist.playerState = audioService.getState();
			}

			// The hand-over zeroes startPosition so the new playlist does not resume from an old
			// offset.
			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}

	/**
	 * Looks in the stored preference first, then the playlist, then the service, and finally uses
	 * OFF.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		// getSavedRepeatMode returns a mode, defaulting to OFF, whenever preferences are
		// available, so the fallbacks below apply only when getPrefs returns null.
		Playlist.RepeatMode repeat = getSavedRepeatMode();

		if ( repeat == null )
		{
			// Get the repeat state from the source:
			if ( playlist != null )
			{
				// Use the playlist:
				repeat = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				// Use the audio service:
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}


	/**
	 * Same order of sources as the repeat mode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		Playlist.ShuffleMode shuffle = getSavedShuffleMode();

		if ( shuffle == null )
		{
			// Get the shuffle state from the source:
			if ( playlist != null )
			{
				// Use the playlist:
				shuffle = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				// Use the audio service:
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent; every other mode resets the
	 * shuffle icon and tints it with the dimmed colour.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode shuffle )
	{
		final ImageButton button;

		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( button != null )
		{
			// Set the shuffle indicator graphic:
			switch ( shuffle )
			{
				case SHUFFLE:
					// Tint the icon with the accent color:
					button.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;

				case SEQUENTIAL:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					button.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					button.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist, reshuffling when shuffle is
	 * turned on, then updates the icon, persists the mode and shows any toast.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffle, String toastMessage )
	{
		// Update the playlist shuffle mode:
		if ( playlist != null )
		{
			// Shuffling the local list happens at once, so the visible order changes before the
			// service is updated.
			playlist.shuffleMode = shuffle;
			if ( shuffle == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		// Update the playlist shuffle mode in the audio service:
		Playlist servicePlaylist = null;
		// The service may have no playlist yet, in which case only the local one is changed.
		if ( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffle;

			if ( shuffle == Playlist.ShuffleMode.SHUFFLE )
			{
				// When the service's playlist equals ours it has already been shuffled above, so
				// it is not shuffled a second time.
				if ( playlist == null || !servicePlaylist.equals( playlist ) )
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon( shuffle );

		// Save the shuffle mode to preferences:
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				// Save the shuffle mode:
				editor.putString(	"PLAYLIST_MODE", shuffle.name() );

				// commit writes synchronously, so getSavedShuffleMode sees the new value at once.
				editor.commit();
			}
		}

		// Menu paths pass null, so only the shuffle button shows a toast.
		if ( toastMessage != null && toastMessage.length() > 0 )
		{
			// Show a toast popup indicating the mode.
			showToast( toastMessage );
		}
	}

	/**
	 * A private file for the shuffle and repeat modes, separate from getPreferences, which holds
	 * the scroll position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences( 	"com.IxleRex.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * The stored string must be a RepeatMode constant name; setRepeatMode writes only name()
	 * values.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(
				prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) )
				: null;
	}

	/**
	 * The stored string must be a ShuffleMode constant name, as written by setShuffleMode.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(
				prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) )
				: null;
	}

	/**
	 * Attaches the adapter or gives it the current playlist, restores the scroll position, then
	 * handles any autoplay request once both playlist and service exist.
	 */
	private void refreshTrackList()
	{
		if ( recyclerView == null )
		{
			return;
		}

		// Populate the list:
		if ( recyclerView.getAdapter() == null )
		{
			// The activity serves as context, click listener and context-menu listener for the
			// adapter.
			recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist,
											R.layout.audio_list_row_audio492402 ) );
		}
		else
		{
			// An existing adapter only gets the new playlist, so its listeners stay attached.
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		// Restore the saved track position:
		restoreScrollPosition();

		boolean servicePlaying = false;
		if ( playlist != null && audioService != null )
		{
			// Autoplay starts only when the service is stopped, or paused on another playlist; a
			// service paused on our playlist keeps its paused track.
			if ( autoPlayTrack >= 0 )
			{
				servicePlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !servicePlaying ) )
				{
					// Start playing the specified track:
					playTrackAt( autoPlayTrack );
				}
				// The explicit track request is cleared even when playback was not started, so it
				// is tried only once.
				autoPlayTrack = -1;
			}
			else if ( autoPlayPending )
			{
				servicePlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !servicePlaying ) )
				{
					// Start playing from the beginning:
					playTrackAt( 0 );
				}
			}
			// The pending flag is cleared only when both playlist and service were present;
			// otherwise it waits for onServiceConnected.
			autoPlayPending = false;
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = this.getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			final int visibleIndex;

			// Restore the saved track position:
			visibleIndex = prefs.getInt( "listIndex", 0 );

			// Without a layout manager the saved index is read but not applied.
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( visibleIndex );
			}
		}
	}

	private void saveScrollPosition()
	{
		int firstVisible;

		if ( layoutManager != null )
		{
			// The first completely visible row is saved; NO_POSITION, for example with an empty
			// list, is stored as 0.
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisible == RecyclerView.NO_POSITION )
			{
				firstVisible = 0;
			}

			SharedPreferences prefs = this.getPreferences( MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", firstVisible );

					// Also save the player state and track index:
					if ( playlist != null )
					{
						// The player state and current track index are saved in the same edit as
						// the scroll position.
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					// commit writes synchronously, so the values are on disk before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only compares playlists: a paused or stopped service on the same playlist also counts, and a
	 * null service or playlist gives false.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if ( audioService != null && playlist != null )
		{
			if ( playlist.isSamePlaylist( audioService.getPlaylist() ) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets the mode on the service and on our playlist, updates the icon, persists the mode and
	 * shows any toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeat, String toastMessage )
	{
		// Update the playlist repeat mode:
		if ( audioService != null )
		{
			// The service gets its own setter, while the local playlist's field is set directly.
			audioService.setRepeatMode( repeat );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeat;
		}

		// The icon reflects the requested mode even when neither the service nor the playlist
		// exists.
		updateRepeatIcon( repeat );

		// Save the repeat mode to preferences:
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				// Save the repeat mode:
				editor.putString(	"REPEAT_MODE",
									repeat.name() );

				editor.commit();
			}
		}

		if ( toastMessage != null && toastMessage.length() > 0 )
		{
			// Show a toast popup indicating the new mode.
			showToast( toastMessage );
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the repeat icon in the accent colour, and OFF
	 * or any other mode the repeat icon dimmed.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode repeat )
	{
		ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );

		if ( indicator != null )
		{
			switch ( repeat )
			{
				case ALL_TRACKS:
					// Show repeat all in the accent color:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					indicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;

				case ONE_TRACK:
					// Show repeat one:
					indicator
						.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					indicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;

				case OFF:
					// Show repeat dimmed:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent is
	 * sent, because the manager takes the playlist from there rather than from the intent.
	 */
	private void savePlaylist()
	{
		final Intent saveIntent;

		saveIntent = new Intent(	"com.IxleRex.Audio492402.PlaylistManager.action.SAVE", null, this,
								Audio492402_PlaylistManager.class );

		// Tell the playlist manager the name of the playlist file:
		saveIntent.putExtra( "com.IxleRex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

		// Hand the playlist to the playlist manager:
		Audio492402_PlaylistManager.setCurrentPlaylist( playlist );

		// A PLAYLIST_SAVED broadcast follows, and PlaylistManagerReceiver ignores it.
		startService( saveIntent );
	}

	/**
	 * Collapsing the action view stops the animation; refreshInProgress is cleared either way so a
	 * later menu creation does not restart it.
	 */
	private void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}

		refreshInProgress = false;
	}

	/**
	 * When the menu item does not exist yet, the request is stored in refreshInProgress and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void showRefreshAction()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			// The animation is running, so nothing remains pending.
			refreshInProgress = false;
		}
		else
		{
			// Show it once the menu item exists:
			refreshInProgress = true;
		}
	}

	/**
	 * Seeds the manager with an empty playlist that carries the name, modes and activity class,
	 * sends the four resource array ids with the save-after-expanding flag, then starts the
	 * refresh animation; PLAYLIST_EXPANDED or ERROR ends it.
	 */
	private void expandPlaylist()
	{
		final Intent expandIntent;

		expandIntent =  new Intent( "com.IxleRex.Audio492402.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio492402_PlaylistManager.class );

		/*
		 * Store the current playlist options in the PlaylistManager service.
		 */
		Playlist.PlaylistBuilder builder;
		// The builder gets no resources, so the built playlist holds only settings that the
		// manager fills in during expansion.
		builder = new Playlist.PlaylistBuilder( this );
		builder.name = "Audio492402/playlist_2";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;

		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.activityClassName = getClass().getName();

		// The seed playlist must be stored before the intent is handled, since the manager reads
		// it from the static field.
		Audio492402_PlaylistManager.setCurrentPlaylist( builder.build() );

		// Tell Audio492402_PlaylistManager the names of the playlist resource arrays:
		int id = R.array.Audio492402_track_files;
		// Resource ids are sent instead of data so the manager reads the arrays itself.
		expandIntent.putExtra( 	"com.IxleRex.PlaylistManager.extra.FILES_RES_ID", id );
		id = R.array.Audio492402_track_titles;
		expandIntent.putExtra( 	"com.IxleRex.PlaylistManager.extra.TITLES_RES_ID", id );
		id = R.array.Audio492402_track_descriptions;
		expandIntent.putExtra( 	"com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", id );
		id = R.array.Audio492402_track_types;
		expandIntent.putExtra( 	"com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", id );

		// Tell the playlist manager the name to use if we save the playlist:
		expandIntent.putExtra( 	"com.IxleRex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		// With this flag the manager saves the result, so the next start can load it instead of
		// expanding again.
		expandIntent.putExtra( 	"com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		// getApplicationContext is used for the intent so it holds no reference to this activity.
		startService( expandIntent );

		// Show the activity's refresh action item to indicate we're working:
		this.showRefreshAction();
	}

	/**
	 * requestCode is the track index here. The checks run in order: mounted storage, a playlist, a
	 * valid index, not a live stream, and phone service for ringtones; only then is
	 * SetRingtoneService started, and its results come back as broadcasts.
	 */
	private void setRingtoneOrSound( final int requestCode, final int ringtoneType )
	{

		if ( isExternalStorageMounted() )
		{
			AudioItem item = null;
			if ( playlist != null )
			{
				// An out-of-range index leaves item null and leads to the could-not-get-item
				// toast.
				if ( playlist.isValidIndex( requestCode ) )
				{
					item = playlist.getItem( requestCode );
				}
			}
			else
			{
				// Without a playlist no track can be resolved, so the user is told and nothing
				// else happens.
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				return;
			}
			if ( item != null )
			{
				// Live streams cannot be saved as a sound, so the toast names the requested sound
				// type.
				if ( item.type.isLiveStream() )
				{
					String message	= getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel( ringtoneType ) );

					Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
				}
				else if ( !hasPhoneService() && ( ringtoneType == RingtoneManager.TYPE_RINGTONE ) )
				{

					// Ringtones need telephony; notification and alarm sounds do not.
					Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG ).show();
				}
				else
				{

					// The service receives the item itself, its folder and the RingtoneManager
					// type.
					final Intent intent = new Intent( 	this, SetRingtoneService.class );

					intent.putExtra( "com.IxleRex.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( 	"com.IxleRex.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( 	"com.IxleRex.SetRingtoneService.RINGTONE_TYPE", ringtoneType );

					startService( intent );
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG )
					.show();
			}
		}
		else
		{
			String message = Audio492402.this.getString( R.string.unable_to_set_no_external_storage,
															getRingtoneTypeLabel( ringtoneType ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * A null TelephonyManager counts as having phone service, so only PHONE_TYPE_NONE rules it
	 * out.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps the three RingtoneManager types to labels used in error toasts.
	 */
	private String getRingtoneTypeLabel( int ringtoneType )
	{
		int resourceId;

		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				// Any other type throws; the callers in this activity pass only the three
				// RingtoneManager constants.
				throw 	new IllegalArgumentException(	"Invalid type: "
												+ String.valueOf( ringtoneType ) );
		}

		return this.getString( resourceId );
	}

	/**
	 * Below API 23 the permission is granted at install time, so it counts as held.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return android.provider.Settings.System.canWrite( this );
		}

		return true;
	}

	/**
	 * Records the pending request, then explains why the permission is needed; OK opens the system
	 * screen for this package, and onActivityResult continues the chain.
	 */
	private void requestWriteSettingsPermission(	final int requestCode,
												final int requestId )
	{
		DialogInterface.OnClickListener listener;
		DialogInterface.OnCancelListener cancelListener;
		String rationale;

		// Stored before the dialog so that the listeners and onActivityResult can see which
		// request is pending.
		pendingRequestCode = requestCode;
		pendingRingtoneType = requestId;

		rationale = getString( R.string.write_settings_permission_request );

		listener =	new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick( DialogInterface dialog, int button )
				{
					switch ( button )
					{
						case DialogInterface.BUTTON_POSITIVE:
							{
								// Use an Intent to call up settings to accept the permission:
								Intent changeSettingsIntent = new Intent(	Settings.ACTION_MANAGE_WRITE_SETTINGS );
								// The package uri opens the settings page for this app directly
								// instead of the full list.
								changeSettingsIntent.setData( Uri.parse( "package:com.IxleRex" ) );
								startActivityForResult(	changeSettingsIntent,
														ACTIVITY_REQUEST_WRITE_SETTINGS_PERMISSION );
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining drops the pending request so it cannot be resumed later.
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			};

			cancelListener =	new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel( DialogInterface dialog )
				{
					// The user canceled the operation:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			};

			// The same click listener serves both buttons and tells them apart by button id.
			this.showPermissionDialog(	rationale,	listener, cancelListener );
	}

	/**
	 * Shows the rationale with OK and Cancel; both buttons go to one listener, and back or an
	 * outside tap reaches the cancel listener.
	 */
	private void showPermissionDialog(	String rationale,
											final DialogInterface.OnClickListener listener,
											final DialogInterface.OnCancelListener cancelListener )
	{
		AlertDialog.Builder	builder =	new AlertDialog.Builder( this )
								.setMessage( rationale )
								.setPositiveButton( android.R.string.ok, listener )
								.setNegativeButton( android.R.string.cancel, listener );

		// The user canceled the operation:
		builder.setOnCancelListener( cancelListener );

		// The dialog is shown each time and not kept, so it is not restored after rotation.
		builder.create().show();
	}

	/**
	 * Selects the track, hands the playlist to the service and sends a PLAY intent with the index;
	 * if the service is not bound yet, it binds with the same intent and the connection refreshes
	 * the UI.
	 */
	private void playTrackAt( int trackIndex )
	{
		if ( playlist != null )
		{
			// The current index is set first so the list highlight and a later hand-over agree on
			// the track.
			playlist.setCurrentIndex( trackIndex );
		}

		// Start playing the selected track:
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		// The adapter's item confirms the index is playable; without an adapter or an item nothing
		// is sent.
		AudioItem item = ( adapter != null ) ? adapter.getItem( trackIndex ) : null;
		if ( item != null )
		{
			if ( audioService != null )
			{
				// Every play hands over the whole playlist and resets the start offset and resume
				// flag, so the service starts the chosen track from its beginning.
				audioService.setPlaylist( playlist );
				audioService.startPosition = 0;
				audioService.setResumePending( false );
				Intent intent = new Intent(	audioService.getPlayAction(), null, this,
								audioService.getClass() );
				intent.putExtra(	"com.IxleRex.extra.TRACK_INDEX", trackIndex );

				startService( intent );

				// The title view is looked up again on the next update.
				trackTitleView = null;

				// Binding here marks bindPending so that onStart and onStop treat this binding
				// like their own.
				if ( !serviceBound )
				{
					bindPending = true;
					bindService( intent, serviceConnection, BIND_AUTO_CREATE );
				}
				else
				{
					// Update the UI:
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again and shows either the live state of the service, when it plays
	 * our playlist, or an idle state with zero times and the no_track title.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );

		if ( seekBar != null )
		{
			// Controls are enabled only when the service plays our playlist; any other playback
			// counts as idle here.
			if ( audioService != null && isPlayingCurrentPlaylist() )
			{
				seekBar.setEnabled( true );

				// Duration, position and times are known only once the service is prepared; before
				// that the seek bar stays at 0.
				if ( audioService.isPrepared() )
				{
					int duration = audioService.getDuration();
					seekBar.setMax( duration );

					// The title is replaced only if there is none yet or it shows no_track, so an
					// error or custom text already shown is kept.
					if ( trackTitleView == null || statusText == null
						|| statusText.equals( getString( R.string.no_track ) ) )
					{
						// Set the track title:
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle( nowPlayingText );
					}

					// Set the seekbar:
					int position = audioService.getPosition();

					// -1 means no position, so progress and time fall back to 0 and 0:00.
					if ( position != -1 )
					{
						seekBar.setProgress( position );

						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( 0 );

						setCurrentTimeText( "0:00" );
					}

					duration = audioService.getDuration();
					String totalTimeText;
					if ( duration != -1 )
					{
						totalTimeText = TimeFormatter.format( duration );
					}
					else
					{
						totalTimeText = "0:00";
					}
					setTotalTimeText( totalTimeText );

					// progressUpdater takes over the per-second updates from here while playback
					// continues.
					if ( audioService.isPlaying() )
					{
						// Update the seek bar after a second:
						seekBar.postDelayed( 	progressUpdater, DateUtils.SECOND_IN_MILLIS );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// Seeks only on user drags and only while the service plays our playlist;
				// programmatic setProgress calls arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener( 	new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(	SeekBar seekBar, int progress,
													boolean fromUser )
						{
							// The time text follows the drag even when no seek is sent.
							if ( fromUser && audioService != null )
							{
								// Seek to the specified position:
								if ( isPlayingCurrentPlaylist() )
								{
									audioService.seekTo(	progress );
								}

								// Update the current track position:
								setCurrentTimeText( TimeFormatter.format( progress ) );
							}
						}

						@Override
						public final void onStartTrackingTouch( SeekBar seekBar )
						{
							// Nothing to do here.
						}

						@Override
						public final void onStopTrackingTouch( SeekBar seekBar )
						{
							// Nothing to do here.
						}
					} );

				// The pause button is shown only while playing, and updatePlayPauseVisibility also
				// requires our playlist.
				updatePlayPauseVisibility( audioService.isPlaying() );
			}
			else
			{
				// No track is playing.
				seekBar.setEnabled( false );
				// A disabled bar at 0 cannot be dragged while idle.
				seekBar.setProgress( 0 );

				// Make sure the play button's visible:
				updatePlayPauseVisibility( false );

				// Set the track times to 0:00:
				this.setCurrentTimeText( "0:00" );
				this.setTotalTimeText( "0:00" );

				// The no_track text is the marker that other handlers compare statusText against.
				setTrackTitle( getString( R.string.no_track ) );

				stopBlinkingCurrentTime();

				// Refresh the track list:
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Only acts once the time view has been found, which also makes sure the view is visible again
	 * after blinking.
	 */
	private void stopBlinkingCurrentTime()
	{
		if ( timeBlinker != null && currentTimeView != null )
		{
			timeBlinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * The time views are found lazily and cached, so these setters can be called before or after
	 * the controls exist.
	 */
	private void setCurrentTimeText( String currentTime )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}

		if ( currentTimeView != null )
		{
			currentTimeView.setText( currentTime );
		}
	}

	private void setTotalTimeText( String totalTime )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}

		if ( totalTimeView != null )
		{
			totalTimeView.setText( totalTime );
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service
	 * plays our playlist.
	 */
	private void updatePlayPauseVisibility( 	boolean isPlaying )
	{
		// Playback of another playlist counts as not playing on this screen.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			playButton.setVisibility( ( isPlaying ) ? View.GONE : View.VISIBLE );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			pauseButton.setVisibility( ( isPlaying ) ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so the stream
	 * is shown without fetched metadata.
	 */
	private boolean isNewBadHtml( String url )
	{
		// Check for a new URL
		return url != null && !url.equals( lastBadHtml );
	}


	/**
	 * Picks the accent colour, either from titleTextColor or, for -1, from the toolbar theme's
	 * text colour made opaque, then derives the dimmed colour and tints the controls. Play, pause,
	 * previous, next and the time and title texts get the accent; shuffle and repeat get the
	 * dimmed colour.
	 */
	private void applyThemeColors( int titleTextColor )
	{
		// Get the theme colors:
		int color;


		// Without a given color, derive the accent color from the toolbar theme:
		if ( titleTextColor == -1 )
		{
			// A resource id of 0 means the theme has no toolbar_theme attribute, and the accent
			// keeps its previous value.
			int textColorId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( textColorId != 0 )
			{
				color = ThemeUtils.getTextColor( this, textColorId );
				color = ThemeUtils.opaqueColor( color );
				accentColor = color;
			}
		}
		else
		{
			// A colour supplied by the toolbar swatch is used as given.
			accentColor = titleTextColor;
		}
		// Start with the accent color:
		dimColor = accentColor;

		// Derive the dimmed color for the shuffle and repeat icons:
		int textColorId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		// The dimmed colour starts equal to the accent and is replaced by a secondary colour
		// derived from the toolbar text colour and the accent when the theme attribute exists.
		if ( textColorId != 0 )
		{
			int color1 = ThemeUtils.getTextColor( this, textColorId );
			dimColor = ThemeUtils.getSecondaryColor( color1, accentColor );
		}


		ImageView icon = (ImageView) findViewById( R.id.play );
		if ( icon != null )
		{
			icon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		icon = (ImageView) findViewById( R.id.pause );
		if ( icon != null )
		{
			icon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		TextView text = (TextView) findViewById( R.id.track_title );
		if ( text != null )
		{
			text.setTextColor( accentColor );
		}

		text = (TextView) findViewById( R.id.time_current );
		if ( text != null )
		{
			text.setTextColor( accentColor );
		}

		icon = (ImageView) findViewById( R.id.prev );
		if ( icon != null )
		{
			icon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		icon = (ImageView) findViewById( R.id.next );
		if ( icon != null )
		{
			icon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		// The mode icons are tinted dim here regardless of mode; updateShuffleIcon and
		// updateRepeatIcon apply the accent for active modes.
		icon = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( icon != null )
		{
			icon.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );
		}

		icon = (ImageView) findViewById( R.id.indicator_repeat );
		if ( icon != null )
		{
			icon.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );
		}

		text = (TextView) findViewById( R.id.time_total );
		if ( text != null )
		{
			text.setTextColor( accentColor );
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast( String message )
	{
		// Show a toast popup with the specified message, reusing the same toast:
		if ( message != null && message.length() > 0 )
		{
			// The toast is created once and only its text changes afterwards, so repeated calls
			// replace the visible message.
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

}
