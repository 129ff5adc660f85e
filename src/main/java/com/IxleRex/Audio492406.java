/*
 * Runs a one-screen audio player. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors the service's state in a control
 * bar of buttons, seek bar and time labels. A playlist is either built straight from resource
 * arrays or, when expandable, loaded, expanded and saved through Audio492406_PlaylistManager,
 * whose results come back as local broadcasts handled by PlaylistManagerReceiver. Service bindings
 * and receivers are set up in onStart and released in onStop, so service references are only live
 * between those calls. Shuffle and repeat modes are kept in shared preferences and take precedence
 * over the playlist's own values. Context-menu groups route each row to playback, caching,
 * sharing, track-info or ringtone flows, the last gated by storage and write-settings permissions.
 */
package com.IxleRex;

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
import android.graphics.Color;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * One instance serves as the click listener for the control-bar buttons and as both the row-click
 * and context-menu listener of AudioListAdapter; refreshList passes `this` three times to the
 * adapter constructor for that reason.
 */
public class Audio492406 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	//region Constants	
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	/**
	 * The three sound request codes do double duty: they are the runtime-permission request codes
	 * and also the selector in setSoundWithPermission and onRequestPermissionsResult that maps to
	 * the ringtone, notification and alarm types. REQUEST_WRITE_SETTINGS_PERMISSION returns
	 * through onActivityResult instead, so it must stay distinct from them.
	 */
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;	
	/**
	 * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; it is sent to the playlist manager as
	 * MAX_AGE_MILLISECS by loadPlaylist, while onCreate sends 0 instead when track info is being
	 * shown or restored.
	 */
	private static final long MAX_CACHE_AGE = 86400000L;
	/**
	 * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY go to the activity-scoped
	 * getPreferences file, whereas the repeat and shuffle keys go to the named file opened by
	 * getPlayerPreferences.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	//endregion

	//region Variables
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Set only by onToolbarSwatchReady and only when the swatch is not Color.WHITE; it then
	 * becomes the control-bar background.
	 */
	private int toolbarColor;
	/**
	 * Last title shown in the control bar, stored even when the title view is missing so it can be
	 * saved in instance state and compared against the no_track string before being overwritten.
	 */
	private String statusText;
	/**
	 * Null until the player connection's onServiceConnected runs and again after onDestroy; every
	 * use in this class checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop; its background pass reads the activity's playlist and
	 * services through its own activity field.
	 */
	private CacheSyncTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * The info dialog's content is held in these fields rather than in views so
	 * onSaveInstanceState can store it and onPrepareDialog can redraw it after the activity is
	 * recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose info is being fetched behind the progress dialog; onPrepareDialog reads it
	 * to start the fetch, and it is saved as a parcelable so a fetch interrupted by recreation can
	 * be restarted.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy;
	 * each callback clears it when it finishes.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info lookup came back empty; while a request is for that
	 * same uri, the progress-dialog path skips the network lookup and shows empty info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expansion by the playlist manager; it decides whether
	 * onCreate loads rather than builds, whether onRestart reloads, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as both the playlist and the service exist;
	 * onServiceConnected or refreshList consumes it, whichever finds both ready first.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	
	/**
	 * Looked up in onCreate; playTrackAt, updatePlayerUi, onClick and the receivers dereference it
	 * without a null check, so they rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Starts at Color.WHITE, whose int value is -1, as a "not resolved" marker; onCreate replaces
	 * it with the app label resource, which the share fallback text passes to AppUtils.getAppName.
	 */
	int appTitleRes = Color.WHITE;	
	/**
	 * -1 means no pending request. Both are set before a permission dialog or the write-settings
	 * screen opens, so the track and sound type survive until the answer arrives, and every
	 * outcome resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * A single toast is reused so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors from onCreate and onToolbarSwatchReady; activeColor tints
	 * the playback buttons and texts, inactiveColor the shuffle and repeat indicators when off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * bindRequested marks a bind already issued whose connection has not arrived, so onStart and
	 * playTrackAt do not bind twice; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each flag decides whether its context-menu entry is added and whether a selection of that
	 * group is acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Flipped on every blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so its posts run on that thread's looper; dialog
	 * changes from fetch callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * needRefreshAction keeps the refresh item in the options menu; startProgressOnReady records
	 * that the refresh animation was asked for before that menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean needRefreshAction, startProgressOnReady;	
	private MenuItem refreshMenuItem;
	private int displayRotation = -1;
	/**
	 * Row index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True while the info dialog should be on screen; its OK and cancel handlers clear it, and
	 * onPrepareDialog refuses to fill the dialog when it is false.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCacheStatus playbackHelper;
	/**
	 * These views are cached lazily. titleView is nulled in playTrackAt and onStop, and a null
	 * titleView makes updatePlayerUi take the title from the service again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	//endregion

	//region Properties
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs when the player binding completes: it refreshes the controls, restarts the blink if
		// this screen's list is paused, reconciles the two playlists, then fires any pending
		// auto-play. The reconciliation must come first so the service holds this list before
		// playTrackAt sends a track index into it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// When the service already holds a non-empty list that isSamePlaylist matches, the
			// activity adopts the service's instance so the rows show its live current index and
			// state. A non-empty service list that does not match is left alone, and only an
			// absent or empty one is replaced by this screen's list.
			if (playlist != null && audioService != null) {				
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						// Update the list view with the new playlist
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				}
				// An explicit auto-play row wins over the generic pending flag, and both are
				// cleared so the track starts only once per request.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Both indicators read the saved preference first, so a mode chosen earlier survives
			// even if the service's list carries another one.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at one shared cache file and mergeCache is called
	 * with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio492406_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The cache service is gone, so playbackHelper is dropped along with the bound flag.
			playbackHelper = null;
		}
	};
	/**
	 * Each tick toggles the current-time label; the blinker is started when playback pauses and
	 * stopBlinking stops it and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service once a second. It reposts itself only while isPlaying is true, so pausing
	 * ends the loop and updatePlayerUi has to start it again. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	//endregion

	//region Private methods	
	private String describeTrack(AudioItem trackItem) {
		// Builds the text shared for a track: the title, then in parentheses whichever of album,
		// artist and year are non-empty, joined by ", ", then the uri when the item is a URL. For
		// example title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
		// With an empty title only the uri is used, and the result is always formatted through the
		// listening_to string.
		String filesList = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				String album = trackItem.album;
				String artist = trackItem.artist;
				String date = trackItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							title += ", " + date;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasDate) {
							title += ", " + date;
						}
					}
					else if (hasDate) {
						title += date;
					}
					title += ")";
				}
				filesList = title;
				// For streamed items the address follows the title after one space so the
				// recipient can open it.
				boolean streaming = trackItem.isUrl();
				if (streaming) {
					if (filesList.length() > 0) {
						filesList += " ";
					}
					filesList += trackItem.uri;
				}
			}
			else {
				String songUri = trackItem.uri;
				if (songUri != null && songUri.length() > 0) {
					filesList = trackItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, filesList);
	}

	/**
	 * Records the request first so the permission callback or the dialog listeners can recover the
	 * track and sound type. Without storage permission it either asks at once or, when the
	 * platform wants a rationale shown, asks for confirmation first, and in both cases returns and
	 * leaves the rest to onRequestPermissionsResult. With permission it applies the sound now and
	 * clears the pending pair.
	 */
	private void setSoundWithPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			else {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The negative button falls through to default on purpose, so Cancel and
						// any other button both drop the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								//Yes button clicked
								ActivityCompat.requestPermissions(Audio492406.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, dialogClickListener, cancelListener);
			}
			return;
		}
		// Request codes map one-to-one onto RingtoneManager types; an unknown code applies nothing
		// but still clears the pending pair below.
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSION:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	private void loadPlaylist(final long maxAge) {
		// Starts the manager's LOAD action for the saved JSON playlist; the outcome arrives later
		// as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the not-loaded case falls back to
		// expandPlaylist.
		Intent loadPlaylistIntent = new Intent("com.IxleRex.Audio492406.PlaylistManager.action.LOAD",
				null, Audio492406.this, Audio492406_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492406_playlist.json");
		loadPlaylistIntent.putExtra("com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clearing the task and item first means a later prepare of the progress dialog finds no
		// item and will not start a second fetch.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// The dialog swap is posted to the handler so the progress dialog is removed and the
			// info dialog shown on the activity's thread, whatever thread the fetch callback used.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String sep = System.getProperty("line.separator");
					String status;
					// A null info, or the instance returned by ShoutcastInfo.empty() (compared
					// with ==), shows only the item title and leaves the status block empty.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						status = "";
					}
					else {
						String extraInfo = info.getTitle();
						if (extraInfo.length() > 0) {
							// The stream's own title goes below the item title after two line
							// separators, e.g. "Station", blank line, "Current song".
							trackInfoTitle = item.title + sep + sep + info.getTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						int listenerCount = info.currentListeners;
						int maxListeners = info.maxListeners;
						// Five status lines: online when status is non-zero and offline when it is
						// zero, current and unique listeners, peak, maximum, then bitrate.
						status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
								getString(R.string.metadata_current_listeners, listenerCount, info.uniqueListeners) + sep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
								getString(R.string.metadata_max_listeners, maxListeners) + sep +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = status;
					// Artist, album and year are blanked so onPrepareDialog hides those rows; only
					// title, status and description can appear here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// An empty result for a live stream records its uri, so the next info request
					// for that stream skips the lookup.
					if ((info == null || info == ShoutcastInfo.empty()) && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	private boolean canWriteSettings() {
		// Writing system settings needs no runtime grant below API 23 (M), so older devices always
		// report true.
		boolean canSetSound = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canSetSound = Settings.System.canWrite(this);
		}
		return canSetSound;
	}

	private boolean hasPhoneService() {
		// getPhoneType() returning 0 is PHONE_TYPE_NONE, as on Wi-Fi-only tablets; a missing
		// TelephonyManager is counted as having a phone.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != 0;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		// Opens the system write-settings screen for this package. The answer comes back to
		// onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION, which resumes the stored
		// request through setSoundWithPermission if the grant was given.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						//Yes button clicked
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.IxleRex"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, dialogClickListener, cancelListener);
	}

	// Points the service at the newly loaded playlist, keeping the current track if the lists match
	private void syncServicePlaylist(Playlist updateList) {
		// Playlist.prepare() runs before the comparison. When the service's list does not equal
		// the activity's, updateList must be the same playlist or nothing changes. The current
		// index is carried over: the service list's index if it still points at the service's
		// current item, otherwise a search of updateList for that item, then for its uri. For
		// example, if the playing item moved from row 4 to row 6, the new list's current index
		// becomes 6.
		if (audioService != null && updateList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(updateList)) {
						return;
					}
					int selectedIndex = servicePlaylist.getCurrentIndex();
					if (selectedIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							selectedIndex = updateList.indexOf(serviceItem);
							if (selectedIndex == -1) {
								selectedIndex = updateList.indexOf(serviceItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					if (updateList.isValidIndex(selectedIndex)) {
						updateList.setCurrentIndex(selectedIndex);
					}
				}
				// The new list takes the service's playback state, and the service then receives
				// it even when it had no list before.
				updateList.playerState = audioService.getState();
			}
			audioService.setPlaylist(updateList);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Applies the mode to the activity's list and to the service's list. The service list is
		// shuffled only when it does not equal the activity's, because otherwise the first shuffle
		// already reordered it. The mode name is committed synchronously so getSavedShuffleMode
		// reads it back at once.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.equals(playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current drawable and only changes its tint; SEQUENTIAL and any other
		// mode reset the icon to the plain shuffle drawable with the inactive tint.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK switches to the repeat-one icon; OFF and any value not listed fall to the
		// plain icon and the inactive tint; both repeat modes end with activeColor applied through
		// SRC_IN.
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (mode) {
				case OFF:
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(primaryColor);
					color = activeColor;
					break;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Pushes the mode to the service and the activity's list, updates the icon, then commits
		// the name to preferences so getRepeatMode returns it on the next call.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the `which` argument; the
		// cancel listener covers back-press and outside touches.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean showPauseButton) {
		// A request to show pause is downgraded to play when the service is not playing this
		// screen's list, so playback started elsewhere never shows pause here. Exactly one of the
		// two buttons stays visible.
		if (showPauseButton) {
			showPauseButton = isPlayingCurrentPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewBadHtml(String badHtml) {
		// A null uri is never new; any non-null uri that differs from the last recorded one,
		// including when none is recorded, counts as new.
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}

	private void setAsSound(final int itemId, final int type) {
		// Checks in order: external storage mounted, a playlist present, a valid index, not a live
		// stream, and telephony when a ringtone is asked for; each failure shows a toast naming
		// the sound type. Only then are the item, its folder and the type handed to
		// SetRingtoneService. The type must be one of the three RingtoneManager types, or
		// getSoundTypeName throws.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem trackItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				} else {
					boolean hasPhone = hasPhoneService();
					if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio492406.this, SetRingtoneService.class);
					intent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.IxleRex.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void playTrackAt(int pos) {
		// The item is looked up through the adapter so the position refers to the row the user
		// sees. The playlist is handed to the service before the play intent so TRACK_INDEX
		// indexes into it. titleView is nulled so updatePlayerUi takes the new title from the
		// service; when unbound, the play intent doubles as the bind intent and onServiceConnected
		// updates the controls later.
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem trackItem = adapter == null ? null : adapter.getItem(pos);
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePending(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", pos);
			startService(playIntent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getEventKey() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	private void setTrackTitle(String title) {
		// statusText changes even when the view cannot be found, so the saved title and the
		// no_track comparisons stay current.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void expandPlaylist() {
		// The manager first receives a playlist built from name, build mode, current modes and
		// this activity's class but without resource data, then the EXPAND intent carries the
		// resource array ids for files, titles, descriptions and types and asks for a save
		// afterwards. The result arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING,
		// and either one stops the refresh animation started here.
		Intent expandPlaylistIntent = new Intent("com.IxleRex.Audio492406.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio492406_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio492406/playlist_6";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio492406_PlaylistManager.setCurrentPlaylist(builder.build());
		expandPlaylistIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492406_track_files);
		expandPlaylistIntent.putExtra("com.IxleRex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492406_track_titles);
		expandPlaylistIntent.putExtra("com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492406_track_descriptions);
		expandPlaylistIntent.putExtra("com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492406_track_types);
		expandPlaylistIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492406_playlist.json");
		expandPlaylistIntent.putExtra("com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		startRefreshAnimation();
	}

	private void refreshList() {
		// Creates the adapter on the first call and swaps the list on later ones, then restores
		// the saved scroll position. Auto-play runs only when both the list and the service exist,
		// and only if the service is stopped or paused on another playlist, so a track already
		// playing from this list is not restarted. With no auto-play request it returns early.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492406));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore position on list changed
		restoreListPosition();
		// Start the pending auto play once both the playlist and the service are available
		if (playlist != null && audioService != null) {
			boolean isSamePlaylist;
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}
			else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlayerPreferences( ) {
		// A fixed file name, so any activity that opens the same name sees the same repeat and
		// shuffle choices.
		return getSharedPreferences("com.IxleRex.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode( ) {
		// Because getSavedRepeatMode supplies OFF as the default name, the playlist, service and
		// OFF fallbacks are reached only when getSharedPreferences returns null. A stored name
		// that is not a RepeatMode constant makes valueOf throw.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode( ) {
		// Same precedence as getRepeatMode: the saved preference, which defaults to SEQUENTIAL,
		// then the playlist, the service, and SEQUENTIAL.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode( ) {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			String modeName = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode( ) {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			String modeName = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	private void restoreListPosition() {
		// Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when
		// nothing was stored.
		int listIndex = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		// Stores the first fully visible row; -1, returned when no row is fully visible, is stored
		// as 0. The player state and current index are saved in the same commit when a playlist
		// exists.
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist( ) {
		// Gate for most control-bar updates: true only when the service is bound and holds a list
		// that isSamePlaylist matches with this screen's list.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		// If the refresh item does not exist yet, the request is remembered and
		// onCreateOptionsMenu expands the item's action view once it is created.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		}
		else {
			startProgressOnReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Clearing startProgressOnReady also cancels any animation that was waiting for the menu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressOnReady = false;
	}

	private void updatePlayerUi() {
		// The seek bar is looked up again each time because onStop nulls it. When this screen's
		// list is playing, the bar is enabled; once the service is prepared, max becomes the
		// duration and the title is taken from the service if none is shown, and position and
		// total are filled, with -1 shown as 0:00. Otherwise everything is reset to the no-track
		// state.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (!(seekBar == null)) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String status = audioService.getNowPlayingText();
						setTrackTitle(status);
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration == -1) {
						setTotalTimeText("0:00");
					} else {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					// The one-second poll is started only while playing; progressUpdater keeps
					// reposting itself until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}			
				// A drag seeks the service only while this screen's list is playing, but the time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Rows are redrawn so no row keeps showing a playing indicator for this list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		// The manager reads the list from its static current-playlist slot, so the slot is set
		// before the SAVE action starts.
		Intent savePlaylistIntent = new Intent("com.IxleRex.Audio492406.PlaylistManager.action.SAVE",
				null, Audio492406.this, Audio492406_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492406_playlist.json");
		Audio492406_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void stopBlinking() {
		// Leaves the label visible so a stop during an invisible blink phase does not hide the
		// time.
		if (!(blinker == null || currentTimeView == null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	//endregion

	//region Events	
	@Override
	public final void onItemClick(int itemId) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (itemId < 0) {
			return;
		}
		playTrackAt(itemId);
		Audio492406.getEventKey();
		Audio492406.this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The row position becomes each entry's item id and the group id picks the action in
		// onContextItemSelected. The track-info entry is added only when the row has an item, and
		// the ringtone entry only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones only on devices with telephony
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics( ) {
		return getString(R.string.Audio492406_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics( ) {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor( ) {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray( ) {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity( ) {
		return false;
	}

	@Override
	protected boolean isParentReachable( ) {
		// parentChecker is static, so one helper answers the reachability check for every instance
		// of this screen.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled( ) {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is still not allowed the request is
		// dropped, otherwise it resumes through setSoundWithPermission, which next checks storage
		// permission.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (!canWriteSettings()) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
			else if (pendingRequestCode != -1 && pendingItemId != -1) {
				setSoundWithPermission(pendingRequestCode, pendingItemId);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed( ) {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		Intent playIntent;
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				Audio492406.getEventKey();
				Audio492406.this.getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set when the menu was built, and -1 goes to super. The
		// group id selects the action, and groups not listed go to super as well.
		int selectedTrackIndex = item.getItemId();
		if (selectedTrackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		AudioItem trackItem;
		switch (groupId) {
			case 17:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean sameList = playlist.isSamePlaylist(servicePlaylist);
					// The stop is sent only when the chosen row is the current track of the list
					// the service is playing; other rows are left untouched.
					if (sameList && playlist.isCurrentIndex(selectedTrackIndex)) {
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				// Rewind the track to its start
				if (audioService != null && playlist != null) {
					// If the row is the track playing from this list, the service seeks to 0 and
					// the cache's stored progress is reset; for any other row only the stored
					// progress is reset, which needs a bound cache service. Rows are redrawn only
					// when something was reset.
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(selectedTrackIndex), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(selectedTrackIndex), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(selectedTrackIndex);
				Audio492406.getEventKey();
				Audio492406.this.getActivityTitleForAnalytics();
				break;
			case 6:
				if (playlist != null) {
					trackItem = playlist.getItem(selectedTrackIndex);
					if (trackItem != null) {
						trackInfoItem = trackItem;
						// Opens the progress dialog; onPrepareDialog then starts the fetch for
						// trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 16:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean sameList = playlist.isSamePlaylist(servicePlaylist);
					if (sameList && playlist.isCurrentIndex(selectedTrackIndex)) {
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 1:
				if (ringtoneMenuEnabled) {
					// The write-settings grant is checked before storage permission, so a missing
					// grant first sends the user to the system screen.
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, selectedTrackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, selectedTrackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, selectedTrackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, selectedTrackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_ALARM_PERMISSION, selectedTrackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, selectedTrackIndex);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					String currentTrackDescription = "";
					Intent shareIntent = null;

					if (playlist != null) {
						trackItem = playlist.getItem(selectedTrackIndex);
						if (trackItem != null) {
							currentTrackDescription = describeTrack(trackItem);
							if (currentTrackDescription.length() == 0) {
								currentTrackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					trackItem = playlist.getItem(selectedTrackIndex);
					if (trackItem != null && trackItem.isDownloadable()) {
						if (!trackItem.type.isLiveStream()) { // Not live stream
							// Queues a download whose completion should start playback. A PLAY
							// intent for AudioService carries the row index, playlist id, manager
							// prefix, title and a PendingIntent that reloads the saved playlist.
							// Each PendingIntent gets a fresh request code from
							// RequestCodes.next(), since PendingIntents that match on intent and
							// request code are treated as one. The bound cache service takes it
							// directly; otherwise a DOWNLOAD intent with the AUTOPLAY extras is
							// started.
							int requestCode = RequestCodes.next();
							String songTitle = trackItem.title;
							Intent autoPlayIntent = new Intent("com.IxleRex.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", selectedTrackIndex);
							autoPlayIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								autoPlayIntent.putExtra("com.IxleRex.extra.PLAYLIST_ID", playlist.id);
							}
							autoPlayIntent.putExtra("com.IxleRex.extra.PLAYLIST_MANAGER_PREFIX", Audio492406_PlaylistManager.getActionPrefix());
							if (songTitle != null && !songTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.IxleRex.extra.TITLE", songTitle);
							}
							Intent playlistLoadIntent = Audio492406_PlaylistManager.createLoadIntent(this, "Audio492406_playlist.json");
							autoPlayIntent.putExtra("com.IxleRex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
							PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
							if (autoPlayPendingIntent != null) {
								if (cacheService != null) {
									cacheService.queueDownload(trackItem.uri, false, true, autoPlayPendingIntent);
								} else {
									Intent cacheItemIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheItemIntent.putExtra("com.IxleRex.extra.FROM_URI", trackItem.uri);
									cacheItemIntent.putExtra("com.IxleRex.extra.AUTOPLAY", true);
									cacheItemIntent.putExtra("com.IxleRex.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
									startService(cacheItemIntent);
								}
								Audio492406.getEventKey();
								Audio492406.this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					trackItem = playlist.getItem(selectedTrackIndex);
					// A plain download of downloadable, non-live items, sent directly when the
					// cache service is bound and through a DOWNLOAD intent with AUTOPLAY false
					// otherwise.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(trackItem.uri);
						} else {
							Intent cacheItemIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheItemIntent.putExtra("com.IxleRex.extra.FROM_URI", trackItem.uri);
							cacheItemIntent.putExtra("com.IxleRex.extra.AUTOPLAY", false);
							startService(cacheItemIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if (playlist != null && cacheService != null) {
					trackItem = playlist.getItem(selectedTrackIndex);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case 19:
				if (playlist != null) {
					trackItem = playlist.getItem(selectedTrackIndex);
					if (trackItem != null) {
						// Deleting works bound or unbound, the latter through a DELETE intent
						// carrying the item's uri.
						if (cacheService != null) {
							cacheService.deleteCachedFile(trackItem.uri);
						} else {
							Intent cacheItemIntent = new Intent("com.IxleRex.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheItemIntent.putExtra("com.IxleRex.extra.FROM_URI", trackItem.uri);
							startService(cacheItemIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen in order: inflate the controls, wire the buttons and list, restore
		// saved state, read the auto-play row, then obtain a playlist. If the manager is not
		// already loading, an expandable playlist is loaded asynchronously and a fixed one is
		// built from resources and shown at once. If it is loading, the screen waits for its
		// broadcast.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio492406_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With the inflated id set to NO_ID, the inflated view keeps the id given in its own
			// layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Color.WHITE is -1 here, the marker for "label resource not yet resolved".
		if (appTitleRes == Color.WHITE) {
			appTitleRes = AppUtils.getAppLabelRes(this);
		}

		// Restore info is available when the info dialog was open or a fetch was in progress; in
		// either case the playlist load below sends 0 instead of MAX_CACHE_AGE.
		boolean restoreInfoAvailable = false;
		if (savedInstanceState != null) {
			restoreInfoAvailable = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreInfoAvailable;
			// Keys here must match those written in onSaveInstanceState exactly, including this
			// one.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoreInfoAvailable = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown right away so the control bar is not blank before the
			// service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio492406_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio492406_track_types, R.array.Audio492406_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean maxAge = showingTrackInfo || restoreInfoAvailable ? false : true;
				loadPlaylist(maxAge ? MAX_CACHE_AGE : 0);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				String cacheFile = "Audio492406/playlist_6";
				builder.name = cacheFile;
				builder = builder.fromResources(this, R.array.Audio492406_track_files,
						R.array.Audio492406_track_titles, R.array.Audio492406_track_descriptions,
						R.array.Audio492406_track_types);
				builder.buildMode = Playlist.BuildMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On recreation the saved expandability and refresh flags are kept; only a fresh start
			// recomputes them from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio492406_track_types, R.array.Audio492406_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running when the activity starts resumes its refresh animation,
			// or defers it until the menu exists.
			if (Audio492406_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Color.WHITE is -1, which makes applyThemeColors derive the colors from the toolbar
		// theme.
		applyThemeColors(Color.WHITE);
	}

	//endregion

	//region Overridden methods
	@Override
	public void onDelayedAdLoad( ) {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDestroy( ) {
		// The fetch is cancelled and the service reference dropped so no callback or receiver acts
		// on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh saves the scroll position first, because refreshList restores it when the
		// expanded list arrives. Share prefers the service's now-playing text plus the stream
		// address when prepared, then the playlist's current item, then the app name. The shuffle
		// entries leave handled false, so super also receives them.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				Audio492406.getEventKey();
				Audio492406.this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
					handled = true;
				}
				break;
			case R.id.share:
				String currentSoundDescription = "";
				if (audioService != null && audioService.isPrepared()) {
					String status = audioService.getNowPlayingText();
					if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
						currentSoundDescription = getString(R.string.listening_to, status);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isUrl()) {
						if (currentSoundDescription.length() > 0) {
							currentSoundDescription += " ";
						}
						currentSoundDescription += trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					currentSoundDescription = describeTrack(playlist.getCurrentItem());
				}
				if (currentSoundDescription.length() == 0) {
					currentSoundDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentSoundDescription);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode sMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(sMode, (String)null);
				break;
			case R.id.shuffle_mode_on:
				sMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(sMode, (String)null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause( ) {
		super.onPause();
		// The scroll position is saved whenever the screen loses focus, so returning restores the
		// same rows.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled from the stored fields: the title falls back to track_has_no_title,
		// and each of artist, album, year, status and description shows its heading, divider and
		// text only when non-empty. Dialog 3 picks a fetch by item type and reports through
		// showTrackInfo.
		super.onPrepareDialog(id, dialog);
		TextView text;
		View heading;
		View line;
		if (id == 2) {
			if (!showingTrackInfo) {
				return;
			}

			if (trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String trackTitle;
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						trackTitle = getString(R.string.track_has_no_title);
					} else {
						trackTitle = trackInfoTitle;
					}
					titleText.setText(trackTitle);
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			// With no item to fetch, the progress dialog is removed through a post instead of
			// inline, since this runs while that dialog is being prepared.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}

			if (item.type.isLiveStream()) {
				// A stream already known to give no info shows the empty dialog at once; otherwise
				// StreamInfoTask2 looks it up, and a null result just closes the progress dialog.
				if (!isNewBadHtml(item.uri)) {
					showTrackInfo(item, ShoutcastInfo.empty());
				} else {
					StreamInfoTask2.Callback listener = new StreamInfoTask2.Callback() {
						@Override
						public void onInfo(ShoutcastInfo info) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (info != null) {
								showTrackInfo(item, info);
							} else if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					};
					StreamInfoTask2 task = new StreamInfoTask2(listener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
			} else {
				StreamInfoTask2.Callback listener = new StreamInfoTask2.Callback() {
					@Override
					public void onInfo(ShoutcastInfo info) {
						trackInfoTask = null;
						trackInfoItem = null;
						showTrackInfo(item, info);
					}
				};
				// Assets are read through a file descriptor from AssetManager; any other item goes
				// through StreamInfoTask by uri.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String trackFolder = playlist != null ? playlist.folder : null;
						// A folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
						// folder leaves "a.mp3".
						String filePath = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// An asset that cannot be opened still shows the dialog, with
									// title and description but no metadata.
									showTrackInfo(item, null);
								}
							});
						}
					}
				} else {
					StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the effective shuffle and repeat modes, so the menu
		// agrees with the saved preferences.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = Playlist.ShuffleMode.SEQUENTIAL == mode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array means the request was cancelled; the pending pair is cleared
		// afterwards for every code, including those passed to super.
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart( ) {
		super.onRestart();
		// After a restart, an EXPANDED status re-expands the resources and a SAVED status reloads
		// the file with the one-day limit; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.clearAds();
			PlaylistStatus status = Audio492406_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_CACHE_AGE);
				return;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume( ) {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance( ) {
		// Set while the instance is retained for a configuration change and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The info dialog's scroll offset is read live from its scroll view before saving, so a
		// recreated dialog opens at the same place.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && !(trackInfoView == null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart( ) {
		// Binds the player service only when not bound and no bind is outstanding, but binds the
		// cache service on every start, to match onStop. Each receiver is registered only when its
		// field is null, then the controls are drawn from whatever state is known.
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent playIntent = new Intent("com.IxleRex.audio.action.START", null, this,
						AudioService.class);
				playIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		bindService(new Intent("com.IxleRex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.IxleRex.broadcast.STATE_CHANGED");
			filter.addAction("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.IxleRex.broadcast.POSITION_CHANGED");
			filter.addAction("com.IxleRex.broadcast.TRACK_CHANGED");
			filter.addAction("com.IxleRex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.IxleRex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.IxleRex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.IxleRex.Audio492406.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.IxleRex.Audio492406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.IxleRex.Audio492406.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.IxleRex.Audio492406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.IxleRex.Audio492406.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	@Override
	public void onStop( ) {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio492406_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();		
	}

	// Colors the music controls once the toolbar colors are known.
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
		// Color.WHITE (-1) means no swatch was found, so the background is left alone and
		// applyThemeColors falls back to the theme.
		if (swatchColor != Color.WHITE) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(defaultColor);
	}

	@Override
	protected void onUserLeaveHint( ) {
	}

	private void applyThemeColors(int defaultColor) {
		// -1 derives activeColor from the toolbar theme's text color made opaque; any other value
		// is used as is. inactiveColor starts equal to activeColor and becomes the theme's
		// secondary variant when the theme attribute resolves. Playback buttons and time and title
		// texts take the active color; the shuffle and repeat indicators start with the inactive
		// one.
		int themeRes;
		if (defaultColor == -1) {
			themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				int themeContext = ThemeUtils.getTextColor(this, themeRes);
				activeColor = ThemeUtils.opaqueColor(themeContext);
			}
		} else {
			activeColor = defaultColor;
		}
		inactiveColor = activeColor;
		themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			int themeContext = ThemeUtils.getTextColor(this, themeRes);
			inactiveColor = ThemeUtils.getSecondaryColor(themeContext, activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	//endregion
	
	//region Classes	
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Every step reads the playlist and both services through this field, so it has to be set
		 * before the task runs.
		 */
		Audio492406 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheReady = CacheSettings.isCacheEnabled();
				boolean downloadAll = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, the current item is AudioItem.empty(), and the
					// per-track state updates below are skipped because `playing` is false.
					AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							boolean isCurrent = trackItem.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								boolean available;
								if (cacheItem.downloaded) {
									// A file counts as available only when caching is enabled, the
									// entry has a non-empty file name, and that file exists at the
									// cache service's path.
									available = cacheReady && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!available) {
										activity.cacheService.setItemFlag(url, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// There is a downloaded file; check that it is still present
									available = cacheReady && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (available) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								// Now check state against current service state
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAll && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(trackItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playing || !isCurrent) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state it is left as
							// is.
							if (playing && isCurrent) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setItemState(url, state);
									modified = true;
								}
								else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
									activity.cacheService.setItemState(url, state);
									modified = true;
								}								
							}
						}
					}
				} else {
					// With no player service only the disk checks run; available downloaded
					// entries skip straight to the next item.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								boolean available;
								if (cacheItem.downloaded) {
									available = cacheReady && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (available) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
									modified = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// There is a downloaded file; check that it is still present
									available = cacheReady && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (available) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.cacheService;
			}
			return Boolean.valueOf(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean modified = ((Boolean)result).booleanValue();
			if (!(isCancelled() || !modified)) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.IxleRex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.IxleRex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.IxleRex.Audio492406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced: the service is updated when it is bound and
				// holds no list, or a list matching the activity's previous one; it keeps a
				// different playlist untouched.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode savedMode = Audio492406.this.getRepeatMode();
				Playlist.ShuffleMode savedShuffle = Audio492406.this.getShuffleMode();
				Playlist builtList = Audio492406_PlaylistManager.getCurrentPlaylist();
				if (builtList != null) {
					playlist = builtList;
					playlist.repeatMode = savedMode;
					playlist.shuffleMode = savedShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(Audio492406.this.getShuffleMode());
					updateRepeatIndicator(Audio492406.this.getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.IxleRex.Audio492406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.IxleRex.Audio492406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode savedMode = Audio492406.this.getRepeatMode();
				Playlist.ShuffleMode savedShuffle = Audio492406.this.getShuffleMode();
				Playlist builtList = Audio492406_PlaylistManager.getCurrentPlaylist();
				if (builtList != null) {
					playlist = builtList;
					playlist.repeatMode = savedMode;
					playlist.shuffleMode = savedShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(Audio492406.this.getShuffleMode());
					updateRepeatIndicator(Audio492406.this.getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.IxleRex.Audio492406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.IxleRex.Audio492406.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.IxleRex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.IxleRex.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.IxleRex.extra.STATE");
				intent.getIntExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					// Preparing shows the service's title and the pause button and resets the
					// time, so the bar reads 0:00 until playback starts.
					case Preparing:
						if (audioService != null) {
							String status = audioService.getNowPlayingText();
							setTrackTitle(status);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped blanks the title unless it already shows no_track, and looks the
					// seek bar up again if onStop had nulled it.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused keeps the position on screen and blinks the time until playback
					// resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.IxleRex.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.IxleRex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else {
				String songTitle;
				if ("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					songTitle = intent.getStringExtra("com.IxleRex.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; while the service is stopped and a title
					// other than no_track is shown, the new text is replaced by a blank so a stale
					// title does not come back.
					if (songTitle == null || songTitle.length() == 0) {
						songTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						songTitle = "";
					}
					setTrackTitle(songTitle);
				} else if ("com.IxleRex.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.IxleRex.broadcast.ERROR".equals(action)) {
					songTitle = intent.getStringExtra("com.IxleRex.extra.ERROR_MESSAGE");
					if (songTitle != null) {
						setTrackTitle(songTitle);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	//endregion

}
