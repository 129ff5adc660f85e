/*
 * Runs the audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads, gets its track list from Audio548043_PlaylistManager (loaded, expanded or built
 * from resources), and mirrors player state in the music controls and the RecyclerView. Commands
 * go out as startService intents for play, pause, stop, next, previous, ringtone setting and
 * downloads. Results come back as local broadcasts, which the inner receivers turn into seek bar,
 * button, title and list updates. The playlist field is the state all these paths share, and each
 * hand-over to the service pairs setPlaylist with resetting startPosition to 0. Binding and
 * receiver registration happen in onStart and are undone in onStop, so service-dependent code
 * checks audioService for null.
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
 * Audio player screen: shows the track list, the music controls and the track info dialog.
 */
public class Audio548043
        extends AndromoActivity
        implements
        View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Last text given to setTrackTitleText. The stopped-state paths compare it with the no_track
	 * string to decide whether to blank the title, and it is saved in the Bundle under
	 * "StatusText" so the title survives recreation.
	 */
	private String statusText;

	/**
	 * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
	 * a parent under the "material" key can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

	// services
	private AudioService audioService;
	/**
	 * Created and registered in onStart only while null, then unregistered and nulled in onStop,
	 * so at most one registration is live at a time.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set by cacheConnection and null until that bind completes. Cache actions in the context menu
	 * either check it or fall back to sending an intent to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	/**
	 * Keeps onStart from binding the cache service a second time while a connection is already up.
	 */
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Receives the load, expand and error answers from the playlist manager service; registered in
	 * onStart and dropped in onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	// broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// async tasks
	private CacheSyncTask cacheTask;
	/**
	 * Background lookup for the track info dialog. The progress dialog's cancel listener and
	 * onDestroy cancel it, and the result callbacks clear it.
	 */
	TrackInfoTask trackInfoTask;

	// views used for the music controls and the track info dialog
	private View trackInfoView;
	/**
	 * Cached view lookups. The setter helpers fall back to findViewById while these are null, and
	 * onStop nulls trackTitleView and seekBar so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// track info dialog contents
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog (id 2). The info callbacks fill them, onPrepareDialog
	 * shows them, and all of them round-trip through the saved instance Bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * -1 means not resolved yet. onCreate fills it from AppUtils.getAppLabelRes, and share text
	 * falls back to the app name looked up with it.
	 */
	int appTitleRes = -1;
	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and the track row waiting on a
	 * permission, with -1 meaning none. They outlive the settings screen and the runtime
	 * permission prompt so onActivityResult and onRequestPermissionsResult can resume the request.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * A single reusable Toast, created lazily by showToast, so a new message replaces the one on
	 * screen instead of queuing behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint colours for the controls. applyThemeColors replaces both once the toolbar theme or
	 * swatch colour is known; the shuffle and repeat indicators use them to show on (accent)
	 * versus off (secondary).
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. bindRequested, just
	 * below, marks a bindService call already made, so onStart and playTrackAt do not bind again
	 * before the connection callback arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
    /**
     * True when the track resources need expanding by the playlist manager. It picks between
     * loading a saved JSON playlist and building straight from resources, and it decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from the notification. The first place that has both
	 * a playlist and a service starts track 0 if the player is idle, then clears the flag.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
    /**
     * Track whose info the progress dialog (id 3) is fetching. It is saved as a Parcelable, so a
     * recreated activity resumes the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the last live stream whose info lookup came back empty. A repeat request for the same
     * uri skips the network task and shows basic info at once.
     */
    volatile String lastBadHtml;

	// options menu
	private boolean needRefreshAction;
	/**
	 * Held only when needRefreshAction kept the refresh item in the menu. progressPending records
	 * a refresh animation asked for before the menu existed, and onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;

	// context menu features that are enabled
    private boolean ringtoneAllowed = true;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which ones
	 * onContextItemSelected acts on. As set here, sharing is off and the three sound-setting
	 * entries are on.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;

	/**
	 * Decides whether onCreateOptionsMenu keeps the share item as an always-shown action or
	 * removes it.
	 */
	private boolean showShareAction = false;
	/**
	 * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and
	 * onSaveInstanceState reads the scroll offset only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Toggle state for the blinking current-time text; each BlinkTimer tick flips it.
	 */
	private boolean titleVisible = false;
	/**
	 * Created along with the activity on the main thread, so results that background info tasks
	 * post through it run where views may be touched.
	 */
	private final Handler handler = new Handler();

	// RecyclerView
	protected RecyclerView recyclerView;
	/**
	 * Linear layout manager for the track list; saveListPosition reads the first fully visible row
	 * from it and restoreListPosition scrolls it.
	 */
	protected LinearLayoutManager layoutManager;

	private int lastRotation = -1;

    /**
     * Playlist this screen shows. It may be the very instance the service holds (adopted in
     * onServiceConnected) or a separate copy; isSamePlaylist rather than identity decides whether
     * the service is on this list.
     */
    private Playlist playlist;

	// track to play automatically, as requested by the launching intent
	private int autoPlayTrack = -1;

	private AudioCacheStatus cacheHandle;

	private PlayerType streamType = PlayerType.STREAM;

	// blinks the current time while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the current time and flips titleVisible, so the time blinks
			// while the timer runs. startBlink stops the timer and forces the view visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Connection to the playback service. It finishes setup that needs both the service and the
	 * playlist: adopting or handing over the list, pending auto-play, and the indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Unwraps the service from the ServiceBinder's reference. The code below checks
			// audioService for null before every use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first so the seek bar, times and buttons show the bound
            // service's state before any playlist hand-over.
            updateControls();

            // blink the time when the service is paused on this playlist
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

			// adopt or hand over the playlist
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty list that is the same playlist, this
				// screen adopts the service's instance so both share one current index and state.
				// If the service has no list or an empty one, it gets ours. A non-empty but
				// different list is left running untouched.
				Playlist runningPlaylist = audioService.getPlaylist();
				if (runningPlaylist != null && runningPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(runningPlaylist)) {
						playlist = runningPlaylist;
						audioService.startPosition = 0;
						// Each hand-over here resets startPosition and calls setResumePending(false),
						// like the other places that give the service a playlist. Playback is
						// started only by the playTrackAt calls below.
						audioService.setResumePending(false);

						// Points the adapter at the adopted instance so its rows track the
						// service's current item.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(runningPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				}
				// A track asked for by the launching intent wins over generic auto-play and is
				// cleared so it plays only once. This path plays it whatever the player is doing;
				// refreshPlaylistView, by contrast, plays it only when the player is idle.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						// Starts track 0 only when the player is stopped, or paused on a different
						// playlist, so a track already playing or paused on this list keeps its
						// place.
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
			}

			// update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

    /**
     * Connection to the download cache service; other code reads cacheService only while this
     * connection is up.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // setCurrentFile runs before mergeCache, so the merge works against the file just
            // selected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio548043_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the cache handle along with the binding, so nothing keeps using it after
            // disconnect.
            cacheHandle = null;
        }
    };

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the player has none yet. The bar gets -1, which
					// SeekBar clamps to its minimum, and the text shows 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// repeat every second while playing
					if (audioService.isPlaying()) {
						// Re-posts itself one second later while playback runs. The chain ends
						// once playback stops, and updateControls starts it again when playing
						// resumes.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Background pass over the playlist that reconciles cache entries with the files on disk and
	 * with the player state. It returns true when it changed anything, so onPostExecute redraws
	 * the list. It reaches the screen only through its own activity field, which must hold the
	 * screen before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio548043 activity;

        CacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Without a playlist or a bound cache service the pass does nothing and reports no change.
		 * Each loop also checks isCancelled, so cancel(true) from onStop ends a pass between
		 * tracks.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
		    Playlist p = activity.playlist;
            boolean didSomething = false;
            if (p == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
            } else {
                // Read once per pass. With auto-cache off, every downloaded flag is treated as
                // having no usable file.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding. When it is false, nowPlaying is an empty item, and each track's
                    // playing test compares against that.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean playing = audioItem.isSameTrack(nowPlaying);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag with no usable file (cache off or file gone)
                                // is cleared. An entry in state DOWNLOADED but not flagged is
                                // either promoted to flagged, when its file exists and caching is
                                // on, or reset to NONE.
                                if (cacheItem.downloaded) {
                                    // the cached file has gone missing
                                    if (!(autoCache && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        didSomething = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, QUEUED entries start downloading, except
								// live streams and items that are not downloadable. An entry still
								// marked PLAYING or STREAMING for a track the service is not on is
								// set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !playing)) {
									// the track is no longer the one being played
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									didSomething = true;
								}
                            }

                            // mirror the player state on the track being played
                            if (isPlaying && playing) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newState);
                                didSomething = true;
                            }
                        }
                    }
                } else {
                    // With no playback service bound, only the file checks run and player-related
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (autoCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean, which onPostExecute casts back.
            return didSomething;
		}

		@Override
		protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // Skips the redraw after cancellation or when nothing changed. notifyDataSetChanged
            // redraws every row because the pass does not record which positions changed.
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title string reported to analytics for this screen.
		return getString(R.string.Audio548043_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
        // Names of parent activity classes, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the plain mounted state counts. Read-only or missing storage makes setAudioAsRingtone
     * refuse with a message.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Maps a sound type code to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws, so callers pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringRes;
        switch (ringtoneType) {
            case 1:
                stringRes = R.string.ringtone;
                break;
            case 2:
                stringRes = R.string.notification_sound;
                break;
            case 4:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringRes);
    }

    /**
     * First step when the app cannot write system settings. It stores the pending request, then
     * asks before opening the system write-settings screen. -1 and -2 are the platform's positive
     * and negative button ids. The negative button, any other button and cancel all clear the
     * pending request, so a stale one cannot resume later.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        // the result arrives in onActivityResult() with request code 50
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens this app's own entry on the write-settings screen.
                        intent.setData(Uri.parse("package:com.IxleRex"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound. If write-external-storage is already granted (0 is
     * PERMISSION_GRANTED), it sets the sound at once, mapping request code 1, 2 or 3 to type 1, 2
     * or 4. Otherwise it asks for the permission, showing a rationale dialog first when the
     * platform suggests one. The request code doubles as the permission request code, so
     * onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -2:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                // Uses pendingRequestCode, which still holds requestCode here
                                // because only the other buttons and cancel reset it.
                                ActivityCompat.requestPermissions(Audio548043.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system prompt comes up directly; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            switch (requestCode) {
                default:
                    break;
                case 1:
                    setAudioAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAudioAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAudioAsRingtone(trackIndex, 4);
                    break;
            }
            // The sound was set synchronously above, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having phone service, so only a device that reports no phone type hides the ringtone entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Before API 23 there is no runtime gate on writing system settings, so this returns true and
     * the flow goes straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before onCreateOptionsMenu has
     * run there is no item, so the request is remembered in progressPending and replayed.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // start it once the menu item exists
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a later menu creation does not restart
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist,
	 * then scrolls back to the saved row. With a playlist and a service, it plays autoPlayTrack,
	 * or track 0 when auto-play is pending, but only if the player is stopped or paused on another
	 * list.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
        }
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548043));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
        restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
                boolean sameRunningList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameRunningList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// No auto-play requested: returns early and leaves autoPlayPending as it was.
					return;
				}
				boolean sameRunningList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameRunningList)) {
                    playTrackAt(0);
                }
			}
			// Cleared after either branch, so auto-play is tried at most once per launch.
			autoPlayPending = false;
		}
	}

	/**
	 * Installs a playlist in the manager's static slot, built from a builder with only the name,
	 * AUTOMATIC build mode, current modes and this class name set. It then sends EXPAND with the
	 * track resource arrays. The answer comes back as PLAYLIST_EXPANDED or ERROR to
	 * PlaylistManagerReceiver, which stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent systemIntent = new Intent("com.IxleRex.Audio548043.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548043_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio548043/playlist_1";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio548043_PlaylistManager.setCurrentPlaylist(builder.build());

		// track resources
		systemIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548043_track_files);
		systemIntent.putExtra("com.IxleRex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548043_track_titles);
		systemIntent.putExtra("com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548043_track_descriptions);
		systemIntent.putExtra("com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548043_track_types);

		// playlist destination
		systemIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio548043_playlist.json");
		// Asks the manager to write the expanded list to the JSON file, so the next launch can
		// load it instead of expanding again.
		systemIntent.putExtra("com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(systemIntent);
		startRefreshAnimation();
	}

	/**
	 * Composes share text. For title "Song", artist "A", no album and year "1999" it gives "Song
	 * (A, 1999)", and a title alone gives "Song". For a url item the uri follows after a space.
	 * With no title the uri alone is used, and with neither the text is empty. The result is then
	 * wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;

			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			nowPlayingText = audioItem.title;
			if (hasArtist || hasAlbum || hasYear) {
				nowPlayingText += " (";
				if (hasArtist) {
					nowPlayingText += artist;
					if (hasAlbum) {
						nowPlayingText += ", " + album;
					}
					if (hasYear) {
						nowPlayingText += ", " + year;
					}
				} else {
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						if (hasYear) {
							nowPlayingText += year;
						}
					}
				}
				nowPlayingText += ")";
			}

			// append the shoutcast address
			if (audioItem.isUrl()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += audioItem.uri;
			}
		} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			nowPlayingText = audioItem.uri;
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

    /**
     * Reads the row that saveListPosition stored in this activity's private preferences (mode 0);
     * a missing key scrolls to row 0.
     */
    private void restoreListPosition() {
        int rowIndex = 0;
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            rowIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(rowIndex);
            }
        }
    }

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), along
	 * with the player state name and current index. commit writes synchronously before returning.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int rowIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (rowIndex == RecyclerView.NO_POSITION) {
				rowIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", rowIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds;
	 * 0 is passed while track info is being restored. The answer comes back as a broadcast:
	 * PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent systemIntent = new Intent("com.IxleRex.Audio548043.PlaylistManager.action.LOAD", null, this, Audio548043_PlaylistManager.class);
		systemIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio548043_playlist.json");
		systemIntent.putExtra("com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(systemIntent);
	}

	/**
	 * The intent carries only the file name, so the playlist goes through the manager's static
	 * slot, set before the service starts.
	 */
	private void savePlaylist() {
		Intent systemIntent = new Intent("com.IxleRex.Audio548043.PlaylistManager.action.SAVE", null, this, Audio548043_PlaylistManager.class);
		systemIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio548043_playlist.json");
		Audio548043_PlaylistManager.setCurrentPlaylist(playlist);
		startService(systemIntent);
	}

	/**
	 * Stores statusText even when the view is missing, so the text can still be saved and
	 * reapplied.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
    }

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Pause shows only when the player is running and the service holds this playlist, and play
	 * shows otherwise. When both buttons exist, exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean playerRunning) {
		boolean showPause = playerRunning && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

	/**
	 * True only with a bound cache service, a non-empty file name, and a file that exists at the
	 * path the service resolves.
	 */
	private boolean isCacheFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// hands the new playlist to the service, keeping the track that is currently playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service holds a list that is not equal to ours but is the same
				// playlist, the new list takes over its position. The service list's index is used
				// if it still points at the service's current item; otherwise the current item is
				// looked up in the new list by item, then by uri. An index not valid in the new
				// list leaves the new list's own index unchanged. A different playlist in the
				// service returns early, so the service keeps it.
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOf(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so saved state matches the
				// player.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no list, or after the transfer above; the service
			// switches to the new instance.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Turns playback broadcasts into UI updates. Every broadcast is ignored while the service
	 * holds a different playlist, so another screen's playback does not disturb these controls.
	 */
	public class AudioServiceReceiver
            extends BroadcastReceiver
	{
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				// ignore broadcasts about other playlists
			} else if ("com.IxleRex.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.IxleRex.extra.STATE");
				intent.getIntExtra("com.IxleRex.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws on a null or unknown state name, so the service must send
				// one of the PlaybackState names.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing: shows the service's now-playing text, the pause button and a
					// steady 0:00 while the new track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped: resets the bar and time and shows play. It blanks the title unless
					// it already reads no_track, so the no-track text stays.
					case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						startBlink();
						break;
					// Paused: shows the play button and starts the time blinking as a paused cue.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows so each row reflects the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.IxleRex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.IxleRex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.IxleRex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the player is stopped and the title is not
				// already no_track, incoming text is blanked, keeping the title consistent with
				// the stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitleText(nowPlayingText);
			} else if ("com.IxleRex.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.IxleRex.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded list becomes the screen's playlist and
     * is synced to the service; NOT_LOADED falls back to expanding; and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
	{
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.IxleRex.Audio548043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// the service keeps its playlist unless it was playing this one
				boolean runningMatch = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the playlist changes and imposed on the loaded list,
				// so a stored list does not override the user's current modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio548043_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

					// Writes the list back through the manager right after installing it.
					savePlaylist();
					if (runningMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.IxleRex.Audio548043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// nothing saved yet: build the playlist from the resources
				expandPlaylist();
			} else if ("com.IxleRex.Audio548043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as in the loaded branch, again taken against the list in place before
				// expansion replaces it.
				boolean runningMatch = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio548043_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

					if (runningMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stops the animation whether or not an expanded list came back.
				stopRefreshAnimation();
			} else if ("com.IxleRex.Audio548043.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.IxleRex.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// An unknown status name makes valueOf throw. Only ERROR_EXPANDING has an
					// effect, ending the busy indicator that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	public class SetRingtoneReceiver
            extends BroadcastReceiver
	{
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.IxleRex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.IxleRex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Stops the blink and leaves the time visible. It does nothing until the time view has been
	 * looked up.
	 */
	private void startBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again on every call. Without a service, or with the service on another
	 * list, it resets everything to a no-track state. Otherwise, once the player is prepared, it
	 * sets the bar range to the duration, fills the position and time texts, restarts
	 * progressUpdater while playing, and installs a seek listener.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				startBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
                    // Replaces the title only when it is missing or reads no_track, so text
                    // already set by other paths, such as an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

					int position = audioService.getPosition();
					String curTimeString;
					if (position != -1) {
						seekBar.setProgress(position);
						curTimeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						curTimeString = "0:00";
					}
					setCurrentTimeText(curTimeString);

					// A duration of -1 shows 0:00; the bar's range was already set from
					// getDuration above.
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service holds this playlist. The time
				// text follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

    /**
     * Means the service holds this playlist, not that audio is sounding; a paused or stopped
     * service on this list also counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Defaults to SEQUENTIAL's name when nothing is stored. A stored name that matches no enum
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode result = null;
		if (prefs != null) {
			String type = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()
			);
			result = Playlist.ShuffleMode.valueOf(type);
		}
		return result;
	}

	/**
	 * The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
	 * when loadShufflePref returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Turning shuffle on shuffles our list, then the service's list unless it equals ours, so a
	 * list equal to ours is not shuffled a second time. The choice is persisted, and a non-empty
	 * message is shown as a toast; menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist runningPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (runningPlaylist != null) {
			runningPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					boolean shuffledMatch = runningPlaylist.equals(playlist);
					if (!shuffledMatch) {
						runningPlaylist.shuffle();
					}
				} else {
					runningPlaylist.shuffle();
				}
			}
		}

        updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A named preferences file rather than this activity's own, so the modes apply wherever the
	 * same file name is opened.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.IxleRex.AudioActivity", 0);
	}

    /**
     * Defaults to OFF's name when nothing is stored. As with shuffle, an unknown stored name
     * throws.
     */
    private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode result;
		if (prefs != null) {
			String type = prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()
			);
			result = Playlist.RepeatMode.valueOf(type);
		} else {
			result = null;
		}
		return result;
	}

    /**
     * Fallback order matches getShuffleMode: preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

    /**
     * The service gets the mode through its setter and our playlist through its field. The choice
     * is then persisted and optionally announced.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Ignores null or empty messages. Otherwise it reuses the single toast, created once with
	 * empty text, so each call replaces the text shown.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// reuse a single toast so messages replace each other
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument (-1 positive,
	 * -2 negative). Back or touching outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and a
	 * phone present for type 1. Each failure shows a long toast and stops. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type code.
	 */
	private void setAudioAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
			String message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			String message = getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
        } else if (audioItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // ringtones need a device with a phone
        if (!hasPhoneService() && type == 1) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

		Intent systemIntent = new Intent(this, SetRingtoneService.class);
		systemIntent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_ITEM", audioItem);
        systemIntent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		systemIntent.putExtra("com.IxleRex.SetRingtoneService.RINGTONE_TYPE", type);
		startService(systemIntent);
	}

    /**
     * SEQUENTIAL resets the icon and tints it secondary, and SHUFFLE keeps the current icon tinted
     * accent. Any other mode falls back to the sequential look and returns before the shared tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int ridx = R.id.indicator_shuffle;
		ImageButton btnShuffle = findViewById(ridx);
		if (btnShuffle != null) {
            int fillColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					fillColor = secondaryColor;
					break;
				case SHUFFLE:
					fillColor = accentColor;
					break;
				default:
					btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btnShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
            btnShuffle.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * OFF shows the plain repeat icon tinted secondary. ONE_TRACK switches to the repeat-one icon
	 * and ALL_TRACKS to the plain one, both ending tinted with accent through SRC_IN.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int ridx = R.id.indicator_repeat;
		ImageView btnRepeat = findViewById(ridx);
		if (btnRepeat != null) {
            int fillColor;
			switch (repeatMode) {
				case OFF:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					fillColor = secondaryColor;
					break;
				case ONE_TRACK:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					fillColor = accentColor;
					break;
				case ALL_TRACKS:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btnRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					fillColor = accentColor;
					break;
				default:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btnRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			btnRepeat.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Dispatches the control buttons. Play hands our playlist to the service and starts it at the
	 * playlist's current index, or 0 without a playlist. Pause and stop forward the service's own
	 * actions. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				playerIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", trackIndex);
				playerIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
				startService(playerIntent);

				// analytics event
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauserIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauserIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
        } else if (id == R.id.prev) {
			// Previous and next go through the service only when it holds this playlist. Otherwise
			// they just move our playlist's index and redraw, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
			} else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        } else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
		}
	}

	/**
	 * A negative position, such as NO_POSITION (-1) from a row being removed, is ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
        }

		playTrackAt(position);

		// analytics event
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id encodes the action and the item id encodes the row position, which
	 * onContextItemSelected decodes. Group 6 (track info) is added only for an existing item, and
	 * the ringtone entry only on a device with phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
	    if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

    /**
     * The item id carries the row position, and -1 falls through to super. Groups 1 to 3 first
     * pass through the write-settings check, then the storage permission step. The other groups
     * share, show info, download, cancel, play, pause, stop, reset progress or delete the cached
     * file for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
		    int type = item.getGroupId();
            Intent share;
            String audioTitle;
            String title;
            AudioItem audioItem;
            String message;
            switch (type) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share sends plain text built by buildNowPlayingText, or listening_to with the
                // app name when that is empty. Problems show a toast instead.
                case 4:
                    if (shareAllowed) {
                        share = null;
                        message = "";
                        if (playlist == null) {
                            message = getString(R.string.error_no_playlist);
                        } else {
                            audioItem = playlist.getItem(position);
                            if (audioItem == null) {
                                message = getString(R.string.error_could_not_get_selected_item);
                            } else {
                                audioTitle = buildNowPlayingText(audioItem);
                                if (audioTitle.length() != 0) {
                                    title = audioTitle;
                                } else {
                                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                                }
                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", title);
                            }
                        }
                        if (share != null) {
                            startActivity(share);
                        } else {
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Remembers the track, then shows the progress dialog; its onPrepareDialog starts
                // the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play. A PLAY intent for this row is wrapped in a PendingIntent,
                // along with a second one that reloads the saved playlist, and the cache service
                // is given the play one to fire once the download completes. RequestCodes.next()
                // gives each PendingIntent its own request code, so the two do not replace each
                // other.
                case 11:
                    // download the track, then play it
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int playRequestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            title = audioItem.title;
                            Intent playIntent = new Intent("com.IxleRex.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.IxleRex.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.IxleRex.extra.PLAYLIST_MANAGER_PREFIX", Audio548043_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.IxleRex.extra.TITLE", title);
                            }

                            Intent playlistLoadAction = Audio548043_PlaylistManager.createLoadIntent(this, "Audio548043_playlist.json");
                            playIntent.putExtra("com.IxleRex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadAction, 0));

                            PendingIntent playAction = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playAction != null) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri, false, true, playAction);
                                } else {
                                    Intent downloadIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.IxleRex.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.IxleRex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.IxleRex.extra.AUTOPLAY_INTENT", playAction);
                                    startService(downloadIntent);
                                }

                                // analytics event
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with autoplay off. It goes through the bound cache service if
                // there is one, or else as an intent to AudioCacheService.
                case 12:
                    // download the track only
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.IxleRex.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.IxleRex.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancel needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);

                    // analytics event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when this row is the current track of the playlist the service
                // holds; every other case does nothing.
                case 16:
                    if (audioService == null) {
                        // no-op
                    } else if (playlist == null) {
                        // no-op
                    } else if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // no-op
                    } else if (!playlist.isCurrentIndex(position)) {
                        // no-op
                    } else {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        Intent pauserIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauserIntent);
                    }
                    break;
                // Stop uses the same conditions as pause: a bound service, this playlist, and this
                // row current.
                case 17:
                    if (audioService == null) {
                        // no-op
                    } else if (playlist == null) {
                        // no-op
                    } else if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // no-op
                    } else if (!playlist.isCurrentIndex(position)) {
                        // no-op
                    } else {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets the saved progress for this row to 0. If it is the current track on the
                // running list, the player also seeks to 0; otherwise only the cache entry
                // changes. The list redraws when something was reset.
                case 18:
                    if (audioService == null) {
                        // no-op
                    } else if (playlist == null) {
                        // no-op
                    } else {
                        boolean confirmedSameAsRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean purged = false;
                        if (confirmedSameAsRunning && playlist.isCurrentIndex(position)) {
                            purged = true;

                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(position), 0);
                            }
                        } else if (cacheService != null) {
                            purged = true;
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                        }

                        if (purged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound service, or by intent when it is
                // not bound.
                case 19:
                    if (playlist == null) {
                        // no-op
                    } else {
                        audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            // no-op
                        } else {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.IxleRex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.IxleRex.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

	/**
	 * Sets the playlist's index even when no service is bound. A play intent is sent only when the
	 * adapter has an item there and the service exists. trackTitleView is nulled so the next title
	 * update looks the view up again. Without a live binding, it binds through the same intent;
	 * the connection callback then refreshes the controls.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem sourceItem = adapter != null ? adapter.getItem(position) : null;
		if (sourceItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePending(false);
			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", position);
			startService(playerIntent);
            trackTitleView = null;
			if (!serviceBound) {
                bindRequested = true;
				bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
		}
	}

    /**
     * Keeps or removes the share item per showShareAction. The refresh item is kept only while
     * needRefreshAction is set, and a deferred refresh animation is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean gotAction = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		} else {
            menu.removeItem(R.id.share);
		}
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, gotAction);
    }

    /**
     * Runs before each menu display and checks the submenu entries that match the current shuffle
     * and repeat modes; an unmatched repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int idx = R.id.shuffle_mode_off;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        idx = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        idx = R.id.shuffle_mode_on;
                        break;
                }
                item = subMenu.findItem(idx);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idx = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        idx = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idx = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(idx);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the list position, then expands again.
     * The repeat entries need a playlist, and without one they return false. Share builds text
     * from the service's now-playing text and stream uri when prepared, else from the playlist's
     * current item, else listening_to with the app name. The shuffle entries return false, so
     * super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio548043.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				// analytics event
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String title = "";
				if (audioService != null && audioService.isPrepared()) {
					String currentAudioName = audioService.getNowPlayingText();
					if (currentAudioName != null && currentAudioName.length() > 0 && !currentAudioName.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, currentAudioName);
					}

					// append the shoutcast address
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isUrl()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentAudioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", title);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
			default:
				handled = false;
				break;
		}
		// super runs only for items not handled above.
		return handled || super.onOptionsItemSelected(item);
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and both
     * pending values are set, the storage permission step resumes; otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The text colour goes to
     * applyThemeColors, where -1 means take it from the toolbar theme.
     */
    @Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout toolbarView = (LinearLayout) this.findViewById(R.id.music_controls);
			if (toolbarView != null) {
				toolbarView.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * Accent is the given text colour, or the toolbar theme's text colour made opaque when -1 is
	 * passed; if neither exists, it keeps its previous value. Secondary derives from the theme
	 * text colour and the accent, or equals the accent when no theme resolves. Indicators get
	 * secondary, and the other controls get accent.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int tabResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tabResId != 0) {
				textColor = ThemeUtils.opaqueColor(ThemeUtils.getTextColor(this, tabResId));
				this.accentColor = textColor;
			}
		} else {
            this.accentColor = textColor;
		}
		this.secondaryColor = accentColor;
		int tabResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tabResId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, tabResId), accentColor);
		}

		// Music Controls
		// - play
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// - pause
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// - track title
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		// - current time
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		// - prev
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// - next
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// - shuffle
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		// - repeat
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		// - total time
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Order matters here. The controls stub is inflated before the button lookups, then the list
	 * is set up, saved state restored, and intent extras read. After that the playlist is loaded,
	 * built from resources, or left to a manager already loading it. Service binding waits for
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio548043_activity_title);

		// Inflate audio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own view ids, which the button lookups below
			// rely on.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set handlers for buttons
		// - play/pause
		playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// - previous track
		ImageButton v = findViewById(R.id.prev);
		if (v != null) {
			v.setOnClickListener(this);
		}
		// - next track
		v = findViewById(R.id.next);
		if (v != null) {
			v.setOnClickListener(this);
		}
		// - shuffle
		v = findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setOnClickListener(this);
		}
		// - repeat
		v = findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setOnClickListener(this);
		}

		// Recycler setup
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppUtils.getAppLabelRes(this);
        }

		// restore saved state
		boolean restoringTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState. A parcelled
        // pendingTrackInfoItem counts as restoring track info even if the dialog flag was false.
        if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

		// autoplay only on a fresh start that didn't come from the notification
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// The manager is not mid-load. An expandable list loads from the saved file (maxAge
		// 86400000 ms, one day), and a plain list is built from the resource arrays and shown at
		// once.
		if (!Audio548043_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio548043_track_types,
				R.array.Audio548043_track_files
			);
            if (this.playlistExpandable) {
				needRefreshAction = true;
				// saved playlist may be up to a day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio548043/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio548043_track_files,
                        R.array.Audio548043_track_titles,
                        R.array.Audio548043_track_descriptions,
                        R.array.Audio548043_track_types
                );
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
		} else {
			// While the manager is already loading, only the flags are set, and the refresh
			// animation restarts if an expansion is in progress; the pending broadcast will
			// deliver the list.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio548043_track_types,
						R.array.Audio548043_track_files
				);
				needRefreshAction = this.playlistExpandable;
			}
			if (Audio548043_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Starts from theme colours; onToolbarSwatchReady may recolour later.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Codes 1 to 3 come from requestStoragePermissionAndSet and map to types 1, 2 and 4. An empty
     * result array, meaning the request was cancelled, or a denial sets nothing. The pending
     * request is cleared afterwards for every code.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = 0;
					switch (requestCode) {
						case 1:
							ringtoneType = 1;
							break;
						case 2:
							ringtoneType = 2;
							break;
						case 3:
							ringtoneType = 4;
							break;
					}
					setAudioAsRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Binds the playback service unless a bind is already up or requested, and the cache service
	 * unless bound. It then registers the three receivers, each only while null, and refreshes the
	 * controls, so a restart picks up current player state.
	 */
	@Override
    public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// start / bind service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.IxleRex.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register for playback status
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.IxleRex.broadcast.STATE_CHANGED");
			filter.addAction("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.IxleRex.broadcast.POSITION_CHANGED");
			filter.addAction("com.IxleRex.broadcast.TRACK_CHANGED");
			filter.addAction("com.IxleRex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// register for ringtone results
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.IxleRex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.IxleRex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// get notified of playlist changes
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.IxleRex.Audio548043.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.IxleRex.Audio548043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.IxleRex.Audio548043.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.IxleRex.Audio548043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.IxleRex.Audio548043.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        updateControls();
	}

	/**
	 * Saves the list position on every pause, so restoreListPosition can scroll back after
	 * recreation.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

    @Override
    public void onResume() {
		super.onResume();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
	 * unbinds both services, and unregisters the receivers. Both bind flags are reset, so the next
	 * onStart binds again. The cached views are dropped and the refresh animation stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio548043_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
		}

		// cancel any async tasks
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// All done with the service
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
            bindRequested = false;
        }
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any info lookup and drops the service reference, so later callbacks find nothing
	 * pending.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
	}

	/**
	 * The scroll offset is read only while the dialog shows. Otherwise the key is not written and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

		// track info dialog contents
		bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // view settings
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
	}

    /**
     * retainingInstance is set here and cleared again in onPause.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Managed dialogs: id 2 is the track info alert, whose inflated view is kept in trackInfoView
	 * for onPrepareDialog to fill. Id 3 is an indeterminate progress dialog; cancelling it aborts
	 * the lookup and removes the dialog, so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
            break;
            case 3: {
                ProgressDialog progressBuilder = new ProgressDialog(this);
                progressBuilder.setMessage(getString(R.string.getting_track_info));
                progressBuilder.setIndeterminate(true);
                progressBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressBuilder;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

    /**
     * Reads the manager's saved status. EXPANDED expands again, SAVED reloads with a one-day age
     * limit, and any other status does nothing. Ads are cleared first, and only for expandable
     * lists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
		if (playlistExpandable) {
			AdManager.clearAds();

			// the saved status decides whether to expand again or reload
			PlaylistStatus action = Audio548043_PlaylistManager.readStatus(this);
			if (action == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (action == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog each time it shows. Each section's heading, rule and text are
        // hidden when its value is null or empty. The title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View hline = trackInfoView.findViewById(R.id.artist_line);
                TextView detailText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoArtist);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                hline = trackInfoView.findViewById(R.id.album_line);
                detailText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoAlbum);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                hline = trackInfoView.findViewById(R.id.year_line);
                detailText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoYear);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                hline = trackInfoView.findViewById(R.id.shoutcast_line);
                detailText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoShoutcast);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                hline = trackInfoView.findViewById(R.id.description_line);
                detailText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoDescription);
                        detailText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out;
                            // scrolling before layout would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Id 3 starts the lookup for the pending track. A live stream whose uri equals
            // lastBadHtml shows basic info at once; other live streams go to StreamInfoTask2,
            // assets to AssetInfoTask and other uris to StreamInfoTask. With no pending item, the
            // progress dialog is removed.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (!differsFromLastHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask2.Callback callback = new StreamInfoTask2.Callback() {
                            @Override
                            public void onInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    AudioItem source = info != null ? info : item;
                                    trackInfoTitle = source.title != null && source.title.length() > 0 ? source.title : item.title;
                                    trackInfoArtist = source.artist;
                                    trackInfoAlbum = source.album;
                                    trackInfoYear = source.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String from = item.uri;
                            // The asset path is prefixed with the playlist folder when one is set;
                            // for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String srcDir = playlist != null ? playlist.folder : null;
                            if (srcDir != null && !"".equals(srcDir)) {
                                from = srcDir + "/" + from;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(from)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            Handler h = handler;
                            if (h != null) {
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                Handler h = this.handler;
                if (h != null) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
	}

	/**
	 * A null uri counts as not differing, so the live-stream path shows empty info instead of
	 * starting a lookup.
	 */
	private boolean differsFromLastHtml(String websiteHtml) {
		return websiteHtml != null && !websiteHtml.equals(this.lastBadHtml);
	}

    /**
     * Builds the info dialog for a live stream. When info is null or is the ShoutcastInfo.empty()
     * instance (compared by reference), only the item's title shows. Otherwise the stream title
     * follows two line separators, as in "Radio", blank line, "Song", and status, listener counts
     * and bitrate fill the metadata section. A non-zero status reads as online.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		Handler h = this.handler;
		if (h != null) {
			h.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String title, shoutcast;
					String lineSep = System.getProperty("line.separator");
					if (info == null || info == ShoutcastInfo.empty()) {
						title = track.title;
						shoutcast = "";
					} else {
						String infoTitle = info.getTitle();
						if (infoTitle.length() > 0) {
							title = track.title + lineSep + lineSep + infoTitle;
						} else {
							title = track.title;
						}

						// stream metadata
						String statusString = getString(
								info.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline
						) + lineSep;
						String currString = getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners
						) + lineSep;
						String peakString = getString(
								R.string.metadata_peak_listeners,
								info.peakListeners
						) + lineSep;
						String maxString = getString(
								R.string.metadata_max_listeners,
								info.maxListeners
						) + lineSep;
						String bitrateString = getString(
								R.string.metadata_bitrate,
								info.bitrate
						);
						shoutcast = statusString + currString + peakString + maxString + bitrateString;
					}

					Audio548043.this.trackInfoTitle = title;
					Audio548043.this.trackInfoShoutcast = shoutcast;

					Audio548043.this.trackInfoArtist = "";
					Audio548043.this.trackInfoAlbum = "";
					Audio548043.this.trackInfoYear = "";
					Audio548043.this.trackInfoDescription = track.description;
					Audio548043.this.trackInfoScrollY = 0;

					Audio548043.this.showingTrackInfo = true;
					showDialog(2);
					// Remembers a stream whose lookup came back empty, so the next request for the
					// same uri skips the network task.
					if ((info == null || info == ShoutcastInfo.empty()) && Audio548043.this.differsFromLastHtml(track.uri)) {
						Audio548043.this.lastBadHtml = track.uri;
					}
				}
			});
		}
	}

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

}
