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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Registers itself as the click listener of every player button and as both the item click and
 * context menu listener of AudioListAdapter, so onClick, onItemClick and onCreateItemContextMenu
 * handle all of them in one place.
 */
public class Audio492403 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean sInitialized = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Context menu group ids
    private static final int RINGTONE_CONTEXT_MENU_ID = 1;
    /**
     * These are menu group ids, not item ids: onCreateItemContextMenu stores the track's row
     * position as the item id, and onContextItemSelected switches on the group to pick the action
     * and reads the position back from the item id. onCreateItemContextMenu adds groups 6, 1, 2, 3
     * and 4. The values must stay distinct from one another but may repeat dialog or request ids,
     * which are separate namespaces.
     */
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_ID = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU_ID = 3;
    private static final int SHARE_CONTEXT_MENU_ID = 4;
    private static final int START_CONTEXT_MENU_ID = 14;
    private static final int PLAY_CONTEXT_MENU_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_ID = 16;
    private static final int STOP_CONTEXT_MENU_ID = 17;
    private static final int RESET_POSITION_CONTEXT_MENU_ID = 18;
    private static final int DELETE_CONTEXT_MENU_ID = 19;
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_ID = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_ID = 13;
    private static final int INFO_CONTEXT_MENU_ID = 6;
    // Dialog ids
    private static final int INFO_DIALOG_ID = 2;
    /**
     * Passed to showDialog and dispatched in onCreateDialog and onPrepareDialog; showing
     * PROGRESS_DIALOG_ID is what starts a track info load, and a finished load removes it and
     * shows INFO_DIALOG_ID.
     */
    private static final int PROGRESS_DIALOG_ID = 3;
    // Other ids
    private static final String PLAYLIST_FILENAME = "Audio492403_playlist.json";
    /**
     * PLAYLIST_FILENAME is the file named in every load, expand and save request to the playlist
     * manager and in the load intent built for download-and-play; PLAYLIST_ID becomes the built
     * playlist's name in onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio492403/playlist_3";
    // Request ids for permissions
    private static final int WRITE_SETTINGS_FOR_RINGTONE = 1;
    /**
     * The three sound types double as runtime permission request codes and as values of
     * pendingPermissionRequest, so onRequestPermissionsResult maps a result code straight back to
     * a RingtoneManager type. 50 is used only with startActivityForResult for the system
     * write-settings screen and is matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_FOR_NOTIFICATION = 2;
    private static final int WRITE_SETTINGS_FOR_ALARM = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Reported as the analytics activity type; getEventName lowercases it, giving "audio_event".
     */
    private static final String ACTIVITY_NAME = "Audio";
    // Theme
    int appTitleRes = -1;
    // Colors used until the theme colors have been resolved
    private int _primaryColor = -536870913;
    /**
     * Both this and _primaryColor are replaced by applyThemeColors, which onCreate calls with -1
     * before any toolbar swatch arrives and onToolbarSwatchReady calls again later.
     */
    private int _secondaryColor = -536870913;
    // Pending permissions
    private int pendingPermissionRequest = -1;
    /**
     * -1 in either field means no sound permission flow is pending. Both are set together when a
     * flow starts and reset together on every refusal, cancel or completion, so a late result
     * cannot apply to a stale track.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * toast already on screen instead of queueing another one.
     */
    private Toast toast = null;
    // Playlist
    private Playlist playlist;
    /** BINDING: monitors whether service is bound */
    private boolean serviceBound = false;
    /** BINDING: used to defer stopping if a call to bind is pending */
    private boolean bindRequested = false;
    /** The audio player service; this is null when not connected. */
    private AudioService audioService;
    /**
     * On connect: refresh the UI, start blinking when paused, hand this list to the service or
     * adopt the service's own, then start any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the result of get() is checked for
            // null before each use below, because audioService may still be null after this line.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Marked bound before any playback call below, so playTrackAt sees serviceBound and
            // refreshes the UI instead of binding a second time.
            serviceBound = true;

            // The UI refresh runs before the playlist hand-off below, so isCurrentPlaylistActive
            // here still compares against whatever list the service held before this connection.
            updatePlayerUi();
            // Now, see where the player is so can either start blinking or stop blinking
            if (audioService != null && isCurrentPlaylistActive()) {
                // Only a paused player starts the blinking time display; the other states leave
                // the blink timer as it was.
                AudioService.PlaybackState playbackState = audioService.getState();
                switch (playbackState) {
                    case Paused:
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
            }
            // Both a local playlist and a service are needed; if the list is still loading,
            // hand-off and autoplay wait for PlaylistManagerReceiver and refreshPlaylistView
            // instead.
            if (playlist != null && audioService != null) {
                // See if the player has a playlist, and if it's the same then just grab that one
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes this screen's list, starting from
                // position 0 with no pending resume. A service holding a different list is left
                // untouched here; playTrackAt or the play button replace its list later.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist in the player: play the current list
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist the screen adopts the service's instance rather than
                    // the reverse, so the current index and shuffle order the player uses are what
                    // the rows show and what later commands edit.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    // Give the list view the player's playlist so that their contents stay in sync
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicePlaylist);
                    }

                }
                // A requested autoplay track wins over playFirstPending, and both flags are
                // cleared afterwards so the start happens once per launch, not on every reconnect.
                // Example: opened with AutoPlayTrack 2, the connection runs playTrackAt(2) and
                // leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Indicators are redrawn from getShuffleMode and getRepeatMode, which prefer the saved
            // preferences over the playlist or service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs on every connection: the service is given its current cache file first and only
            // then asked to merge this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio492403_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache status binding is dropped together with the bound flag.
            cacheBinding = null;
        }
    };
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null check in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The receiver for the set ringtone service.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The receiver for the playlist manager service.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Every receiver here is registered with this LocalBroadcastManager, so they only see intents
     * sent through the same in-process manager, not system-wide broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    // Player UI
    private TextView trackTitleView;
    /** The seek bar that lets us configure position. **/
    private SeekBar seekBar;
    /** The play button under the seek bar. */
    private ImageButton playButton;
    /** The pause button under the seek bar. */
    private ImageButton pauseButton;
    /** The view for the current time. */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTimeText.
     */
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;

    /**
     * Set from the toolbar swatch and used as the background of the music controls.
     */
    private int toolbarColor;

    // Track info
    private View trackInfoView;
    /**
     * Captured from the live dialog's scroll view in onSaveInstanceState and applied in
     * onPrepareDialog after the description is laid out, so recreation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo or the metadata callback just before
     * INFO_DIALOG_ID is shown, read by onPrepareDialog, and carried through the saved instance
     * state; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being loaded; set before PROGRESS_DIALOG_ID is shown, cleared once a
     * result or failure arrives, and saved so a recreated screen starts the load again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Uri of the last stream whose info came back null or empty; a later request for the same uri
     * skips the network fetch and shows the track without server details.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel; saved so the
     * dialog is refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /** CACHING: monitors whether service is bound */
    private boolean cacheServiceBound = false;
    /**
     * Cancelled and released in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    /** CACHING: caches service itself */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStatus cacheBinding;
    // Refreshing
    private boolean needRefreshAction;
    /**
     * True when the track resources need the playlist manager to build the list; it chooses
     * loading over a static build in onCreate and enables saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the first track should start once both a playlist and the service exist; cleared in
     * onCreate and after each start it causes.
     */
    private boolean playFirstPending;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; progress requests made while
     * it is null are remembered in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu starts
     * the progress when it finds this set, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    // The actual list view
    protected RecyclerView recyclerView;
    /**
     * Used to restore and save the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    // The number of the track to automatically play
    private int autoPlayTrack = -1;

    // Preferences to toggle menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * Menu toggles read when building the context menu and checked again when an item is selected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar.
     */
    private boolean showShareAction = true;

    // Blink timer
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so each Runnable posted
     * here runs on the UI thread even when the loader callback that posts it does not.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation recorded at creation; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /*
     * Returns a text telling what is being listened to, built from the given item.
     */
    private String buildListeningText(AudioItem item) {
        // Starts empty, so a null item yields the listening_to text with an empty argument.
        String listeningTo = "";
        if (item != null) {
            String s = item.title;
            // With a title the text is built up; example: title "Song", artist "A", no album, year
            // "1999" gives "Song (A, 1999)", album "B" without an artist gives "Song (B, 1999)",
            // and a year alone gives "Song (1999)".
            if (s != null && s.length() > 0) {
                listeningTo = s;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int artistLength = artist != null ? artist.length() : 0;
                int albumLength = album != null ? album.length() : 0;
                int yearLength = year != null ? year.length() : 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays "Song".
                if (artistLength > 0 || albumLength > 0 || yearLength > 0) {
                    listeningTo += " (";
                    if (artistLength > 0) {
                        listeningTo += artist;
                        if (albumLength > 0) {
                            listeningTo += ", " + album;
                        }
                        if (yearLength > 0) {
                            listeningTo += ", " + year;
                        }
                    } else if (albumLength > 0) {
                        // Without an artist the album leads and a year follows after a comma.
                        listeningTo += album;
                        if (yearLength > 0) {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (yearLength > 0) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }

                // URL items get their uri appended after a space, so the shared text points to the
                // stream.
                if (item.isUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                // If the item has no title, use the URL if it's there
                String uri = item.uri;
                // An untitled item falls back to its uri; an untitled item without a uri leaves
                // the text empty.
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        // The built text is the format argument of listening_to, so the returned string also
        // carries that resource's wording.
        return getString(R.string.listening_to, listeningTo);
    }

    /*
     * Asserts permission for saving ringtone settings, notification sounds or alarm sounds.
     */
    private void applySoundTypeWithPermission(int type, int trackIndex) {
        // Stored first because the rationale dialog and onRequestPermissionsResult finish the flow
        // later and read these fields rather than the arguments.
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        // Only WRITE_EXTERNAL_STORAGE is checked here; callers have already passed
        // canWriteSettings or come back from the write-settings screen.
        if (ContextCompat.checkSelfPermission(Audio492403.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request waits for the user to confirm
            // the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio492403.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code is the stored type, so the grant arrives in
                                    // onRequestPermissionsResult under the same case as a direct
                                    // request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Positive button clicked
                                        ActivityCompat.requestPermissions(Audio492403.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Negative button clicked
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the explanation without pressing a button is treated
                                // like Cancel.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed: the request goes out at once with the type as its code,
                // and the pending fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(Audio492403.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: the sound is applied immediately and the pending state cleared.
            // Example: type 2 sets the track as the notification sound through
            // setRingtoneFromTrack with RingtoneManager.TYPE_NOTIFICATION.
            switch (type) {
                case WRITE_SETTINGS_FOR_RINGTONE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_SETTINGS_FOR_NOTIFICATION:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_SETTINGS_FOR_ALARM:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
     * Tell the playlist manager to load a playlist.
     */
    private void loadPlaylist(long age) {
        // The age limit travels as MAX_AGE_MILLISECS; the manager's answer arrives in
        // PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent intent = new Intent("com.IxleRex.Audio492403.PlaylistManager.action.LOAD", null, this,
                Audio492403_PlaylistManager.class);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Receives the stream callback result, possibly off the UI thread, so the dialog fields are
     * set inside a Runnable posted to handler. The loader and pending item are cleared first so a
     * save made while the Runnable waits does not restart a finished load.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        // Use all the information to complete some of the view items
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed, not just dismissed, so the next
                            // showDialog(PROGRESS_DIALOG_ID) builds a fresh one through
                            // onCreateDialog.
                            removeDialog(PROGRESS_DIALOG_ID);
                            // Shoutcast info: build string representation
                            String shoutcastText = "";
                            // The comparison with ShoutcastInfo.empty() is by reference, so only
                            // null or that shared empty instance skips the server details.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                String serverName = info.getTitle();
                                // A non-empty server name goes below the track title after a blank
                                // line; example: title "Track" and server "Radio" give "Track", an
                                // empty line, then "Radio", while an empty server name leaves just
                                // the title.
                                String name = serverName.length() > 0 ? item.title + lineSeparator + lineSeparator + serverName : item.title;
                                // Title: the track name, followed by the server name if there is one
                                trackInfoTitle = name;
                                // Five lines follow: online or offline from a non-zero status,
                                // current and unique listeners, peak listeners, maximum listeners
                                // and bitrate, each filled into its own string resource.
                                int listeners = info.currentListeners;
                                int peakListeners = info.peakListeners;
                                int maxListeners = info.maxListeners;
                                int bitrate = info.bitrate;

                                // Status, the listener statistics and the bitrate, one per line
                                shoutcastText += (
                                                        info.status != 0 ?
                                                                getString(R.string.metadata_status_online) :
                                                                getString(R.string.metadata_status_offline)
                                                ) + lineSeparator +
                                                getString(R.string.metadata_current_listeners, listeners, info.uniqueListeners) + lineSeparator +
                                                getString(R.string.metadata_peak_listeners, peakListeners) + lineSeparator +
                                                getString(R.string.metadata_max_listeners, maxListeners) + lineSeparator +
                                                getString(R.string.metadata_bitrate, bitrate);
                            } else {
                                // Without server info the dialog shows only the item's own title
                                // and description.
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = shoutcastText;
                            // Streams carry no artist, album or year here; emptying them hides
                            // those sections in onPrepareDialog instead of showing values left
                            // from a previous track.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            // Description
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // Shown only after every field is set, because onPrepareDialog reads
                            // them when the dialog appears.
                            showDialog(INFO_DIALOG_ID);
                            isDifferentFromLastHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * A null uri returns false, so a stream without a uri is never fetched and shows empty info
     * instead.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /*
     * Shows the shuffle mode on the shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Looked up on each call; nothing happens when the layout has no shuffle indicator.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                // Sequential resets the icon and dims it with the secondary color; shuffle keeps
                // the current icon and tints it with the primary color.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = _secondaryColor;
                    break;
                case SHUFFLE:
                    color = _primaryColor;
                    break;
                // Any other mode gets the sequential look and returns before the shared tint
                // below.
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(_secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Sets the shuffle mode of the playlists, saves it and shows the given message if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The local list is reshuffled in place each time shuffle is chosen; choosing sequential
        // only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be the very object this screen holds, after
        // onServiceConnected adopted it.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same list twice
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.equals(playlist) : true)) {
                // Reached only when the service list is not equal to the local one, or there is no
                // local one, so an adopted shared list is not shuffled a second time.
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Saved by enum name under PLAYLIST_MODE; loadSavedShuffleMode reads it back with valueOf,
        // so renaming a ShuffleMode constant makes old saved values throw
        // IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     * Shows the repeat mode on the repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // OFF dims the repeat icon, ONE_TRACK swaps to the repeat-one icon, ALL_TRACKS keeps
            // the repeat icon, and both active modes end with the primary tint below; unknown
            // modes fall back to the dimmed look and return.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = _secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = _primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = _primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(_secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Sets the repeat mode of the player and the playlist, saves it and shows the given message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service's repeat mode is set through its setter, while the local playlist only has
        // its field changed; both are then redrawn and saved.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Same enum-name storage as the shuffle mode; loadSavedRepeatMode parses it back
                // with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a confirmation dialog with OK and Cancel buttons.
     *
     * @param message        The message to display.
     * @param listener       The listener for both buttons.
     * @param cancelListener The listener called when the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; back or
        // an outside tap calls only cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into contentAdLayout once the superclass decides the delayed ad load is
        // due.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets the active state of the play/pause buttons.
     *
     * @param isPlaying {@code true} means the media is playing and the pause button should be made active; {@code false} means
     *                  the reverse.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the player is playing this screen's own playlist; in
        // every other case the play button shows. Example: the service plays another screen's
        // list, isPlaying is true but activePlayback is false, so play stays visible.
        boolean activePlayback = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(activePlayback ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(activePlayback ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used when the app may not modify system settings; the user must allow it on the system
     * screen, and onActivityResult with code 50 resumes the flow with the stored type and track.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the settings screen where the app may be allowed to modify system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package scheme opens the settings page for the named
                                // package.
                                intent.setData(Uri.parse("package:com.IxleRex"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Negative button clicked
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /*
     * Shows the given message in a toast, reusing the same toast.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored and leave any visible toast unchanged.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Made once with empty text; later calls only change the text and show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }

    /*
     * Returns the display name of the given ringtone type.
     */
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name for the error toasts; any other value
        // throws IllegalArgumentException, so callers must pass one of the three types.
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio492403_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /*
     * Returns whether the parent activity (if such exists) is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * Sets the track title (status) text.
     */
    private void setTrackTitle(String title) {
        // The text is stored even when the view is not found, so saved state and later comparisons
        // still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty AUTOMATIC playlist carrying the current modes and this class name, hands it
     * to the manager, and sends the resource array ids, the file name and SAVE_AFTER_EXPANDING as
     * extras. The result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both
     * hide the progress started here.
     */
    private void expandPlaylist() {
        // Start refreshing
        Intent intent = new Intent("com.IxleRex.Audio492403.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio492403_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();

        // This local list shadows the field; the screen's playlist changes only when the expanded
        // result arrives.
        Playlist playlist = builder.build();

        // Set before startService so the manager already holds the list when it handles the
        // intent.
        Audio492403_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492403_track_files);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492403_track_titles);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492403_track_descriptions);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492403_track_types);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shown at once if the menu exists, otherwise deferred until onCreateOptionsMenu.
        showRefreshProgress();
    }

    /*
     * Rebuilds the list view completely if the playlist has been reloaded.
     */
    private void refreshPlaylistView() {
        // Nothing to refresh before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, item click listener and context menu listener;
            // later calls only swap the adapter's playlist.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492403);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Position to where the list was before the refresh
        restoreListScroll();

        // Autoplay needs both a list and a connected service; when either is missing the flags
        // stay set for onServiceConnected to act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // The autoplay track was passed in with the intent that started the activity
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
                // !sameAsService). A stopped player always gets the autoplay track, a paused one
                // only when it holds a different list, and a player that is playing is never
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when the player was busy and nothing started, so a later refresh
                // does not interrupt playback with the old request.
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                // Select the first track and play it
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same test as for the autoplay track: the first track starts only if the player
                // is stopped, or is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            } else {
                // Neither flag set: returning skips the reset below, which has nothing to clear.
                return;
            }
            playFirstPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE; the scroll position and player state go to
        // getPreferences instead, a file private to this activity class.
        return getSharedPreferences("com.IxleRex.AudioActivity", MODE_PRIVATE);
    }

    /*
     * Return the repeat mode that was last saved for the activity (or the player).
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The playlist and service fallbacks run only when loadSavedRepeatMode returns null, which
        // happens only if getPrefs does. Before anything is saved, the preference default OFF is
        // returned even when the playlist holds another mode.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /*
     * Return the shuffle mode that was last saved for the activity (or the player).
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the preference default.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /*
     * Returns the repeat mode saved in the preferences.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode mode =  prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", String.valueOf(Playlist.RepeatMode.OFF.name())))
                : null;
        return mode;
    }

    /*
     * Returns the shuffle mode saved in the preferences.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same as loadSavedRepeatMode, read from the PLAYLIST_MODE key.
        Playlist.ShuffleMode mode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", String.valueOf(Playlist.ShuffleMode.SEQUENTIAL.name())))
                : null;
        return mode;
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved, which scrolls to the top.
            int firstCompletelyVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleItem);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example on an empty list; that is
            // stored as 0.
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == -1) {
                firstCompletelyVisibleItem = 0;
            }
            SharedPreferences listPreferences = getPreferences(MODE_PRIVATE);
            if (listPreferences != null) {
                SharedPreferences.Editor editor = listPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
                    if (playlist != null) {
                        // Player state name and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the row is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /*
     * Returns whether the current playlist is the active playlist in the service.
     */
    private boolean isCurrentPlaylistActive() {
        // False while unbound or before a playlist exists; the player-driven UI updates and the
        // service broadcasts are gated on this.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
     * Return whether settings modification permission exists.
     */
    private boolean canWriteSettings() {
        // Below API level M the permission to write settings needs no user step, so only newer
        // versions go to the system screen.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /*
     * Return whether the device has telephony, i.e. is not wi-fi only.
     */
    private boolean hasTelephony() {
        TelephonyManager tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so only a device reporting
        // PHONE_TYPE_NONE loses the ringtone option.
        return tmanager == null || tmanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Checks whether the main external storage is mounted
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Initiates the refresh progress action item.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the progress; with no menu yet the
            // request is stored for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later menu creation from restarting progress that has already
        // ended.
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // Looked up on every call because onStop clears seekBar. An inactive list gets zeroed
        // controls, the no_track title and a steady time.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service or an inactive list every control is reset, and startBlinking stops
            // the blink timer while leaving the time visible.
            if (audioService == null || !isCurrentPlaylistActive()) {
                // Disable the seek bar if this playlist isn't playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                // Notify that the dataset has changed to make sure the contents of the list view are refreshed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Until the service has a prepared track there is no duration or position, so only
                // the progress is zeroed.
                if (audioService.isPrepared()) {
                    // If we have a track, then we have things to set/update
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when the view was reset, no status exists, or the
                    // placeholder is showing; error messages and texts set by broadcasts are kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 marks an unknown position, shown as zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // If it's playing, update the seek bar
                    if (audioService.isPlaying()) {
                        // Starts progressUpdater, which reposts itself every second while the
                        // player reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Zero out the view
                    seekBar.setProgress(0);
                }
                // Installed again on each refresh; fromUser filters out the setProgress calls this
                // screen makes itself.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                // Seeking reaches the player only for the active list, while the
                                // time text follows the thumb either way.
                                audioService.seekTo(progress);
                            }
                            // Always update the current time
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

                // Set the state of the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /** Updates the player's position */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends quietly when the service or seek bar is gone; onStop nulls seekBar, which stops
            // the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // If it's playing, update the seek bar
                    if (audioService.isPlaying()) {
                        // Reposted every 1000 ms only while playing, so a pause or stop ends the
                        // updates until updatePlayerUi starts them again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void savePlaylist() {
        // Like expandPlaylist, the list is handed to the manager with setCurrentPlaylist before
        // startService; the manager writes it to PLAYLIST_FILENAME and reports PLAYLIST_SAVED.
        Intent intent = new Intent("com.IxleRex.Audio492403.PlaylistManager.action.SAVE", null, this,
                Audio492403_PlaylistManager.class);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio492403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Hands the given playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new list, and with no service playlist
        // the new list is handed over directly. Otherwise, unless the service list equals the
        // playlist field, an unrelated service list is left alone, and for the same playlist the
        // service's track position is carried into the new list before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    // A different list that isn't the same playlist is left alone
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list sits at index 3 and its item there matches the
                    // playing item, so 3 is kept for the new list. If it sat at -1 or the items
                    // differ, the playing item is looked up in the new list, first as an item and
                    // then by uri, say found at 5.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                // Look for the track by its URI
                                servicePlaylistIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index not valid in the new list, including -1 when the track is gone,
                    // leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The player's state is copied so the new list records whether its track is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over resets the start position to 0.
            audioService.startPosition = 0;
        }
    }

    /*
     * Stops the blink timer for flashing the time.
     */
    private void startBlinking() {
        // currentTimeView must already have been looked up. The view is made visible so the time
        // stays shown.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handle the user's click by playing the audio file.
     *
     * @param position The position of the item clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored and play nothing.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu of the list item at the given position.
     *
     * @param menu     The context menu.
     * @param position The position of the item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item's id is the row position and its group the action; an invalid position or a
        // missing playlist adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a missing one keeps only the generic
                // header.
                menu.add(INFO_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setRingtoneFromTrack.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Starts playing the item at the given index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The local cursor moves even when nothing can play, so the list still marks the
            // chosen row.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem currentItem = null;
        // recyclerView must already exist; the row's item comes from the adapter, which may hold
        // the service's playlist instance after onServiceConnected.
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(trackIndex);
        }
        // Playback starts only when the row has an item and a service is connected.
        if (currentItem != null && audioService != null) {
            // Tell the audio service what the current playlist is and start it playing
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            // The play action carries TRACK_INDEX and is sent with startService, so the service
            // stays started after this screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.IxleRex.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the cached title view makes updatePlayerUi look it up again and accept the
            // service's now playing text as the new title.
            trackTitleView = null;
            // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes
            // the UI once the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Force the new audio info to display in the view
                updatePlayerUi();
            }
        }
    }

    /**
     * Each tick applies blinkVisible and then flips it, so the current time alternates between
     * visible and invisible; it starts when the player pauses and is stopped by startBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Sets the current time view text.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /*
     * Sets the total time view text.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /*
     * Sets the given track as ringtone, notification sound or alarm sound.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for ringtones only; each failure shows a long toast and returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type go to SetRingtoneService;
                    // its outcome is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.IxleRex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onToolbarSwatchReady(int _500, int _700) {
        // -1 means no swatch color, and the controls keep their background.
        if (_500 != -1) {
            toolbarColor = _500;
            // Make the music controls match the toolbar color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The darker swatch color, or -1, decides the tint of the player controls.
        applyThemeColors(_700);
    }

    private void applyThemeColors(int _700) {
        // With no color given, the primary color becomes the toolbar theme's text color made
        // opaque; if the theme attribute does not resolve, the primary color keeps its current
        // value.
        if (_700 == -1) {
            int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                _700 = ThemeUtils.opaqueColor(ThemeUtils.getTextColor(this, themeAttrId));
                _primaryColor = _700;
            }
        } else {
            _primaryColor = _700;
        }
        // The secondary color starts equal to the primary and is derived from the theme text color
        // and the primary when the theme attribute resolves.
        _secondaryColor = _primaryColor;
        int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            _secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeAttrId), _primaryColor);
        }

        // Play, pause, previous and next, the title and both time texts take the primary color;
        // the shuffle and repeat indicators take the secondary one until updateShuffleIndicator or
        // updateRepeatIndicator retints them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of the text views
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(_primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(_primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(_secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(_secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(_primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen result is handled here; every result also goes on to the
        // superclass.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            // The permission is re-read rather than taken from resultCode. If now allowed and a
            // request is pending, applySoundTypeWithPermission resumes it, which may still ask for
            // storage permission; if refused, the pending state is dropped.
            if (canWriteSettings()) {
                // Do the work now that permission has been granted
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    applySoundTypeWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Handle button clicks.
     */
    @Override
    public void onClick(View view) {
        // Views with other ids fall through every branch and do nothing.
        if (view != null) {
            int id = view.getId();
            Intent intent = null;
            if (id == R.id.play) {
                // Play command
                if (audioService != null) {
                    // Tell the audio service what the current playlist is and start it playing
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Play hands this screen's list to the service first, then sends the play
                    // action with the current index, or 0 without a playlist, and player type 0.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.IxleRex.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause command
                if (audioService != null) {
                    // Pause and stop go to whatever list the service is playing, with no check
                    // that it belongs to this screen.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop command
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous track command
                if (isCurrentPlaylistActive()) {
                    // With this list active the service changes track; otherwise only the local
                    // cursor moves and the rows redraw, with no playback.
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // This list isn't playing: just step back
                    playlist.previous();
                    // Update the view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next track command
                if (isCurrentPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // This list isn't playing: just advance
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Update the view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle the repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and
                // announced by a toast.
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
                }
            }
        }
    }

    /**
     * Called when a context menu item is selected
     *
     * @param item The selected item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items without an id are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // The group selects the action and the item id, the row position set in
        // onCreateItemContextMenu, selects the track.
        int groupId = item.getGroupId();
        switch (groupId) {
            case INFO_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem itemInfo = playlist.getItem(itemId);
                    if (itemInfo != null) {
                        // The track info is loaded while the progress dialog is shown
                        pendingTrackInfoItem = itemInfo;
                        // Showing the progress dialog runs onPrepareDialog, which starts loading
                        // the pending item's info.
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;
            case DELETE_CONTEXT_MENU_ID:
                // Delete the cached file of the track
                if (playlist != null) {
                    AudioItem itemInfo = playlist.getItem(itemId);
                    if (itemInfo != null) {
                        // A bound cache service is called directly; otherwise an intent starts the
                        // service to do the same work.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(itemInfo.uri);
                        } else {
                            // Have the cache service delete the file
                            Intent cacheService = new Intent("com.IxleRex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheService.putExtra("com.IxleRex.extra.FROM_URI", itemInfo.uri);
                            startService(cacheService);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_CONTEXT_MENU_ID:
                // Cancel the download of the track
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemInfo = playlist.getItem(itemId);
                    if (itemInfo != null) {
                        // Cancelling needs the bound service; without it the selection does
                        // nothing.
                        audioCacheService.cancelDownload(itemInfo.uri);
                    }
                }
                break;
            case DOWNLOAD_CONTEXT_MENU_ID:
                // Download the track if it can be downloaded and isn't a stream
                if (playlist != null) {
                    AudioItem itemInfo = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are downloaded; the intent
                    // form sets AUTOPLAY to false.
                    if (itemInfo != null &&
                            itemInfo.isDownloadable() && !itemInfo.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(itemInfo.uri);
                        } else {
                            Intent cacheService = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheService.putExtra("com.IxleRex.extra.FROM_URI", itemInfo.uri);
                            cacheService.putExtra("com.IxleRex.extra.AUTOPLAY", false);
                            startService(cacheService);
                        }
                    }
                }

                break;
            case DOWNLOAD_AND_PLAY_CONTEXT_MENU_ID:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem itemInfo = playlist.getItem(itemId);
                    if (itemInfo != null &&
                            itemInfo.isDownloadable() && !itemInfo.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), because
                        // PendingIntents with equal intents and the same code are treated as one
                        // and share their extras.
                        int autoplayIntentRequestCode = RequestCodes.next();
                        Playlist playlist1 = playlist;
                        String title = itemInfo.title;
                        // Set up autoplay
                        Intent autoplayIntent = new Intent("com.IxleRex.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent targets AudioService by class and names the track index,
                        // player type 0, the playlist id, the manager's action prefix and, when
                        // present, the title.
                        autoplayIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", itemId);
                        autoplayIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null) {
                            autoplayIntent.putExtra("com.IxleRex.extra.PLAYLIST_ID", playlist1.id);
                        }
                        autoplayIntent.putExtra("com.IxleRex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio492403_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.IxleRex.extra.TITLE", title);
                        }
                        // Set a pending intent for loading the playlist
                        Intent loadIntent = Audio492403_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The load intent for PLAYLIST_FILENAME travels inside the play intent as
                        // a PendingIntent with its own request code.
                        int loadIntentRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentRequestCode, loadIntent, 0);
                        autoplayIntent.putExtra("com.IxleRex.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, autoplayIntentRequestCode, autoplayIntent, 0);
                        // The play PendingIntent goes to the cache service with the download
                        // request, through the bound service or as the AUTOPLAY_INTENT extra.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(itemInfo.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheService = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.IxleRex.extra.FROM_URI", itemInfo.uri);
                                cacheService.putExtra("com.IxleRex.extra.AUTOPLAY", true);
                                cacheService.putExtra("com.IxleRex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheService);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Start and play both run playTrackAt on the chosen row.
            case START_CONTEXT_MENU_ID:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PLAY_CONTEXT_MENU_ID:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_CONTEXT_MENU_ID:
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when this list is the service's and the chosen row
                    // is its current track.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case STOP_CONTEXT_MENU_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case RESET_POSITION_CONTEXT_MENU_ID:
                if (audioService != null && playlist != null){
                    boolean refresh = false;
                    // The current track of the active list is rewound in the player and its stored
                    // progress reset; any other row only has its stored progress reset, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {// Notify that the dataset has changed to make sure the contents of the list view are refreshed.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case ALARM_SOUND_CONTEXT_MENU_ID:
                if (alarmMenuEnabled) {
                    // With system settings writable the flow goes straight to the storage
                    // permission check; otherwise the user is first sent to the write-settings
                    // screen.
                    if (canWriteSettings()) {
                        applySoundTypeWithPermission(WRITE_SETTINGS_FOR_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(WRITE_SETTINGS_FOR_ALARM, itemId);
                    }
                }
                break;

            case NOTIFICATION_SOUND_CONTEXT_MENU_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundTypeWithPermission(WRITE_SETTINGS_FOR_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(WRITE_SETTINGS_FOR_NOTIFICATION, itemId);
                    }
                }
                break;

            case RINGTONE_CONTEXT_MENU_ID:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundTypeWithPermission(WRITE_SETTINGS_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(WRITE_SETTINGS_FOR_RINGTONE, itemId);
                    }
                }
                break;

            case SHARE_CONTEXT_MENU_ID:
                Intent shareIntent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String listeningTo = buildListeningText(selectedItem);
                            // An empty text falls back to naming the app.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                            }
                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the creation of our main activity
     *
     * @param savedInstanceState The previous state if there is one
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492403_activity_title);

        // The ViewStub is replaced by the music_controls layout; NO_ID as the inflated id keeps
        // the ids set inside that layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons
        if (playButton == null) {
            // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons
            // only need their listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Activate the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is taken to be present in audio_main, as it is used without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once for the share fallback text.
        if (appTitleRes == -1) {
            appTitleRes = AppUtils.getAppLabelRes(this);
        }

        // Local flag that also becomes true when a restored info load was in progress; it forces
        // the playlist load below to use age 0.
        boolean showingTrackInfo = false;

        // Restore the state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            // Info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Status
            statusText = savedInstanceState.getString("StatusText");
            // The restored status goes straight to the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically when the activity was opened for it
        final Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack of -1, or no extra, means no track starts on its own.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When the manager is already loading, no second request is sent and the pending result
        // arrives through PlaylistManagerReceiver.
        if (!Audio492403_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492403_track_types,
                    R.array.Audio492403_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist if it is less than a day old
                long minAge = 86400000L;
                // A dialog that was showing, or a restored info load, forces age 0.
                if (this.showingTrackInfo || showingTrackInfo) {
                    // 0 makes sure it loads
                    minAge = 0;
                }
                loadPlaylist(minAge);
            } else {
                // Static list: just populate it now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A static list is built from the four resource arrays with the saved modes; since
                // the service is bound only in onStart, refreshPlaylistView here just sets the
                // adapter and autoplay waits for onServiceConnected.
                builder.name = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio492403_track_files,
                        R.array.Audio492403_track_titles,
                        R.array.Audio492403_track_descriptions,
                        R.array.Audio492403_track_types);
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A restored bundle already carries the expandable and refresh flags; a fresh start
            // must compute them.
            if (savedInstanceState == null) {
                // Still need to know if the list is expandable
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio492403_track_types,
                        R.array.Audio492403_track_files);
            }
            // A running expansion restarts the toolbar progress on the new screen.
            if (Audio492403_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the stream to this view's stream so that the volume is controlled, not the ringtone
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the rotation so we can figure out if it changes
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, leaving displayRotation at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors are set once from the theme before any toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Creates the specified dialog if it's a known one; otherwise, we call super.
     *
     * @param id The dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id is built once until removeDialog is called, while onPrepareDialog fills it on
        // every show; unknown ids go to the superclass.
        Dialog alert;
        switch (id) {
            default:
                alert = super.onCreateDialog(id);
                break;

            case INFO_DIALOG_ID:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                alert = builder.create();
                break;
            case PROGRESS_DIALOG_ID:
                // Progress while the track info is loaded
                final ProgressDialog dialog = new ProgressDialog(this);
                alert = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a load runs stops the task and removes the dialog; with
                        // no loader, cancel only dismisses it.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
        }
        return alert;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Share is pinned as an always-visible action with its own icon when showShareAction
            // is set, and removed otherwise.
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

        // The refresh item exists only for expandable lists; a progress request made before this
        // point starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // With no refresh item, later progress calls only set startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback does not act on a destroyed screen;
        // audioService is cleared to drop the reference.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handled items return true; shuffle items and unknown ones go on to the superclass as
        // well.
        boolean handled = true;
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded list arrives.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat items act only when a playlist exists; otherwise the superclass gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Also passed on to the superclass
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Also passed on to the superclass
                handled = false;
                break;

            default:
                handled = false;
                break;

            case R.id.share:
                Intent shareIntent = null;
                String listeningTo = "";
                // The service's now playing text is preferred, skipping the no_track placeholder,
                // and a URL item's uri is appended; without a prepared player the playlist's
                // current item is described, and the app name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // If we should add the URI, then add it
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                // Stop command
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so the list reopens at the same row.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case INFO_DIALOG_ID:
                // Nothing is filled unless the info dialog is meant to be visible and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                // Title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows track_has_no_title.
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, server info and description follow one rule: heading,
                // divider line and text show only when the value is non-empty and are hidden
                // otherwise, so values emptied by a newer load stay hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }

                }

                // Album
                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }

                }

                // Year
                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }

                }

                // Shoutcast info
                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }

                }

                // Description
                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            // Scroll back to the saved position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }

                }
                break;

            // Runs each time the progress dialog is shown and starts one loader for the pending
            // item; its callback removes this dialog and shows the info dialog.
            case PROGRESS_DIALOG_ID:
                // Start loading the info of the pending item
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams ask their server for status unless the same uri failed last
                    // time; other items are read through a metadata task.
                    if (item.type.isLiveStream()) {
                        // A stream must go to the Internet and get its track's info
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask2.Callback callback = new StreamInfoTask2.Callback() {
                                @Override
                                public void onInfo(ShoutcastInfo info) {
                                    // A null or empty result marks this uri so the next request
                                    // for it skips the fetch.
                                    if (info == null || info == ShoutcastInfo.empty()) {
                                        // Remember the stream whose status could not be read
                                        lastBadHtml = item.uri;
                                    }
                                    // This dismisses the progress dialog
                                    showTrackInfo(item, info);
                                }
                            };
                            // Kept in trackInfoLoader so cancelling the dialog or destroying the
                            // screen can stop it.
                            StreamInfoTask2 streamLoader = new StreamInfoTask2(callback);
                            trackInfoLoader = streamLoader;
                            streamLoader.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        TrackInfoTask.MetadataListener callback = new TrackInfoTask.MetadataListener() {
                            @Override
                            public void onMetadata(final String title, final String album, final String artist,
                                                    final String year) {
                                // Cleared before posting so a save in the meantime does not
                                // restart a finished load.
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                            // An empty tag title falls back to the item's own
                                            // title, and server info is emptied for non-stream
                                            // items.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        // A file may either be internal to the APK or local to the device
                        if (item.isAsset()) {
                            // Assets are opened as file descriptors from the APK, and the task is
                            // run with that descriptor.
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoLoader = task;
                            try {
                                String uri = item.uri;
                                // playlist can still be null while it loads. With folder "tracks"
                                // and URI "a.mp3" the asset opened is "tracks/a.mp3". A null or
                                // empty folder opens the URI unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException e) {
                                // The loader and pending item are cleared so that a later save
                                // does not store a request that cannot succeed. The progress
                                // dialog is removed when the message is shown.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                            Toast.makeText(Audio492403.this, R.string.track_info_unreadable, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are read from their uri by StreamInfoTask.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoLoader = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item only a short toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio492403.this, R.string.no_track_selected_to_load, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Checks the radio item matching the saved shuffle and repeat modes each time the
                // menu is about to show.
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatModeItem = null;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code relates to a permission check that resulted in a pending permission request
        switch (requestCode) {
            // Only the first result is checked, as each request asks for a single permission; the
            // sound is set for the stored track.
            case WRITE_SETTINGS_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_SETTINGS_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_SETTINGS_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes not issued here go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every code, granted or not.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists need this: ads are cleared, an EXPANDED status starts a new
        // expansion, a SAVED one reloads the file with a limit of 86400000 ms (24 × 60 × 60 ×
        // 1000), and any other status does nothing.
        if (playlistExpandable) {
            AdManager.clearAds();

            PlaylistStatus status = Audio492403_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is less than a day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over a retained instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a load is running, and onCreate uses it to force a
        // fresh load.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Status
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // onCreate restores this and shows it straight away.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is read again on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // One guard covers both bindings, and onStop unbinds both under the matching check.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Bind to the service
            Intent intent = new Intent("com.IxleRex.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 matches the value sent with the play intents in this class.
            intent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with a plain class intent.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Create the audio service receiver
        if (audioServiceReceiver == null) {
            // Each receiver is created only when null, so once per start, and accepts DEFAULT
            // category intents with the listed actions.
            IntentFilter intentFilter = new IntentFilter("com.IxleRex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.IxleRex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.IxleRex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.IxleRex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create the set ringtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.IxleRex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.IxleRex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results for this screen's prefix: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.IxleRex.Audio492403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.IxleRex.Audio492403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.IxleRex.Audio492403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.IxleRex.Audio492403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.IxleRex.Audio492403.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Update the UI
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        // The expandable list is saved unless the manager is already saving it.
        super.onStop();
        // If the playlist is expandable and is not being saved already, save it
        if (playlistExpandable && !Audio492403_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancel the cache refresh
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding both connections clears both flags, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views cached in fields are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Any running refresh animation ends with the screen.
        hideRefreshProgress();
    }

    /**
     * Handles changes to the audio service, reflecting those changes on the view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action and, if not current, bail
            String action = intent.getAction();
            // Broadcasts about any list other than this screen's active one are ignored.
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.IxleRex.broadcast.STATE_CHANGED".equals(action)) {
                // State changed: update the buttons, the time and the title
                String state = intent.getStringExtra("com.IxleRex.extra.STATE");
                intent.getIntExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on anything
                // else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Playing: a full refresh restarts the progress updates, the pause button
                    // shows and the blinking stops.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    // Paused: the play button shows and the current time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped: progress and time reset, blinking stops, and a real title is
                    // blanked while the placeholder stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing: the pause button already shows, and progress resets for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        // Reset the progress and current time to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Notify that the dataset has changed to make sure the contents of the list view are refreshed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change rebinds the rows.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.IxleRex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed: update the current time display
                if (seekBar != null) {
                    // Position updates need a seek bar already looked up; after onStop they are
                    // dropped.
                    int position = intent.getIntExtra("com.IxleRex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.IxleRex.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While stopped, a real text becomes empty
                // unless the placeholder is showing; example: stopped with title "Song A", new
                // text "Song B" gives "", but with no_track shown it gives "Song B".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Don't show the text while stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.IxleRex.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change
            } else if ("com.IxleRex.broadcast.ERROR".equals(action)) {
                // Error
                String error = intent.getStringExtra("com.IxleRex.extra.ERROR_MESSAGE");
                // Error messages replace the title; a missing message leaves it.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.IxleRex.Audio492403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the player is using this playlist (or none at all)
                boolean continuePlayerPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // continuePlayerPlaylist was decided against the old list, and the modes are read
                // before the swap so the saved preferences carry over to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio492403_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the redraw so the rows show the track the
                    // service is on.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again with the modes applied.
                    savePlaylist();
                    // When the player held this list or none, it receives the new instance from
                    // position 0.
                    if (continuePlayerPlaylist) {
                        // Give the player the reloaded playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // A paused player restarts the blinking time, as on connection.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        switch (playbackState) {
                            case Paused:
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                                break;
                        }
                    }
                }
            } else if ("com.IxleRex.Audio492403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.IxleRex.Audio492403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: the same steps as loaded, without saving here, since the expand
                // request already asked for a save after expanding; the progress is hidden even
                // when no list came back.
                boolean continuePlayerPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio492403_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (continuePlayerPlaylist) {
                        // Give the player the expanded playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.IxleRex.Audio492403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.IxleRex.Audio492403.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status
                String statusReport = intent.getStringExtra("com.IxleRex.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, ending the refresh progress.
                if (statusReport != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusReport);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Cancel the progress
                            hideRefreshProgress();
                            break;
                        default:
                            break;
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.IxleRex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown when the ringtone was set
            } else if ("com.IxleRex.SetRingtoneService.ERROR".equals(action)) {
                // Nothing is shown on errors
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player.
     * doInBackground reads the activity's fields off the UI thread, so activity must be set before
     * execute; onPostExecute redraws the rows on the UI thread if any record changed and the task
     * was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio492403 activity;

        @Override
        protected Object doInBackground(Object... items) {
            // Reconciles the cache states of the playlist's items with the cached files and the player
            boolean refreshView = false;
            // Without both a playlist and the cache service there is nothing to check and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache and auto download settings are read once per run.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, comparing with AudioItem.empty() makes
                    // sameTrack false for every row.
                    AudioItem currentItem = isSameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Stop when cancelled
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem info = activity.audioCacheService.getCacheItem(url);
                                // A flagged item keeps its flag only if its file is kept and still exists
                                if (info.downloaded) {
                                    // A flagged item loses its flag when caching is off, its file
                                    // name is empty, or the file is gone.
                                    if (!keepCache || !(activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(info.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        refreshView = true;
                                    }
                                } else {
                                    // A downloaded item is flagged if its file is kept and exists, otherwise reset
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        // An unflagged item in DOWNLOADED state gets the flag when
                                        // its file is kept and exists, and is reset to NONE
                                        // otherwise; either way the rows are refreshed.
                                        if (keepCache && (activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getFilePath(info.fileName)).exists()))) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        refreshView = true;
                                    }
                                }
                                // Read from the info fetched before the updates above.
                                CacheItem.CacheState preState = info.state;
                                // With auto download on, queued items that are downloadable and
                                // not live streams restart; a PLAYING or STREAMING record for any
                                // track the service is not playing becomes STOPPED.
                                if (autoDownload && preState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (preState == CacheItem.CacheState.PLAYING || preState == CacheItem.CacheState.STREAMING) {
                                    if (!isSameAsService || !sameTrack) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        refreshView = true;
                                    }
                                }
                            }
                            // Select the current item as playing, streaming or paused
                            if (isSameAsService && sameTrack) {
                                // The service's current track is marked STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped player leaves its
                                // record as is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshView = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    refreshView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run and no playing states change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Stop when cancelled
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem info = activity.audioCacheService.getCacheItem(url);
                                // A flagged item keeps its flag only if its file is kept and still exists
                                if (info.downloaded) {
                                    if (keepCache && (activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(info.fileName)).exists()))) {
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        refreshView = true;
                                    }
                                } else {
                                    // A downloaded item is flagged if its file is kept and exists, otherwise reset
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCache && (activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getFilePath(info.fileName)).exists()))) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        refreshView = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // True when any record changed, boxed as a Boolean for onPostExecute.
            return refreshView;
        }

        @Override
        protected void onCancelled() {
            // If cancelled, do nothing
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean refreshView = (Boolean) result;
            // A cancelled task skips the redraw even if records changed.
            if (!isCancelled()) {
                if (refreshView && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
