/*
 * Runs a screen that lists the tracks of one playlist and drives playback, downloads and ringtone
 * setting through background services. onStart binds AudioService and AudioCacheService and
 * registers local broadcast receivers. onStop saves an expandable playlist, unbinds both services
 * and unregisters the receivers, so service calls only work between those callbacks and after the
 * connections report in. The playlist is either built straight from resource arrays or comes from
 * Audio492405_PlaylistManager, which is started with LOAD, SAVE or EXPAND intents and answers
 * through PlaylistManagerReceiver. Service broadcasts flow into AudioServiceReceiver, which
 * updates the title, seek bar, buttons and list highlight, while shuffle and repeat modes live in
 * shared preferences.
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
import android.support.v4.content.ContextCompat;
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
import com.IxleRex.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and also receives the adapter's
 * row clicks and context-menu requests. A row's position is stored as the context menu item id,
 * and onContextItemSelected reads it back from getItemId, so that id always carries a track index
 * rather than a menu constant.
 */
public class Audio492405 extends AndromoActivity implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

//<editor-fold desc="Variables">

    int appTitleRes = -1;

    /**
     * The three REQUEST_WRITE_* values do double duty: each is the runtime permission request code
     * and the value kept in pendingRequestType, which is how onRequestPermissionsResult knows
     * which sound type to set. REQUEST_APP_DETAILS_WRITE_SETTINGS is the activity result code used
     * when the system write-settings screen is opened.
     */
    private final static int REQUEST_WRITE_RINGTONE = 1;
    private final static int REQUEST_WRITE_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_ALARM = 3;
    private final static int REQUEST_APP_DETAILS_WRITE_SETTINGS = 50;

    /**
     * These constants are used as the group id of context menu items, because the item id slot
     * already holds the track position; onContextItemSelected switches on getGroupId.
     * onCreateItemContextMenu adds the track info, ringtone, notification, alarm and share groups,
     * and every group listed here has a case in onContextItemSelected.
     */
    private final static int MENU_SET_RINGTONE = 1;
    private final static int MENU_SET_NOTIFICATION = 2;
    private final static int MENU_SET_ALARM = 3;
    private final static int MENU_SHARE = 4;
    private final static int MENU_TRACK_INFO = 6;
    private final static int MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_DOWNLOAD = 12;
    private final static int MENU_CANCEL_DOWNLOAD = 13;
    private final static int MENU_PLAY = 14;
    private final static int MENU_RESUME = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_REWIND = 18;
    private final static int MENU_DELETE = 19;

    /**
     * 86400000 ms is 24 hours. It is the maximum age handed to the playlist manager's LOAD action
     * from onCreate and onRestart; onCreate passes 0 instead when it is restoring track-info
     * state.
     */
    private final static long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;

    /**
     * Hold a ringtone request across the permission dialog or the settings screen so it can resume
     * afterwards; -1 in either field means nothing is pending. Every way out of the permission
     * flow, including cancel and the default dialog button, sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Ids for the managed dialogs. Showing PROGRESS_DIALOG is what starts the metadata fetch,
     * because onPrepareDialog launches the task, and TRACK_INFO_DIALOG is filled from the
     * trackInfo* fields each time it is prepared.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    private static boolean enabled = true;

    /**
     * The local broadcast manager is obtained in onCreate and is used by onStart and onStop to
     * register and unregister the three receivers; each receiver field is null while it is not
     * registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * serviceBound and bindingInProgress together keep onStart from binding the audio connection a
     * second time before onServiceConnected has run; playTrackAt also sets bindingInProgress when
     * it binds. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindingInProgress = false;

    /**
     * playlistExpandable says the playlist is produced by the playlist manager rather than built
     * inline from resources, and it decides whether onStop saves and onRestart reloads.
     * needRefreshAction keeps the refresh menu item. startProgressWhenReady remembers a spinner
     * request made before onCreateOptionsMenu has set refreshMenuItem.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;

    private int toolbarColor;
    /**
     * Both colors start from a fixed ARGB value and are replaced by applyThemeColors, which
     * onCreate calls with -1 and onToolbarSwatchReady calls with the toolbar text color.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Text for the track info dialog. onTrackInfoReady fills these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState and onCreate carry them through recreation so a
     * dialog that was open is redrawn with the same content and scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * mMetadataTask is the fetch in flight; it is cancelled when the progress dialog is cancelled
     * or the activity is destroyed. lastBadHtml is the last live-stream uri that returned no
     * stream info, so a repeat request skips the network fetch. pendingTrackItem is the track
     * whose info is being fetched and is saved across recreation.
     */
    TrackInfoTask mMetadataTask;
    volatile String lastBadHtml;
    AudioItem pendingTrackItem;

    private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();

    /**
     * One toast is reused by showToast so rapid mode toggles replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheStatus audioCacheStatus;

    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private boolean showShareAction = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheSyncTask cacheSyncTask;

    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from metadata
     * callbacks run on the main thread where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * either in onServiceConnected or in refreshTrackList, and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    // Toggles the current time text on and off
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run applies the current flag and then flips it; since blinkVisible starts
            // false, the first run hides the time text and the next one shows it again.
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

    /**
     * Refreshes the seek bar and elapsed time from the service once a second. It reschedules
     * itself on the seek bar only while the service reports playing, so the ticking stops on its
     * own after a pause or stop and is restarted by updatePlaybackUi.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the bar still receives -1 and
                    // the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

//</editor-fold>

//<editor-fold desc="Background Threads">

    private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo shoutcastInfo, final TrackInfo tags) {
        // Called from the metadata task's listener. tags are a file's, null for a stream or an
        // unread file. The task and pending item are cleared at once, and all view work runs on
        // the main thread through uiHandler.
        mMetadataTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String shoutcast;

                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // counts as empty. When the stream reports a title it is added under the track
                    // title, for example a track titled Radio with stream title News becomes
                    // Radio, two line breaks, News.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String NL = System.getProperty("line.separator");

                        trackInfoTitle = (shoutcastInfo.getTitle().length() > 0
                                ? item.title + NL + NL + shoutcastInfo.getTitle() : item.title);

						// A non-zero status is shown as online and zero as offline; the listener
						// counts and bitrate follow, one per line, formatted by the string
						// resources.
						shoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + NL;

						shoutcast += getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + NL;
						shoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + NL;
						shoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + NL;
						shoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // File tags fill artist, album and year; with null tags, as for a stream,
                    // those fields become empty strings and their sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // A live stream whose fetch produced no stream info has its uri remembered, so
                    // the next info request for the same uri skips the fetch and reports the empty
                    // info at once.
                    if (isNewHtml(item.uri) && item.type.isLiveStream()
                            && ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()))) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

//</editor-fold>

    private boolean isNewHtml(String htmlString) {
        // False for a null uri or for the uri stored in lastBadHtml; for example, after a station
        // at uri X failed once, isNewHtml(X) is false until another uri fails.
        return ((htmlString != null)
                && !htmlString.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds for it exists on disk; an unbound cache makes every cached file count as missing.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * audio service's playback state, then redraws the list if anything changed. Its activity
     * field has to be set before execute, and onStop cancels the task held in cacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492405 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean itemsChanged = false;

            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // currentItem is the service's track only when the service is playing this
                    // same playlist; otherwise the empty item is used so that no row matches it.
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = (isActivePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());

                    int nTracks = activity.playlist.size();

                    for (int i = 0; (i < nTracks) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // A record marked downloaded keeps the mark only while caching is
                                // enabled and its file exists. A record in state DOWNLOADED
                                // without the mark gets the mark back when the file exists, or is
                                // reset to NONE; either way the list needs redrawing.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }

                                    itemsChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams start downloading. Otherwise a PLAYING or
                                // STREAMING mark left on a row that is not the service's current
                                // track is turned into STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isActivePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The service's current track then receives STREAMING or PLAYING while
                            // playing, or PAUSED while paused, overriding whatever state the
                            // record held.
                            if (isActivePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }

                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the downloaded-flag repair runs. The
                    // continue statements skip records that are already consistent, so
                    // itemsChanged becomes true only when a record was rewritten.
                    int nTracks = activity.playlist.size();

                    for (int i = 0; (i < nTracks) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                itemsChanged = true;
                            }
                        }
                    }
                }
            }

            // Returned as Object because the task is a raw AsyncTask; onPostExecute casts it back
            // to Boolean.
            return itemsChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone; otherwise the whole adapter is redrawn once
            // if any record changed.
            if (!isCancelled()) {
                boolean itemsChanged = (Boolean) result;

                if (itemsChanged) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

//<editor-fold desc="Power Management">

    @Override
    protected void onUserLeaveHint() {
    }

//</editor-fold>

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // True when the device has a phone radio, or when this cannot be determined
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for a track. For title Song with artist A and year 1999 but no album,
     * the text is Song (A, 1999); with no artist, album or year it is just Song. URL tracks get
     * the uri appended after a space. When the title is empty the uri is used alone, and the
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String artist = "";

        if (trackItem != null) {
            String title = trackItem.title;

            if ((title != null) && (title.length() > 0)) {
                String trackArtist = trackItem.artist;
                String trackAlbum = trackItem.album;
                String trackYear = trackItem.year;

                boolean hasArtist = ((trackArtist != null)
                        && (trackArtist.length() > 0));
                boolean hasAlbum = ((trackAlbum != null)
                        && (trackAlbum.length() > 0));
                boolean hasYear = ((trackYear != null)
                        && (trackYear.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    artist = title + " (";

                    if (hasArtist) {
                        artist += trackArtist;

                        if (hasAlbum) {
                            artist += ", " + trackAlbum;
                        }

                        if (hasYear) {
                            artist += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        artist += trackAlbum;

                        if (hasYear) {
                            artist += ", " + trackYear;
                        }
                    } else {
                        if (hasYear) {
                            artist += trackYear;
                        }
                    }

                    artist += ")";
                } else {
                    artist = title;
                }

                if (trackItem.isUrl()) {
                    artist += (artist.length() > 0 ? " " : "") + trackItem.uri;
                }
            } else if (((title = trackItem.uri) != null) && (title.length() > 0)) {
				artist = trackItem.uri;
            }
		}

        String nowPlaying = getString(R.string.listening_to, artist);

        return nowPlaying;
    }

//<editor-fold desc="AudioListAdapter.ItemClickListener">

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the no-position value a recycler view reports for a row
        // being removed, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

//</editor-fold>

//<editor-fold desc="AudioListAdapter.ContextMenuListener">

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the per-track menu only for a valid index. Every item uses the position as its
        // id, and the ringtone entry appears only on devices that report a phone radio, matching
        // the later check in setRingtone.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE,    // Group
                        position,              // ID
                        0,                     // Order
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_SET_NOTIFICATION,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_SET_ALARM,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

//</editor-fold>

//<editor-fold desc="ContentActivity Overrides">

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492405_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

//</editor-fold>

//<editor-fold desc="ParentActivity Overrides">

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

//</editor-fold>

//<editor-fold desc="AndromoActivity Overrides">

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

//</editor-fold>

//<editor-fold desc="AndromoToolbarActivity Overrides">

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int primaryTextRgb) {
        // A swatch of -1 means none was found, so the player bar keeps its background; the
        // toolbar's text color still becomes the accent via applyThemeColors.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);

            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryTextRgb);
    }

//</editor-fold>

//<editor-fold desc="Lifecycle Overrides">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Audio492405_activity_title);

        // The controls stub is inflated here with its inflated id set to no id, so the inflated
        // root keeps the id given in its own layout instead of taking the stub's. If inflation
        // yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1); // = [View.NO_ID]

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already held, and the activity handles their
        // clicks in onClick by view id.
        if (playButton == null) {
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The recycler gets a linear layout manager kept in layoutManager, which
        // restoreScrollPosition and saveListPosition use for the stored list index.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppUtils.getAppLabelRes(this);
    	}

        // Set when track info was being shown or fetched before the restart
    	boolean refreshList;

    	// Restores the state written by onSaveInstanceState using the same keys. A restored status
    	// text is put back into the title at once so it shows before the service connects.
    	if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshList = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                refreshList = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            refreshList = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

    	// When the playlist manager is idle, an expandable playlist is loaded from its saved file,
    	// with a maximum age of 0 while track-info state is being restored, and a fixed playlist
    	// is built here from the four resource arrays and shown at once. When the manager is busy,
    	// its result arrives later through PlaylistManagerReceiver, and only an expansion shows
    	// the refresh spinner.
    	if (!Audio492405_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492405_track_types,
                    R.array.Audio492405_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = ((showingTrackInfo || refreshList)
                        ? 0L
                        : PLAYLIST_EXPIRATION_MILLISECS);

            	loadPlaylistIfStale(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio492405/playlist_5";
                builder = builder.fromResources(this,
                        R.array.Audio492405_track_files,
                        R.array.Audio492405_track_titles,
                        R.array.Audio492405_track_descriptions,
                        R.array.Audio492405_track_types);

                builder.buildMode = Playlist.BuildMode.AUTOMATIC;
                builder.shuffleMode = getShuffleModePreferenceOrDefault();
                builder.repeatMode = getRepeatModePreferenceOrDefault();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();
                refreshTrackList();
            }
    	} else {
    		if (savedInstanceState == null) {
                // On a fresh start during a busy manager, expandability is computed here so the
                // refresh action appears; a restored bundle already supplied both values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492405_track_types,
                        R.array.Audio492405_track_files);
            }

            if (Audio492405_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
    	}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is kept in displayRotation, declared below.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

//</editor-fold>

//<editor-fold desc="UI Events">

    private int displayRotation = -1;

    @Override
    public void onClick(View v) {
        if (v != null) {
        	final int id = v.getId();

        	// Play hands the activity's playlist to the service and starts its play action at the
        	// playlist's current index, or 0 with no playlist, with player type 0. Nothing happens
        	// while the service is not bound.
        	if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());

                    playIntent.putExtra("com.IxleRex.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));

                    playIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are sent to the
                // service; otherwise only the activity's playlist cursor moves and the list is
                // redrawn to move the highlight.
                if (isCurrentPlaylistActive()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                // preference rather than the playlist's own field.
                Playlist.ShuffleMode currentShuffle = getShuffleModePreferenceOrDefault();

                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each step.
                Playlist.RepeatMode currentRepeat = getRepeatModePreferenceOrDefault();

                switch (currentRepeat) {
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
	}

    /**
     * Produces audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position placed there by onCreateItemContextMenu; an id of -1
        // goes to the superclass instead.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
        	return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
			// Track info only records the item and shows the progress dialog; onPrepareDialog for
			// that dialog starts the actual fetch.
			case MENU_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(trackIndex);

                    if (item2 != null) {
                        pendingTrackItem = item2;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
			// Setting a sound first needs the write-settings permission; without it the user is
			// sent to the system settings screen, and onActivityResult resumes with the stored
			// type and index.
			case MENU_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case MENU_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM, trackIndex);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);

                        if (trackItem != null) {
                            // Falls back to the app name when the track text comes out empty.
                            String nowPlaying = buildNowPlayingText(trackItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appTitleRes));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a track and plays it afterwards. A play intent for AudioService is built
            // with the track index, playlist id, manager prefix, title and a pending intent that
            // reloads the saved playlist file, then wrapped in a PendingIntent under a fresh
            // request code, so requests for different tracks do not replace each other. The cache
            // service fires it when the download finishes.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackIndex);

                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = trackItem.title;

                        // Intent the audio service receives once the download can be played
                        Intent parentIntent = new Intent("com.IxleRex.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        parentIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", trackIndex);
                        parentIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            parentIntent.putExtra("com.IxleRex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        parentIntent.putExtra("com.IxleRex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio492405_PlaylistManager.getActionPrefix());

                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            parentIntent.putExtra("com.IxleRex.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Audio492405_PlaylistManager.createLoadIntent(this,
                                "Audio492405_playlist.json");

                        parentIntent.putExtra("com.IxleRex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                parentIntent, 0);

                        if (autoplayIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same uri and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.IxleRex.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.IxleRex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.IxleRex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    // Plain download for non-live downloadable tracks, through the bound cache
                    // service when available or else by starting the service with a DOWNLOAD
                    // intent and autoplay off.
                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.IxleRex.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.IxleRex.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the request does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_RESUME:
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
            	// Pause and stop act only when the service is playing this playlist and the row is
            	// its current track. The start position and pending resume are cleared first so
            	// the service does not later restart from an old offset.
            	if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            	break;
            case MENU_STOP:
            	if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            	break;
        	case MENU_REWIND:
                if ((audioService != null) && (playlist != null)) {
                    boolean update = false;

                    // Rewinding the current track seeks the service to 0 and zeroes the stored
                    // progress; for another track only the stored progress is zeroed, which needs
                    // the cache service. The list is redrawn only if something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        }

                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        // Deletes the cached file directly through the bound cache service, or by
                        // starting it with a DELETE intent.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.IxleRex.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.IxleRex.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

    /**
     * Second step of setting a sound, after write-settings access. Without storage permission, the
     * request is made either directly or after a rationale dialog, using the request type as the
     * request code; onRequestPermissionsResult then finishes it with pendingTrackIndex. With
     * permission already granted the sound is set at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio492405.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio492405.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_WRITE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then on OK opens the system screen for managing write settings for this
     * package. The pending type and index stay set until onActivityResult decides whether to
     * continue.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.IxleRex"));
                                startActivityForResult(intent, REQUEST_APP_DETAILS_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        //HIDE SHARE IF NOT SHOWING SHARE
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            // When shown, share is pinned to the toolbar with the share icon.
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

        //HIDE REFRESH IF NOT SHOWING REFRESH
        if (needRefreshAction) {
            // The refresh item is kept so startRefreshProgress and stopRefreshProgress can expand
            // and collapse it; a spinner requested before the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens, so the radio marks follow changes made with the toolbar buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleModePreferenceOrDefault();

                item = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on));

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatModePreferenceOrDefault();
                int menuId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

//</editor-fold>

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in order external storage, a playlist, a valid index, a non-live track, and for
        // ringtones a phone radio, each failure showing its own toast. The work is then handed to
        // SetRingtoneService with the item, the playlist's folder and the sound type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.IxleRex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException, and setRingtone only ever passes the three handled types.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int typeLabelRes;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(typeLabelRes);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;

    	switch (id) {
            // The track info view is inflated once and kept in trackInfoView so onPrepareDialog
            // and onSaveInstanceState can reach its children. Both OK and cancel clear
            // showingTrackInfo, so a later save does not ask for the dialog to be reopened.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

        		dialog = new android.support.v7.app.AlertDialog.Builder(this)
		            .setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                        @Override
		                public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
		                }
		            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
		            .create();
        		break;
        	case PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the progress dialog stops the running fetch and forgets the pending
                // track, so onTrackInfoReady is not expected for it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (mMetadataTask != null) {
                            mMetadataTask.cancel(true);
                            mMetadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
        		break;
        	default:
        		return super.onCreateDialog(id);
    	}

    	return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing. For track info, every section of heading, separator line and
        // text is shown with its value or hidden entirely when the value is null or empty; an
        // empty title is replaced with the no-title string.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post so it runs after the
                            // dialog has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                // Starts the fetch for the pending track. Live streams get a stream info request
                // unless their uri is the one remembered as bad, in which case the empty info is
                // reported at once. Other tracks read their tags with AssetInfoTask for assets or
                // StreamInfoTask for the rest; every path ends in onTrackInfoReady or the fallback
                // below.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask2.Callback listener = new StreamInfoTask2.Callback() {
                                @Override
                                public void onInfo(ShoutcastInfo info) {
                                    onTrackInfoReady(item, info, null);
                                }
                            };

                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            mMetadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            onTrackInfoReady(item, ShoutcastInfo.empty(), null);
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback assetListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                ShoutcastInfo shoutcastInfo = null;
                                onTrackInfoReady(item, shoutcastInfo, info);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(assetListener);
                            mMetadataTask = assetTask;

                            try {
                                String assetFileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder is prefixed to the asset name, so
                                // folder music and uri a.mp3 open music/a.mp3.
                                if ((folder != null) && !"".equals(folder)) {
                                    assetFileName = folder + "/" + assetFileName;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                mMetadataTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);

                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask infoTask = new StreamInfoTask(assetListener);
                            mMetadataTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending track, for example after a recreation that saved none, the
                    // progress dialog is dismissed on the next main-loop pass.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

//<editor-fold desc="Activity Overrides">

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        boolean handled = false;

		switch(id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
            // Refresh stores the list position before expanding so the list can return to it when
            // the new playlist is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text when a track is prepared and the
            // text is not the no-track placeholder, adding the uri for URL tracks. Otherwise the
            // playlist's current item is described, and with nothing at all the app name is used.
            case R.id.share:
                String track = "";

				if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null)
                            && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null)
                            && item2.isUrl()) {
                        track += (track.length() > 0 ? " " : "") + item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    track = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                }

				final Intent i = new Intent(android.content.Intent.ACTION_SEND);
		        i.setType("text/plain");
		        i.putExtra(android.content.Intent.EXTRA_TEXT, track);
		        startActivity(i);

				handled = true;
				break;
            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode has been applied.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
			case R.id.stop:
				if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
				}

				handled = true;
				break;
			default:
				break;
		}

        return handled || super.onOptionsItemSelected(item);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is written.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system asks for state to keep across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START intent and player type 0 unless a bind is
        // already in place or under way. The cache service is bound on each start, and onStop
        // unbinds it on each stop.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            Intent startIntent = new Intent("com.IxleRex.audio.action.START",
                    null, this,
                    AudioService.class);
            startIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.IxleRex.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field so the next start registers it again.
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
            IntentFilter plFilter = new IntentFilter("com.IxleRex.Audio492405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.IxleRex.Audio492405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.IxleRex.Audio492405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.IxleRex.Audio492405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.IxleRex.Audio492405.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plFilter);
            }
        }

        // Runs before the services connect, so it usually shows the no-track state;
        // onServiceConnected calls it again with the live service.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would overlap with its own write.
        if (playlistExpandable) {
            if (!Audio492405_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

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

		// The cached title and seek bar views are dropped so the next use looks them up again;
		// updatePlaybackUi treats a null titleView as a reason to reset the title.
		titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playlist's state each time the activity
        // leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, ads are cleared and the manager's status decides
        // the next step: EXPANDED starts a new expansion, SAVED reloads the file if it is under a
        // day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.clearAds();

            PlaylistStatus status = Audio492405_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_EXPIRATION_MILLISECS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback does not try to show dialogs after
        // destruction.
        if (mMetadataTask != null) {
            mMetadataTask.cancel(true);
            mMetadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the sound type chosen earlier, and the track index comes from
        // pendingTrackIndex. The pending values are cleared after any result, including denials
        // and codes handled by the superclass.
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        switch (requestCode) {
            // Back from the settings screen: if writing is now allowed and a request is pending,
            // the flow continues with the storage permission step; otherwise the request is
            // dropped.
            case REQUEST_APP_DETAILS_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

//</editor-fold>

//<editor-fold desc="Broadcast Receivers">

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.IxleRex.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.IxleRex.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist, or arriving before the service is bound, are
            // ignored so they do not disturb this screen.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.IxleRex.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.IxleRex.extra.STATE");
                intent.getIntExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a missing or unknown name makes valueOf
                // throw.
                PlaybackState state = PlaybackState.valueOf(stateText);

                // Preparing shows the title and pause button with the time steady at 0:00; Stopped
                // resets the bar and clears a real title; Playing rebuilds the whole player UI;
                // Paused starts blinking the time. The list is redrawn after every state change so
                // the row marks follow.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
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

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.IxleRex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and time text only while the seek bar is held.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.IxleRex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.IxleRex.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text becomes the no-track string. While the service is
                // stopped, a real title already on screen is replaced with an empty title instead
                // of the new text.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && audioService.getState() == PlaybackState.Stopped) {
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.IxleRex.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.IxleRex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.IxleRex.extra.ERROR_MESSAGE");

                // Errors are shown in the title line; a broadcast without a message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.IxleRex.Audio492405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or is holding the one this activity had, meaning the service should follow the
                // newly loaded playlist.
                boolean serviceSynced = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSamePlaylist(Audio492405.this.playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModePreferenceOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModePreferenceOrDefault();

                Playlist playlist = Audio492405_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // The loaded playlist replaces the activity's, takes the stored repeat and
                    // shuffle modes, is synced into the service, shown and saved back, and the
                    // player UI is refreshed. A paused service on this playlist resumes the
                    // blinking time.
                    Audio492405.this.playlist = playlist;

                    // We need to manually copy the playback modes...
                    Audio492405.this.playlist.repeatMode = repeatMode;
                    Audio492405.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio492405.this.playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylist();

                    if (serviceSynced) {
                        audioService.setPlaylist(Audio492405.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isCurrentPlaylistActive()
                            && (audioService.getState() == PlaybackState.Paused)) {
                        blinkCurrentTime();
                    }
                }
            } else if ("com.IxleRex.Audio492405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, such as a missing or too old file, leads to a fresh
                // expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.IxleRex.Audio492405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without saving, since the expand intent already asked
                // the manager to save afterwards. The refresh spinner stops even when no playlist
                // came back.
                boolean serviceSynced = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSamePlaylist(Audio492405.this.playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModePreferenceOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModePreferenceOrDefault();

                Playlist playlist = Audio492405_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio492405.this.playlist = playlist;

                    // We need to manually copy the playback modes...
                    Audio492405.this.playlist.repeatMode = repeatMode;
                    Audio492405.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio492405.this.playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    if (serviceSynced) {
                        audioService.setPlaylist(Audio492405.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.IxleRex.Audio492405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We can safely ignore this broadcast
            } else if ("com.IxleRex.Audio492405.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; only ERROR_EXPANDING stops the spinner, and other
                // errors leave the screen as it is.
                String status = intent.getStringExtra("com.IxleRex.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus code = PlaylistStatus.valueOf(status);

                    switch (code) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

//</editor-fold>

//<editor-fold desc="AudioService Connection">

    //connect to the service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //get service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isCurrentPlaylistActive()
                    && (audioService.getState() == PlaybackState.Paused)) {
                blinkCurrentTime();
            }

            // When the service already holds a non-empty queue for this same playlist, the
            // activity adopts the service's object so both share one cursor and state. When the
            // service holds nothing or an empty queue, it is given the activity's playlist. A
            // launch-requested track, or track 0 when autoPlayFirst is set, is then played.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioQueue = audioService.getPlaylist();

                if ((audioQueue != null) && (audioQueue.size() != 0)) {
                    if (playlist.isSamePlaylist(audioQueue)) {
                        // Adopt the service's copy of this playlist
                        playlist = audioQueue;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioQueue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }

                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

//</editor-fold>

//<editor-fold desc="AudioCacheService Connection">

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // The cache service switches to its shared data file and merges this screen's own
            // cache file into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio492405_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheStatus = null;
        }
    };

//</editor-fold>

//<editor-fold desc="UI Helper Methods">

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Puts a new playlist into the service while keeping the current track. If the service's
        // queue belongs to a different playlist nothing changes. Otherwise the queue's index is
        // used when it still points at the service's current item; if not, that item is looked up
        // in the new playlist by item, then by uri. The field compared here is already the new
        // playlist in both callers.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioQueue = audioService.getPlaylist();

            if (audioQueue != null) {
                Playlist.prepare();

                if (!audioQueue.equals((Object) playlist)) {
                    if (!audioQueue.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = audioQueue.getCurrentIndex();

                    if ((index == -1)
                            || !AudioItem.areSameTrack(audioQueue.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's player state before replacing the service's
                // queue.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModePreferenceOrDefault());
        updateRepeatIndicator(getRepeatModePreferenceOrDefault());
    }

    /**
     * Preferences decide first. Because the stored value defaults to OFF, the playlist and service
     * fallbacks apply only when getPreferences returns null, and OFF is used when neither exists.
     */
    private Playlist.RepeatMode getRepeatModePreferenceOrDefault() {
        Playlist.RepeatMode mode = readRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as the repeat mode: stored preference, defaulting to SEQUENTIAL, then the
     * playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModePreferenceOrDefault() {
        Playlist.ShuffleMode mode = readShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            String modeText = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            // An unknown stored name makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(modeText);
        }

        return mode;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            String modeText = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeText);
        }

        return mode;
    }

    /**
     * Sequential mode shows the shuffle icon in the secondary color; shuffle keeps the current
     * drawable and uses the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            int iconColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case SHUFFLE:
                    iconColor = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist and reshuffles it. The service's playlist gets the
     * same mode, and is reshuffled separately only when it is not equal to the activity's, so one
     * shared playlist is not shuffled twice.
     */
    private void updatePlaylistMode(Playlist.ShuffleMode shuffleMode) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist mainPlaylist = null;

        if (audioService != null) {
            mainPlaylist = audioService.getPlaylist();
        }

        if (mainPlaylist != null) {
            mainPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!mainPlaylist.equals(playlist)) {
                        mainPlaylist.shuffle();
                    }
                } else {
                    mainPlaylist.shuffle();
                }
            }
        }
    }

    /**
     * Applies the mode to both playlists, updates the icon, stores the name under PLAYLIST_MODE
     * with a synchronous commit, and shows the toast when one is given; menu selections pass null
     * and show none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        updatePlaylistMode(shuffleMode);

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null)
				&& (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
    }

    /**
     * Off uses the repeat icon in the secondary color; one track uses the repeat-one icon and all
     * tracks the repeat icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            int iconColor;

            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    iconColor = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, updates the icon and stores the
     * name under REPEAT_MODE, which getRepeatModePreferenceOrDefault reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null)
                && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
	        // The same click listener is attached to OK and Cancel, so callers tell the buttons
	        // apart by the which argument.
	        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok, clickListener)
	            .setNegativeButton(android.R.string.cancel, clickListener)
	            .setOnCancelListener(cancelListener);

	        builder.create().show();
	}

	/**
	 * The pause button shows only when playback is reported and the service is playing this
	 * playlist; in every other case the play button shows. For example, music from another
	 * playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayVisible = false;

        if (isPlaying) {
            isPlayVisible = isCurrentPlaylistActive();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    /**
     * Empty or null messages are ignored; the single toast instance has its text replaced and is
     * shown again.
     */
    private void showToast(String message) {
        if ((message != null)
                && (message.length() > 0)) {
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
	 * Stops the blink timer and forces the time text visible, used whenever playback is not
	 * paused.
	 */
	private void startBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Starts blinking the time text, used when playback is paused.
     */
    private void blinkCurrentTime() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist and the service's queue is
     * the same playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * With -1 the accent is the toolbar theme's text color made opaque; if the theme cannot be
     * resolved, the previous accent stays. The secondary color is derived from the theme text and
     * the accent, or equals the accent without a theme. Play, pause, previous, next, title and
     * times take the accent, and the mode icons the secondary color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                accentColor = ThemeUtils.opaqueColor(ThemeUtils.getTextColor(this, themeResId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        this.secondaryColor = this.accentColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeResId),
                    this.accentColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);

        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }


        img = (ImageView) findViewById(R.id.pause);

        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);

        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }

        txt = (TextView) findViewById(R.id.time_current);

        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }

        img = (ImageView) findViewById(R.id.prev);

        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);

        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);

        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);

        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);

        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }
    }

    /**
     * The time views are looked up on first use and kept; absent views are skipped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded alongside the view because it is saved in the bundle and compared
     * against the no-track string to decide when a title may be replaced.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

//</editor-fold>

//<editor-fold desc="Playback Control">

	//start playing a song
	private void playTrackAt(int trackIndex) {
		// Moves the cursor, then needs both a row item from the adapter and a bound service to
		// play. The service gets the playlist with its offset cleared and a play intent for the
		// index. titleView is cleared so updatePlaybackUi refreshes the title, and an unbound
		// service is bound with the same intent.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            playIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            titleView = null;

            if (!serviceBound) {
                //connect to the service
                bindingInProgress = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call since onStop drops it. With the service on
        // this playlist the bar is enabled, and once the track is prepared its length, title,
        // times and once-a-second ticking are set up; otherwise everything shows the no-track
        // state with 0:00 times.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the title view has not been looked up yet,
                    // no status is stored, or it still reads as no track, so an error message
                    // already shown is kept.
                    if ((titleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    String time;

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    progress = audioService.getDuration();
                    time = (progress != -1 ? TimeFormatter.format(progress) : "0:00");

                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistActive()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlink();

                // Sync the highlight
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

//</editor-fold>

//<editor-fold desc="Playlist Persistence">

    private void savePlaylist() {
        // The playlist is handed to the manager through its static setter before the SAVE service
        // starts, because the intent carries only the file name.
        Intent intent = new Intent("com.IxleRex.Audio492405.PlaylistManager.action.SAVE",
                null, this,
                Audio492405_PlaylistManager.class);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492405_playlist.json");
        Audio492405_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

//</editor-fold>

//<editor-fold desc="Playlist Management">

    private void loadPlaylistIfStale(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // an expansion.
        Intent intent = new Intent("com.IxleRex.Audio492405.PlaylistManager.action.LOAD",
                null, this,
                Audio492405_PlaylistManager.class);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492405_playlist.json");
        intent.putExtra("com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty named playlist carrying the current modes, passes the
        // ids of the four resource arrays and the file name, and asks it to save afterwards. The
        // refresh spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
        final Intent intent = new Intent("com.IxleRex.Audio492405.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio492405_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio492405/playlist_5";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePreferenceOrDefault();
        builder.repeatMode = getRepeatModePreferenceOrDefault();
        builder.activityClassName = getClass().getName();

        Audio492405_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio492405_track_files);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio492405_track_titles);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492405_track_descriptions);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio492405_track_types);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492405_playlist.json");
        intent.putExtra("com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

//</editor-fold>

//<editor-fold desc="Track List Management">

    private void refreshTrackList() {
        // The adapter is created the first time and given the new playlist afterwards, then the
        // stored scroll position is restored. A pending track, or track 0 with autoPlayFirst,
        // plays only when the service is stopped or paused on another playlist, so it does not
        // interrupt current playback.
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(
                        new AudioListAdapter(this, this, this,
                                playlist, R.layout.audio_list_row_audio492405));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();

            if ((playlist != null) && (audioService != null)) {
                if (pendingAutoPlayTrack >= 0) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isCurrent)) {
                        playTrackAt(pendingAutoPlayTrack);
                    }

                    pendingAutoPlayTrack = -1;
                } else {
                    if (!autoPlayFirst) {
                        return;
                    }

                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isCurrent)) {
                        playTrackAt(0);
                    }
                }

                autoPlayFirst = false;
            }
        }
    }

//</editor-fold>

//<editor-fold desc="State Persistence">

    private SharedPreferences getPreferences() {
        // This no-argument helper opens a named shared file holding the shuffle and repeat modes,
        // while the scroll helpers below use the activity's own preferences through the int
        // overload.
        return getSharedPreferences("com.IxleRex.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // A missing entry scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with -1 when no row is fully visible stored
            // as 0; the playlist's player state name and current index are written with it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Save the playback state and the current track of the playlist
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

//</editor-fold>

//<editor-fold desc="Progress UI">

    private void startRefreshProgress() {
        // The spinner is the refresh item's expanded action view. Before the menu exists the
        // request is remembered, and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when the menu item exists and drops any remembered request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

//</editor-fold>
}
