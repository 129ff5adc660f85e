/*
 * Displays one audio playlist as a scrolling list with a player bar (play, pause, previous, next,
 * shuffle, repeat, seek bar and time labels), and drives playback through a bound AudioService
 * while a bound AudioCacheService handles downloads and cached files. Both services are bound in
 * onStart and released in onStop. In the same window, three LocalBroadcastManager receivers carry
 * player state, ringtone results and playlist-manager results back to the screen. The playlist is
 * either built straight from resource arrays or, when it is expandable, loaded and expanded by
 * Audio492408_PlaylistManager, whose broadcasts hand the result over through that manager's static
 * current playlist. Per-track context actions cover track info dialogs fed by background tasks,
 * sharing, downloads, and setting a track as ringtone, notification or alarm sound behind a
 * two-step permission flow, while shuffle and repeat modes are persisted in SharedPreferences and
 * copied into both the local playlist and the service.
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

import com.IxleRex.Playlist.AdvanceReason;
import com.IxleRex.Playlist.RepeatMode;
import com.IxleRex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player-bar buttons and as the item-click and context-menu
 * listener that AudioListAdapter calls back with a row position; that position doubles as the
 * track index into playlist.
 */
public class Audio492408 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one helper; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks the value as not resolved yet; onCreate fills it from AppUtils.getAppLabelRes, and
     * the share actions use it to build fallback text from the app name when no track text is
     * available.
     */
    int appTitleRes = -1;
    /**
     * The list's playlist. It is replaced wholesale when the player service already holds the same
     * playlist, so both sides share one object, and when the playlist manager broadcasts a loaded
     * or expanded result; readers must allow null until one of the build paths has run.
     */
    private Playlist playlist;
    /**
     * Obtained from the binder in playerConnection and nulled in onDestroy; almost every UI path
     * checks it for null because the playback controls only work once the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is raised before
     * bindService so a second onStart or playTrackAt does not bind again before the first connect
     * arrives; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These four flags decide both which context menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them; all start enabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Kept across calls so that repeated shuffle or repeat taps replace the text of one visible
     * toast rather than queueing several.
     */
    private Toast toast = null;
    /**
     * Starting colors only; applyThemeColors overwrites both in onCreate and again when the
     * toolbar swatch arrives. activeColor tints the main controls, and secondaryColor tints the
     * shuffle and repeat indicators when they are off.
     */
    private int activeColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean retainingInstance;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Remember which sound action (1 ringtone, 2 notification, 3 alarm, as in
     * saveAudioWithPermission) and which track wait on a permission, because the results come back
     * in onRequestPermissionsResult or onActivityResult without that context. A -1 in either means
     * nothing is pending, and every exit from the flow resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. onSaveInstanceState writes each field to the bundle and
     * onCreate reads them back, so onPrepareDialog can refill dialog 2 after a configuration
     * change without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3; it is saved as a Parcelable, and its
     * presence after a restore makes onCreate load the playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the live stream whose last info fetch returned no data; isNewHtml compares against
     * it, so opening info for that stream again shows the dialog straight away instead of
     * fetching.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. onPrepareDialog fills the
     * dialog only when it is set, OK or cancel clears it, and onSaveInstanceState records the
     * scroll offset only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Menu item whose expandable action view serves as the refresh spinner; it is null before the
     * menu is built or when needRefreshAction caused the item to be removed.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private boolean showShareIcon = true;
    /**
     * True when Playlist.isExpandable reports that the resource track lists need the playlist
     * manager, which switches onCreate, onRestart and onStop to the load, expand and save path.
     */
    private boolean playlistIsExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is held until
     * both playlist and service exist, then consumed by refreshPlaylistView or by
     * playerConnection.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * Request to start the first track once playlist and service are both ready; it is handled in
     * the same two places as pendingAutoPlayIndex.
     */
    private boolean pendingTrackStart;
    /**
     * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts the animation later, and the flag survives recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu entry is shown; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Created with the activity and used to post dialog swaps from the info-task callbacks and
     * from onPrepareDialog, so removeDialog and showDialog run in a later message instead of
     * inside the current callback.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. The receivers compare
     * it with the no_track string to decide whether a stop should blank the title, and it is
     * restored from saved state.
     */
    private String statusText;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Drives the paused-state blink of the elapsed-time label: each tick applies the current
     * titleBlinkVisible value and then flips it, so the label alternates between hidden and shown.
     * It starts when the player reports Paused and is halted by stopBlinking, which also forces
     * the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio492408.this.currentTimeView != null) {
                TextView textView = Audio492408.this.currentTimeView;
                int visibility = Audio492408.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                textView.setVisibility(visibility);
                Audio492408.this.titleBlinkVisible = !Audio492408.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the label (false maps to INVISIBLE) and the second
     * shows it again.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Background reconciliation of the cache service's records for every playlist track with what
     * is actually on disk and with the live player state. doInBackground returns a Boolean saying
     * whether any record changed, and onPostExecute refreshes the list only in that case. The
     * activity field must be set before execute because every step dereferences it; onStop cancels
     * the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492408 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run: keepFiles decides whether files found on disk may stay marked
                // as downloaded, and resumeDownloads decides whether queued items are restarted.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();

                // With the player service available, the loop also rewrites playing, streaming and
                // paused markers; without it, only the downloaded flags and DOWNLOADED states are
                // repaired.
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the placeholder from
                    // AudioItem.empty() stands in for the current item, so currentItem is never
                    // null in the loop, and isPlayingPlaylist keeps the state-writing block below
                    // from running.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled in the loop condition lets cancel(true) from onStop end
                    // the pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isThisCurrent = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A record flagged as downloaded loses the flag when caching is
                                // off or its file is gone; a file deleted outside the app, for
                                // example, is caught here.
                                if (cacheItem.downloaded) {
                                    if (!keepFiles || !activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.isCachedOnDisk(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when auto-download is on and
                                // the item is downloadable and not a live stream, the same checks
                                // the download context actions apply.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker left on a track that is not
                                    // the service's current one, or on a playlist the service is
                                    // not playing, becomes STOPPED. Only tracks matching the
                                    // service's current item keep an active marker.
                                    if (!isPlayingPlaylist || !isThisCurrent) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track of this playlist takes its state straight from the
                            // player: STREAMING or PLAYING while playing, PAUSED while paused. A
                            // stopped player leaves the record as the earlier steps left it.
                            if (isPlayingPlaylist && isThisCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same disk checks as above, without any playback markers; continue skips
                    // records that are already consistent, so changed is not raised for them.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepFiles && activity.isCachedOnDisk(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepFiles && activity.isCachedOnDisk(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed here, relying on doInBackground returning a Boolean on every
            // path; the adapter is refreshed only when the pass was not cancelled and changed
            // something.
            Boolean syncResult = (Boolean) result;
            if (!isCancelled() && syncResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player broadcasts registered in onStart. Every broadcast is dropped unless the
     * service is bound and holds this screen's playlist, so playback started by another screen
     * never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.IxleRex.broadcast.STATE_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.IxleRex.extra.STATE");
                intent.getIntExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of an AudioService.PlaybackState
                // constant, since valueOf rejects anything else.
                switch (AudioService.PlaybackState.valueOf(string)) {
                    // A new track is loading: the title comes from the service, the pause button
                    // is shown, the blink is halted, and the seek bar and elapsed time are reset
                    // to zero until a Playing state brings real values.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again if onStop cleared it, so the reset
                        // reaches the view even on the first broadcast after a restart.
                        if (seekBar != null || (seekBar = (SeekBar) Audio492408.this.findViewById(R.id.seekbar)) != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already reads no_track, which
                        // keeps that placeholder visible rather than replacing it with an empty
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // refreshPlayerUi reads duration and position from the service and
                        // schedules progressRunnable, which starts the once-per-second seek bar
                        // updates.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the elapsed-time blink;
                        // stopBlinking in the other states undoes it.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }
                // Rows show per-track play state, so the whole list is redrawn after each state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.IxleRex.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is applied only when the seek bar is known; it feeds both the
                // bar and the elapsed-time text, and defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int intExtra2 = intent.getIntExtra("com.IxleRex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra2);
                    setCurrentTimeText(TimeFormatter.format(intExtra2));
                }
            } else if ("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.IxleRex.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text that arrives
                // while the player is stopped and the title shows something other than no_track is
                // replaced by an empty title, matching what the Stopped state does.
                if (stringExtra3 == null || stringExtra3.length() == 0) {
                    stringExtra3 = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    stringExtra3 = "";
                setTrackTitle(stringExtra3);
            } else if (!"com.IxleRex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.IxleRex.broadcast.ERROR".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.IxleRex.extra.ERROR_MESSAGE");
                if (stringExtra2 != null)
                    setTrackTitle(stringExtra2);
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

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists are fetched from
     * Audio492408_PlaylistManager.getCurrentPlaylist rather than from the intent, take over the
     * current shuffle and repeat modes, and are pushed to the service and redrawn. A failed load
     * falls back to expanding, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // samePlaylist becomes false when there is no service or the service holds a different
            // playlist, and stays true when the service has none or the same one; a true value
            // therefore always comes with a non-null audioService for the setPlaylist call below.
            boolean samePlaylist = true;
            if ("com.IxleRex.Audio492408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    samePlaylist = false;
                // Read before this.playlist is swapped, so the new playlist inherits the modes in
                // effect now rather than whatever it was saved with.
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist currentPlaylist = Audio492408_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio492408.this.playlist = currentPlaylist;
                    Audio492408.this.playlist.repeatMode = repeatMode;
                    Audio492408.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio492408.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The loaded playlist is saved back at once through the manager, which also
                    // republishes it as the manager's current playlist.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio492408.this.playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // If the service is paused on this playlist, the elapsed-time label resumes
                    // blinking, since refreshPlayerUi does not start the blink itself.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinker != null)
                        blinker.start();
                }
            } else {
                if ("com.IxleRex.Audio492408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved copy could be used, so the playlist is rebuilt from the resource
                    // arrays through the manager; its result arrives later as PLAYLIST_EXPANDED or
                    // ERROR.
                    expandPlaylist();
                } else {
                    // Same takeover as PLAYLIST_LOADED but without saving, because expandPlaylist
                    // asked the manager to save after expanding; the spinner is stopped whether or
                    // not a playlist came back.
                    if ("com.IxleRex.Audio492408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        if (audioService == null || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist))
                            samePlaylist = false;

                        RepeatMode repeatMode = getEffectiveRepeatMode();
                        ShuffleMode shuffleMode = getEffectiveShuffleMode();
                        Playlist currentPlaylist = Audio492408_PlaylistManager.getCurrentPlaylist();
                        if (currentPlaylist != null) {
                            Audio492408.this.playlist = currentPlaylist;
                            Audio492408.this.playlist.repeatMode = repeatMode;
                            Audio492408.this.playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(Audio492408.this.playlist);
                            refreshPlaylistView();
                            updateShuffleIndicator(getEffectiveShuffleMode());
                            updateRepeatIndicator(getEffectiveRepeatMode());
                            if (samePlaylist) {
                                audioService.setPlaylist(Audio492408.this.playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        stopRefreshAnimation();
                    } else if (!"com.IxleRex.Audio492408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                            && "com.IxleRex.Audio492408.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String stringExtra2 = intent.getStringExtra("com.IxleRex.PlaylistManager.extra.STATUS");
                        if (stringExtra2 != null) {
                            PlaylistStatus valueOf = PlaylistStatus.valueOf(stringExtra2);
                            switch (valueOf) {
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
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without both a bound service and a playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Extra work is needed only when the service holds a different object from
                // this.playlist. If it is not the same playlist, the method leaves the service
                // untouched; otherwise the service's current track is carried over to the new
                // object.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only when the item at that index is
                    // the track the service reports as current; otherwise the track is looked up
                    // in the new playlist, first as an item and then by URI. For example, if the
                    // service's index is 3 but the current track now sits at position 5, the
                    // result is 5.
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = playlist.indexOf(currentItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    // When no match is found (-1), the new playlist keeps its own current index.
                    if (playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);
                }
                // The new playlist records the player's state, which saveListPosition later writes
                // out.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist yet; the start position is reset so
            // the next play begins at the start of the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Resolves the activity's parent class list from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as having
     * phone service. Used to hide the ringtone entry and to refuse ringtones on devices without a
     * phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 the WRITE_SETTINGS grant has to be checked with Settings.System.canWrite; on
     * older versions the manifest permission is enough, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument;
     * dismissing the dialog goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create();
        dialog.show();
    }

    /**
     * First step of the sound-setting flow on devices that need the WRITE_SETTINGS grant. The
     * request is stored, and OK opens the system screen for this package with request code 50;
     * onActivityResult then rechecks the grant and continues with saveAudioWithPermission. Cancel
     * or dismissal clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.IxleRex"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }

        });
    }

    /**
     * Second step, which requires WRITE_EXTERNAL_STORAGE; request codes 1, 2 and 3 map to
     * ringtone, notification and alarm. When the permission is missing, either a rationale dialog
     * or the system prompt follows, and onRequestPermissionsResult finishes the job from the
     * stored track index. When it is granted, the sound is set at once and the stored request
     * cleared.
     */
    private void saveAudioWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears only when the system says the user has declined before;
            // its OK button issues the same request using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                };
                                ActivityCompat.requestPermissions(Audio492408.this, permissions, permissionRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }

                });
            } else {
                String[] permissions = new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing here, but the stored request is still cleared
            // below.
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts, and leaving out
     * the parentheses when all three are empty, then appends the URI for URL items. Example: title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Without a title, the URI
     * alone is used. The result is always wrapped in the listening_to string, even for a null
     * item, where the inner text is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String meta = title + " (";
                    if (hasArtist) {
                        meta += artist;
                        if (hasAlbum) {
                            meta += ", " + album;
                            if (hasYear)
                                meta += ", " + year;
                        } else if (hasYear)
                            meta += ", " + year;
                    } else if (hasAlbum) {
                        meta += album;
                        if (hasYear)
                            meta += ", " + year;
                    } else if (hasYear)
                        meta += year;
                    meta += ")";
                    title = meta;
                }

                if (item.isUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0)
                    nowPlaying = item.uri;
            }

        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks for the file at
     * the cache service's path for that name.
     */
    private boolean isCachedOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Means the bound service holds this screen's playlist, as decided by isSamePlaylist; it says
     * nothing about whether audio is actually running.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Showing the pause button requires both a playing player and this playlist in the
        // service, so playback from another screen leaves the play button showing here.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * False for null and for the URI whose last fetch failed, so the fetch is skipped only for
     * that one stream.
     */
    private boolean isNewHtml(String newHtml) {
        boolean isNew = (newHtml != null && !newHtml.equals(lastBadHtml));
        return isNew;
    }

    /**
     * When the menu is not built yet, the request is parked in progressPending, and
     * onCreateOptionsMenu starts the spinner once refreshMenuItem exists.
     */
    private void startRefreshAnimation() {
        boolean postponeAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            postponeAnimation = false;
        }
        progressPending = postponeAnimation;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * The three text setters look up their views lazily because onStop and playTrackAt clear some
     * of the references; a missing view makes them no-ops.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so later comparisons and the
        // saved state see the intended title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Acts only once the elapsed-time label has been resolved, and forces it visible because the
     * blink may have stopped on a hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once per second: each run copies the position into the seek bar and the
     * elapsed-time text, then reposts itself only while the service is playing. Pausing or
     * stopping ends the loop until refreshPlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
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

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Starts playback of one track: marks it current, pushes the whole playlist to the service,
     * then sends the play action with the track index. The item comes from the adapter, so nothing
     * is sent when the adapter lacks that row or no service is bound, although the playlist's
     * current index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((AudioListAdapter) adapter).getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Clearing the resume flag and start position makes the new track start from its
            // beginning rather than from a remembered offset.
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.IxleRex.extra.TRACK_INDEX", index);

            startService(intent);
            // Dropping the cached title view makes the next title update look it up again.
            trackTitleView = null;

            // If the service is not connected yet, binding with the same intent lets
            // playerConnection refresh the UI once it arrives; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlayerUi();
        }
    }

    /**
     * Rebuilds the player bar from the service. With the service on this playlist, the seek bar is
     * enabled, sized to the duration and set to the position, the title is filled if needed, and
     * polling starts. Otherwise everything is reset to the idle look with the no_track title, and
     * the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // An existing title other than no_track is kept, so an error or status message
                    // is not overwritten by the service's text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 means the service does not know it yet, and it shows as
                    // 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else seekBar.setProgress(0);
                // A new listener is installed on every refresh. Only changes made by the user
                // seek, and only while the service still holds this playlist; the elapsed-time
                // text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            Audio492408.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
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
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE action;
     * the intent itself only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.IxleRex.Audio492408.PlaylistManager.action.SAVE", null, this, Audio492408_PlaylistManager.class);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492408_playlist.json");
        Audio492408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.IxleRex.Audio492408.PlaylistManager.action.LOAD", null, this, Audio492408_PlaylistManager.class);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492408_playlist.json");
        intent.putExtra("com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. Unlike the direct path
     * in onCreate, the builder is not fed fromResources: it carries only the name, build mode,
     * modes and activity class, and the four resource array IDs travel as extras. The manager
     * saves after expanding and replies with PLAYLIST_EXPANDED or ERROR, while the spinner runs in
     * the meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.IxleRex.Audio492408.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492408_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio492408/playlist_8";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio492408_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492408_track_files);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492408_track_titles);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492408_track_descriptions);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492408_track_types);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492408_playlist.json");
        intent.putExtra("com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid track index. The group id encodes the action and the item
     * id the track index, which onContextItemSelected decodes: 6 is track info (only when the item
     * exists), 1 ringtone (only with phone service), 2 notification, 3 alarm and 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

        }
    }

    /**
     * Decodes the group and track index set by onCreateItemContextMenu; groups 11 to 19 cover
     * playback and cache actions. Any action that produces an intent sends it to its service once,
     * after the switch. Unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent = null;
            boolean handled = false;

            switch (item.getGroupId()) {
                // Sound actions go through WRITE_SETTINGS first when the platform needs it, then
                // through the storage permission in saveAudioWithPermission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            saveAudioWithPermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }

                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            saveAudioWithPermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }

                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            saveAudioWithPermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }

                    break;

                // Restarts a track from zero. When it is the current track of this playlist, the
                // player seeks to 0, and the cached resume position is cleared either way when the
                // cache service is bound. The list is redrawn only if something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                // Stop and pause act only on the track that is current in the service's playback
                // of this playlist; for any other row, no intent is built.
                case 17:
                    if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;

                // Both play entries start the chosen track through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Deletes the cached file, directly when the cache service is bound and otherwise
                // through a DELETE intent that starts it.
                case 19:
                    if (playlist != null) {
                        AudioItem remoteItem = playlist.getItem(trackIndex);
                        if (remoteItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.IxleRex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.IxleRex.extra.FROM_URI", remoteItem.uri);
                            } else
                                audioCacheService.deleteCachedFile(remoteItem.uri);
                        }
                    }

                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem remoteItem = playlist.getItem(trackIndex);
                        if (remoteItem != null)
                            audioCacheService.cancelDownload(remoteItem.uri);
                    }

                    break;

                // Plain download without autoplay, allowed only for downloadable non-live items,
                // either by direct call or by a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem remoteItem = playlist.getItem(trackIndex);
                        if (remoteItem != null && remoteItem.isDownloadable() && !remoteItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.IxleRex.extra.FROM_URI", remoteItem.uri);
                                intent.putExtra("com.IxleRex.extra.AUTOPLAY", false);
                            } else
                                audioCacheService.downloadFile(remoteItem.uri);
                        }
                    }

                    break;

                // Download-then-play: a PendingIntent for the player's PLAY action carries the
                // track index, playlist id, manager prefix and title, plus a second PendingIntent
                // that reloads this playlist file. The play intent is handed to the cache service
                // as the autoplay intent, through queueDownload when it is bound or a DOWNLOAD
                // intent with AUTOPLAY set otherwise. Each PendingIntent gets its own request code
                // from RequestCodes.next.
                case 11:
                    if (playlist != null) {
                        AudioItem remoteItem = playlist.getItem(trackIndex);
                        if (remoteItem != null && remoteItem.isDownloadable() && !remoteItem.type.isLiveStream()) {
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String itemTitle = remoteItem.title;

                            Intent playIntent = new Intent("com.IxleRex.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playIntent.putExtra("com.IxleRex.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.IxleRex.extra.PLAYLIST_MANAGER_PREFIX", Audio492408_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                playIntent.putExtra("com.IxleRex.extra.TITLE", itemTitle);

                            Intent loadPlaylistIntent = Audio492408_PlaylistManager.createLoadIntent(this, "Audio492408_playlist.json");
                            playIntent.putExtra("com.IxleRex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.IxleRex.extra.FROM_URI", remoteItem.uri);
                                    intent.putExtra("com.IxleRex.extra.AUTOPLAY", true);
                                    intent.putExtra("com.IxleRex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                } else
                                    audioCacheService.queueDownload(remoteItem.uri, false, true, autoplayIntent);
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
                // fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem tracklInfoItem = playlist.getItem(trackIndex);
                        if (tracklInfoItem != null) {
                            pendingTrackInfoItem = tracklInfoItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Shares the item's now-playing text as plain text; a missing playlist or item
                // gives an error toast instead.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        int errorResId = 0;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String currentText = getNowPlayingText(selectedItem);
                                if (currentText.length() == 0)
                                    currentText = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, currentText);
                            } else
                                errorResId = R.string.error_could_not_get_selected_item;
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                        else
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            if (intent != null)
                startService(intent);

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Handles the player bar. Play, pause and stop need a bound service. Previous and next go to
     * the service only when it holds this playlist; otherwise they just move the local current
     * track and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this screen's playlist first, so play resumes at its
                    // current track, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.IxleRex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else {
                if (id == R.id.indicator_repeat) {
                    RepeatMode repeatMode = getEffectiveRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeatMode = RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * handled stays true for actions fully dealt with here. The shuffle entries return false so
     * the superclass also sees them, and the repeat entries return false when there is no
     * playlist, in which case the mode is not changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first, so restoreListPosition can return to it after
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                Intent intent = audioService != null ? new Intent(audioService.getStopAction(), null, this, audioService.getClass()) : null;
                if (intent != null)
                    startService(intent);
                break;

            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);

                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);

                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);

                } else {
                    handled = false;
                }
                break;

            // Prefers the service's now-playing text when a track is prepared, adding the URI for
            // URL items; otherwise uses the playlist's current item. Empty text falls back to
            // listening_to with the app name.
            case R.id.share:
                String currentText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        currentText = getString(R.string.listening_to, title);
                    AudioItem item_3 = audioService.getCurrentItem();
                    if (item_3 != null && item_3.isUrl()) {
                        if (currentText.length() > 0)
                            currentText += " ";
                        currentText += item_3.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    currentText = getNowPlayingText(playlist.getCurrentItem());
                if (currentText.length() == 0)
                    currentText = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentText);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is started now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Mode preferences live in a named preferences file, separate from the activity-private
     * preferences that getPreferences supplies for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.IxleRex.AudioActivity", 0);
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are consulted only when
     * no preferences object is available. Because readRepeatModePref defaults to OFF for a missing
     * key, a stored choice or OFF is returned whenever preferences exist.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode repeatMode = readRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order for shuffle: the stored value first, with the playlist, the service and
     * SEQUENTIAL as fallbacks when preferences are unavailable.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode shuffleMode = readShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * The stored string must be a RepeatMode constant name, since valueOf rejects anything else; a
     * missing key reads as OFF.
     */
    private RepeatMode readRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        return repeatMode;
    }

    /**
     * Same rule for shuffle: the stored string must name a ShuffleMode constant, and a missing key
     * reads as SEQUENTIAL.
     */
    private ShuffleMode readShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        return shuffleMode;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
     * choice with a synchronous commit, and shows the feedback text when one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String feedbackText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (feedbackText != null && feedbackText.length() > 0)
            showToast(feedbackText);
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint, active versus secondary.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist and, when it is a separate object, the
     * service's playlist too, so a shared object is not shuffled twice. Turning it off only
     * changes the mode fields. The choice is then stored and shown.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String feedbackText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.equals(playlist) : true))
                audioPlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (feedbackText != null && feedbackText.length() > 0)
            showToast(feedbackText);
    }

    /**
     * SHUFFLE only changes the tint of the current drawable; the other modes also reset the
     * drawable.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores empty text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Scrolls back to the first row recorded by saveListPosition, defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row in the activity-private preferences, with -1 (no row
     * fully visible) becoming 0. When a playlist exists, its player state and current track are
     * stored too.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Final step of the sound flow. It refuses with a toast when external storage is not mounted,
     * there is no playlist, the index is invalid, the track is a live stream, or a ringtone is
     * requested on a device without phone service. Otherwise it hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item_2 = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item_2 != null) {
                    if (item_2.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_ITEM", item_2);
                            intent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.IxleRex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Completes a storage-permission request for codes 1 to 3 using the stored track index; a
     * denial or an empty result does nothing. The stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Code 50 returns from the WRITE_SETTINGS screen. If the grant now holds and a request is
     * stored, the storage step runs; otherwise the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                        saveAudioWithPermission(permissionRequestCode, permissionTrackIndex);
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 2 shows the collected track info in an inflated layout and clears showingTrackInfo
     * when it is closed. Dialog 3 is the indeterminate progress shown during the fetch; cancelling
     * it cancels the task and removes the dialog, so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressDialog;
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;

            case 2:
                // Nothing is filled unless the dialog is meant to show and onCreateDialog has
                // inflated its view.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title text instead.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, separator and text are shown together for a non-empty
                // value and hidden together otherwise. setTrackInfo empties artist, album and
                // year, so those sections stay hidden after a fetch.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY is 0 after a fresh fetch and holds the saved
                            // offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;

            // Starts the info fetch for pendingTrackInfoItem. Live streams use StreamInfoTask2
            // unless their URI is the last failed one, in which case the dialog shows at once with
            // empty info. Asset tracks use AssetInfoTask on a descriptor opened from the assets,
            // and other tracks use StreamInfoTask. Each path ends in showTrackInfo, which swaps
            // the progress dialog for dialog 2.
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    if (audioItem.type.isLiveStream()) {
                        boolean gettingInfo = isNewHtml(audioItem.uri);
                        if (gettingInfo) {
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask2.Callback callback = new StreamInfoTask2.Callback() {
                                @Override
                                public final void onInfo(ShoutcastInfo streamInfo) {
                                    // A null result records this URI as failed, so the next
                                    // request for it skips the fetch.
                                    if (streamInfo == null)
                                        lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, streamInfo);
                                }

                            };

                            trackInfoTask = new StreamInfoTask2(callback);
                            trackInfoTask.execute(audioItem.uri);
                        } else
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                    } else {
                        pendingTrackInfoItem = audioItem;

                        StreamInfoTask2.Callback callback = new StreamInfoTask2.Callback() {
                            @Override
                            public final void onInfo(ShoutcastInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }

                        };

                        if (audioItem.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                String assetPath = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    assetPath = folder + "/" + assetPath;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                trackInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            setTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isNewHtml(audioItem.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoTask = new StreamInfoTask(callback);
                            trackInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, such as after the fetch was cancelled, the progress
                    // dialog is removed; the removal is posted so it runs after onPrepareDialog
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * With stream info, the title becomes the item title, a blank line and the stream's title, or
     * just the item title when the stream's title is empty. The status text then lists online
     * state, listeners, peak, maximum and bitrate on separate lines. Without info, only the item
     * title is kept and the status text is empty. Artist, album and year are always cleared, and
     * the description comes from the item.
     */
    private void setTrackInfo(AudioItem statusItem, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getTitle().length() > 0 ?
                    statusItem.title + lineSeparator +
                            lineSeparator +
                            info.getTitle() : statusItem.title;
            // Any non-zero status counts as online.
            String onlineText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListenersText = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peakListenersText = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListenersText = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcastText = onlineText + lineSeparator +
                    currentListenersText + lineSeparator +
                    peakListenersText + lineSeparator +
                    maxListenersText + lineSeparator +
                    bitrateText;
        } else {
            trackInfoTitle = statusItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = statusItem.description;
    }

    /**
     * Clears the task and pending item right away, so a later cancel or save sees no fetch in
     * progress. It then posts the dialog swap: remove the progress dialog, fill the fields, reset
     * the scroll, mark the info as showing, and show dialog 2.
     */
    private void showTrackInfo(AudioItem statusItem, ShoutcastInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem item = statusItem;
            final ShoutcastInfo info = streamInfo;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Saves the list position on every pause, so it survives both recreation and leaving the
     * screen.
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves what is needed to rebuild the track info state, the refresh spinner and the title
     * after recreation. The scroll offset is read from the live dialog only while it is showing;
     * otherwise the stored value is kept as it was.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Coming back to an expandable playlist re-syncs it with the manager. If the manager's status
     * is EXPANDED, the playlist is expanded again; if it is SAVED, the saved file is reloaded when
     * it is no older than 86,400,000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.clearAds();
            PlaylistStatus status = Audio492408_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int menuItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleMenu.findItem(menuItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }

        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getEffectiveRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = repeatMenu.findItem(menuItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the player (unless a bind is already outstanding) and the cache service, registers
     * each of the three local receivers once, and refreshes the player bar, which shows the idle
     * state until playerConnection reports in.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.IxleRex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.IxleRex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.IxleRex.broadcast.STATE_CHANGED");
            filter.addAction("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.IxleRex.broadcast.POSITION_CHANGED");
            filter.addAction("com.IxleRex.broadcast.TRACK_CHANGED");
            filter.addAction("com.IxleRex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.IxleRex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.IxleRex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.IxleRex.Audio492408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.IxleRex.Audio492408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.IxleRex.Audio492408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.IxleRex.Audio492408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.IxleRex.Audio492408.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlayerUi();
    }

    /**
     * Mirror of onStart: saves an expandable playlist unless the manager is already busy with it,
     * cancels the cache sync, unbinds both services, unregisters the receivers, and drops cached
     * view references so they are looked up again. The refresh spinner is stopped as well.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio492408_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and forgets the pending item and the service reference before
     * the superclass teardown.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492408_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Last swatch color applied to the control bar background.
     */
    private int toolbarColor;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means no swatch color and leaves the control bar background unchanged; the
     * theme colors are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout menuControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (menuControlsContainer != null) {
                menuControlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    /**
     * With titleColor -1, the active color is derived from the toolbar theme's text color made
     * opaque, and is left unchanged if the theme attribute is missing. The secondary color starts
     * equal to the active one and is refined from the theme's text color when that is available.
     * The active color then goes to the control bar views, and the secondary color only to the
     * shuffle and repeat indicators.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                titleColor = ThemeUtils.opaqueColor(ThemeUtils.getTextColor(this, toolbarThemeRes));
                activeColor = titleColor;
            }
        } else
            activeColor = titleColor;

        secondaryColor = activeColor;
        {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                secondaryColor = ThemeUtils.getSecondaryColor(
                        ThemeUtils.getTextColor(this, toolbarThemeRes), activeColor);
            }
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);

        title = (TextView) findViewById(R.id.time_current);
        if (title != null)
            title.setTextColor(activeColor);

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        title = (TextView) findViewById(R.id.time_total);
        if (title != null)
            title.setTextColor(activeColor);

    }

    /**
     * Order matters here. The broadcast manager is obtained first because onStart registers
     * receivers with it, and the controls stub is inflated before the buttons are looked up. Saved
     * state is restored before the playlist path is chosen, since it decides the load age and the
     * refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492408_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub takes the music_controls layout, and NO_ID leaves the inflated view with
            // the id from its own layout.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            boolean isVisible = controlsStub.inflate() != null;
            if (!isVisible)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        View controlButton = findViewById(R.id.prev);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        controlButton = findViewById(R.id.next);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        controlButton = findViewById(R.id.indicator_shuffle);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        controlButton = findViewById(R.id.indicator_repeat);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1)
            appTitleRes = AppUtils.getAppLabelRes(this);
        boolean restoredHasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoredHasTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is kept until a playlist and a service are both available.
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingTrackStart = false;
        // If the manager is already loading or expanding, no new request is made: its broadcast
        // will deliver the playlist, and the spinner is restarted if it is expanding.
        if (!Audio492408_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio492408_track_types, R.array.Audio492408_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used when track info was showing or being fetched, instead of
                // the usual 86,400,000 ms.
                loadPlaylist(showingTrackInfo || restoredHasTrackInfo ? 0 : 86400000L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, with no round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio492408/playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio492408_track_files,
                        R.array.Audio492408_track_titles,
                        R.array.Audio492408_track_descriptions,
                        R.array.Audio492408_track_types);
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable and refresh flags are computed here; after
            // recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio492408_track_types, R.array.Audio492408_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio492408_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, and restores the
     * scroll position. Then, when both playlist and service exist, it runs a pending auto-play or
     * first-track start.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492408));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A pending auto-play starts only when the service is stopped or is paused on
            // another playlist; the index is consumed either way.
            if (pendingAutoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(pendingAutoPlayIndex);
                pendingAutoPlayIndex = -1;
            } else if (pendingTrackStart) {
                boolean startNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !startNewPlaylist))
                    playTrackAt(0);
            } else
                return;

            pendingTrackStart = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On connect, takes the service from the binder, refreshes the bar, and resumes the blink if
     * the service is paused on this playlist. If the service already holds this playlist, the
     * activity adopts the service's object so both share one; if the service has none or an empty
     * one, it receives ours. Pending auto-play or first-track requests then run without the state
     * check that refreshPlaylistView applies, and the mode indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }

                if (pendingAutoPlayIndex >= 0) {
                    playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    pendingTrackStart = false;
                } else if (pendingTrackStart) {
                    playTrackAt(0);
                    pendingTrackStart = false;
                }
            }
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at the shared cache file, and this activity's own
     * cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio492408_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playbackPoller = null;
        }
    };

    private AudioCacheStatus playbackPoller;
}
