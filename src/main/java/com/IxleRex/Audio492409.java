/*
 * Drives one audio playlist screen: the playlist comes from resource arrays or from
 * Audio492409_PlaylistManager, its tracks fill a RecyclerView, and a control bar mirrors
 * AudioService playback. onStart binds AudioService and AudioCacheService and registers local
 * broadcast receivers; onStop unbinds and unregisters them again. User actions reach the services
 * by direct calls on the bound instances or by startService intents, and the services answer with
 * broadcasts that update the views. Most playback actions first check with isSamePlaylist whether
 * the service holds this screen's playlist. A per-track context menu adds track info, sharing,
 * downloads and set-as-ringtone actions.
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

import com.IxleRex.AudioService.PlaybackState;
import com.IxleRex.CacheItem.CacheState;
import com.IxleRex.Playlist.AdvanceReason;
import com.IxleRex.Playlist.BuildMode;
import com.IxleRex.Playlist.RepeatMode;
import com.IxleRex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control bar buttons and as the list adapter's item-click and
 * context-menu listener, so row taps and menu choices land in onItemClick, onCreateItemContextMenu
 * and onContextItemSelected of this same instance.
 */
public class Audio492409 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Inner receiver for the playback service's local broadcasts. onStart registers it for
     * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR, and
     * onStop unregisters it. As an inner class it writes straight into the activity's views and
     * fields.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrentPlaylistPlaying returns false while audioService or playlist is null, so
            // broadcasts that arrive before the binding completes are dropped along with those
            // about another playlist.
            boolean isSamePlaylist = isCurrentPlaylistPlaying();
            if (!isSamePlaylist) {
                // ignore broadcasts if the playlist is not loaded into the audio service
                return;
            }

            if ("com.IxleRex.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the exact name of a PlaybackState constant, because
                // valueOf below parses it; any other string makes valueOf throw.
                String state = intent.getStringExtra("com.IxleRex.extra.STATE");
                intent.getIntExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(state)) {
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again here; if the
                        // layout has no seek bar the reset is skipped.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it is not already the no-track
                        // placeholder, so a screen that showed the placeholder keeps it after a
                        // stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the title is taken straight from the service and the
                        // pause button is shown at once, ahead of the Playing broadcast, with
                        // position and current time reset to zero for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi rereads duration and position from the service and
                        // restarts the once-a-second progressRunnable, which stops reposting
                        // itself once playback is no longer active.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts blinkTimer, whose runnable toggles the current-time view
                        // each tick; the Stopped, Preparing and Playing cases call stopBlink so
                        // the time becomes visible again.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // refresh the list so it shows the new playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows render per-track playback state, so every state change redraws the whole
                // list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.IxleRex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra uses the same unit as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration, and as TimeFormatter.format; a
                    // missing extra shows progress 0 and 0:00.
                    int seekPosition = intent.getIntExtra("com.IxleRex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.IxleRex.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text falls back to the no-track placeholder.
                // Otherwise, when the service reports Stopped, a real title is replaced by an
                // empty string unless the placeholder is already showing: a stopped service
                // sending a track title while statusText holds an earlier title ends with a blank
                // title.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // when stopped, clear the title unless it already shows "no track"
                    if (audioService != null
                            && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // nothing to do
                        } else {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.IxleRex.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.IxleRex.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.IxleRex.extra.ERROR_MESSAGE");
                // A null error message leaves the current title in place; otherwise the message
                // replaces the title and is also kept in statusText.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService; both the RINGTONE_SET and ERROR
     * actions return without changing the screen, so success and failure look the same here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean ringtoneSet = "com.IxleRex.SetRingtoneService.RINGTONE_SET".equals(intentAction);
            if (ringtoneSet) {
                // nothing to do
                return;
            }

            boolean error = "com.IxleRex.SetRingtoneService.ERROR".equals(intentAction);
            if (error) {
                // errors are ignored
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URI records with the files on disk
     * and with the track the playback service is on. The activity field must be set before
     * execute, since doInBackground dereferences it without a check. The Boolean result tells
     * onPostExecute whether any record changed so the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492409 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service there is nothing to compare, so the task
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return Boolean.valueOf(false);
            }
            boolean updateItems = false;
            // With caching disabled keepDownloadedFiles is false, so every fileExists below is
            // false: items flagged as downloaded lose the flag and items in DOWNLOADED state drop
            // to NONE, whatever is on disk.
            boolean keepDownloadedFiles = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service holds a different playlist, AudioItem.empty() takes the place
                // of the current item so isSameTrack is false for every row.
                AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked before each item, so the cancel(true) issued in
                    // onStop ends the loop at the next item instead of after the whole playlist.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isSameTrack = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // An item flagged downloaded whose file is gone, or any flagged item
                            // while caching is off, has its downloaded flag cleared.
                            if (cacheItem.downloaded) {
                                boolean fileExists = keepDownloadedFiles ? activity.cachedFileExists(cacheItem.fileName) : false;
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updateItems = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean fileExists = keepDownloadedFiles ? activity.cachedFileExists(cacheItem.fileName) : false;
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                }
                                updateItems = true;
                            }
                            // The state tested here is read from the cacheItem fetched above,
                            // after the repair branches have run.
                            CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheState.QUEUED) {
                                // With auto-download on, a QUEUED item starts downloading only if
                                // it is downloadable and not a live stream; live streams stay
                                // queued.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on a track the service is not
                                // playing from this playlist becomes STOPPED, so at most the
                                // current track shows as active.
                                if (!isSamePlaylist || !isSameTrack) {
                                    activity.audioCacheService.setItemState(uri, CacheState.STOPPED);
                                    updateItems = true;
                                }
                            }
                        }
                        // The current track's record is then set from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and left alone otherwise.
                        // This step runs even when hasItem was false, so setItemState is also
                        // called for URIs the cache held no record of.
                        if (isSamePlaylist && isSameTrack) {
                            if (activity.audioService.isPlaying()) {
                                CacheState state;
                                if (activity.audioService.isStreaming()) {
                                    state = CacheState.STREAMING;
                                } else {
                                    state = CacheState.PLAYING;
                                }
                                activity.audioCacheService.setItemState(uri, state);
                                updateItems = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheState.PAUSED);
                                updateItems = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service only the file checks run; there is no current track
                // to mark, and PLAYING or STREAMING marks are left as they are.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = keepDownloadedFiles ? activity.cachedFileExists(cacheItem.fileName) : false;
                                if (fileExists) {
                                    // A flagged item whose file is present needs no change, so
                                    // continue skips the updateItems assignment below.
                                    continue;
                                } else {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean fileExists = keepDownloadedFiles ? activity.cachedFileExists(cacheItem.fileName) : false;
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                }
                            }
                            else {
                                // States other than DOWNLOADED on an unflagged item need no repair
                                // in this branch.
                                continue;
                            }
                            // Reached only after setItemFlag or setItemState changed a record in
                            // one of the branches above.
                            updateItems = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(updateItems);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is the Boolean from doInBackground; the adapter is redrawn only when some
            // record changed and the task was not cancelled.
            boolean updateItems = ((Boolean) o).booleanValue();
            if (isCancelled() == false) {
                if (updateItems) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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

    /**
     * Receives the playlist manager's local broadcasts: a loaded or expanded playlist replaces the
     * screen's playlist and is handed to the playback service, a failed load falls back to
     * expanding from resources, and errors only stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if ("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if the running service is using this playlist, reset the service with the new
                // loaded playlist.
                boolean isSamePlaylist = (
                        audioService != null
                        && (
                        audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)
                ) ? true : false);

                // isSamePlaylist above is computed before the playlist field is replaced, so it
                // compares the service's playlist with the old one; a service holding no playlist
                // also counts as a match. Repeat and shuffle are read first as well: the saved
                // preference wins, and the old playlist's modes are only a fallback.
                RepeatMode repeatMode = getRepeatModeOrDefault();
                ShuffleMode shuffleMode = getShuffleModeOrDefault();

                // The manager passes the loaded playlist through a static getter rather than in
                // the broadcast; null means there is nothing to apply and the broadcast changes
                // nothing.
                Playlist newPlaylist = Audio492409_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the list is rebuilt, so the new playlist
                    // already carries the service's current track index and player state when the
                    // adapter draws it.
                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    // Saving right after loading writes the playlist with the current repeat and
                    // shuffle modes back to the json file and republishes it as the manager's
                    // loaded playlist.
                    savePlaylist();

                    // When the service was already using this playlist, or none at all, it is
                    // reset to the new object with a zero start position; this comes after
                    // syncServicePlaylist, which may already have handed it over.
                    if (isSamePlaylist) {
                        // Reset the playlist in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // If the service holds this playlist and is paused, the current-time blink is
                    // started so the reloaded screen shows the paused state.
                    boolean isPlaying = isCurrentPlaylistPlaying();
                    if (audioService != null && isPlaying && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load playlist failed
                expandPlaylist();
            }
            else if ("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if the running service is using this playlist, reset the service with the new
                // loaded playlist.
                boolean isSamePlaylist = (audioService != null
                        && (
                        audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)
                )
                );

                // The expanded case repeats the loaded case without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding; isSamePlaylist again
                // compares against the playlist being replaced.
                RepeatMode repeatMode = getRepeatModeOrDefault();
                ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist newPlaylist = Audio492409_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops on every PLAYLIST_EXPANDED broadcast, including one whose
                // loaded playlist is null.
                stopRefreshAnimation();
            }
            else if ("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.IxleRex.Audio492409.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant for valueOf; only
                // ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist started,
                // and a missing status is ignored.
                status = intent.getStringExtra("com.IxleRex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // context menu group IDs
    private static final int MENU_CONTEXT_SET_RINGTONE = 1;
    /**
     * Context menu group ids. The three set-as ids also serve as the requestCode for
     * requestPermissions and as pendingPermissionType, which uses -1 for nothing pending, so they
     * must stay distinct and non-negative.
     */
    private static final int MENU_CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_SET_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_PLAY = 14;
    private static final int MENU_CONTEXT_RESUME = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_RESET_PROGRESS = 18;
    private static final int MENU_CONTEXT_DELETE_DOWNLOADED_FILE = 19;
    /**
     * Managed-dialog ids for showDialog and onCreateDialog; they live apart from the menu group
     * ids, so sharing the value 2 with the notification group causes no clash.
     */
    private static final int Z_DIALOG_TRACK_INFO = 2;
    private static final int Z_DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int Z_ACTIVITY_RESULT_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Created with the activity on the main thread, so runnables posted from the info-task
     * callbacks run on the UI thread.
     */
    final private Handler handler = new Handler();

    /**
     * Static, so one helper instance serves every instance of this activity; isParentReachable
     * asks it about the current one.
     */
    private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The trackInfo fields hold the text of the track info dialog: the info callbacks fill them,
     * onPrepareDialog copies them into the views, and the instance state saves and restores them
     * so the dialog shows the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment a track info dialog is shown until its OK button or a cancel clears it;
     * saved in instance state, and after a restore it makes onCreate pass a zero max age to the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose info request came back null or empty; isNewBad7Html
     * compares against it so the same stream is not queried again. Declared volatile, so a write
     * from one thread is seen by the others.
     */
    volatile String lastBad7Html;
    /**
     * Item whose info is being fetched; it is set before showDialog because onPrepareDialog reads
     * it to start the fetch, and it is parcelled into the instance state so a recreated activity
     * treats the fetch as pending.
     */
    AudioItem gettingTrackInfoItem;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; reset to 0 for each new info.
     */
    int trackInfoScrollY;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy; the
     * callbacks clear it when they deliver.
     */
    TrackInfoTask trackInfoTask;

    private AudioCacheStatus audioCacheStatus;
    /**
     * Polls the service position into the seek bar and current time and reposts itself one second
     * later only while the service is playing, so the chain ends on its own after a pause or stop
     * and updatePlaybackUi starts a new one. A position of -1 shows 0:00.
     */
    final private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // update every second
                        seekBar.postDelayed(Audio492409.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Set in onCreate; several methods call getAdapter on it without a null check, so they rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Mirror of the title text, kept even when the title view is missing. Code compares it with
     * the no-track string to tell whether a real title is showing, and it survives recreation
     * through the instance state.
     */
    private String statusText;

    /**
     * True when Playlist.isExpandable reports that the track resource arrays need the manager to
     * expand them; it decides loading in onCreate, saving in onStop and the re-check in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 starts once both the service and playlist are ready, in updateList or
     * onServiceConnected; each clears it after acting.
     */
    private boolean pendingAutoPlay;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * restored from the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested while refreshMenuItem did not exist yet, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean startProgressWhenReady;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; while null no
     * service call is made and the UI shows the no-track state.
     */
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int toolbarColor;

    /**
     * -1 until onCreate resolves the app label resource, which the share fallback text uses.
     */
    int appTitleRes = -1;
    /**
     * pendingPermissionType and pendingTrackIndex carry a set-as request across the permission
     * dialogs and the write-settings screen; -1 means nothing pending, and each outcome resets
     * both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;
    /**
     * On connect the cache service is taken from the binder and marked bound, then setCurrentFile
     * selects the shared cache file and mergeCache is given this activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio492409_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect only the bound flag and audioCacheStatus are reset; audioCacheService
            // keeps its last value.
            cacheBound = false;
            audioCacheStatus = null;
        }
    };
    private AudioCacheService audioCacheService;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Initial tint values; applyToolbarColors replaces them at the end of onCreate and again when
     * the toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu: onCreateItemContextMenu adds an entry only when its
     * switch is on and onContextItemSelected checks it again. shareActionEnabled separately
     * controls the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blink tick; it starts false, so the first tick after a pause
     * hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Runnable for each blink tick; it does nothing until currentTimeView has been looked up by
     * setCurrentTime.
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
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; played once by
     * updateList or onServiceConnected, which reset it.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for the playback service; onServiceConnected reconciles the playlist with
     * the service and then performs any pending autoplay, which is why autoplay waits for the
     * connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance; the cast assumes the service
            // returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first with the playlist as it stands; the sync with the
            // service's playlist follows.
            updatePlaybackUi();

            boolean isSamePlaylist = isCurrentPlaylistPlaying();
            if (audioService != null && isSamePlaylist && audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Both the local playlist and the service must exist for the sync and autoplay below.
            if (playlist != null && audioService != null) {
                // check to see if there is a loaded playlist already and if so,
                // restore it
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks simply receives this playlist, with start position 0
                // and no pending resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                else {
                    // if the service already holds the same playlist, use the service's copy
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps the current index, shuffle order and
                        // player state the service is using, and the adapter is pointed at the
                        // same object so the rows show them. A different playlist in the service
                        // is left alone.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit autoPlayTrack takes priority over pendingAutoPlay; both are cleared
                // so playback starts at most once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }

            }
            // The indicators are refreshed after a possible adoption, though the saved preferences
            // still decide the mode they show.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the last instance until onDestroy.
            serviceBound = false;
        }
    };

    // =========================================================================
    // Activity Overrides
    // =========================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Return from the write-settings screen opened by requestWriteSettingsPermission: if
        // permission is now granted, the remembered set-as action continues through startSetAs,
        // which clears the pending values; if not, they are dropped here.
        if (requestCode == Z_ACTIVITY_RESULT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if  (pendingPermissionType != -1
                        && pendingTrackIndex != -1) {
                    startSetAs(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Dispatch for the control bar buttons by view id; null views and unknown ids do nothing.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            // Play replaces whatever playlist the service holds with this one and starts at the
            // playlist's current index, or 0 when there is no playlist; nothing happens before the
            // service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                int trackIndex = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.IxleRex.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause goes to the service whatever playlist it holds, and stop below does the
                // same.
                Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service plays this playlist, previous is delegated to it; otherwise only
            // the local current index moves back and the list redraws, with no playback started.
            boolean isSamePlaylist = isCurrentPlaylistPlaying();
            if (isSamePlaylist) {
                Intent intent = new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local index moves forward with AdvanceReason.MANUAL.
            boolean isSamePlaylist = isCurrentPlaylistPlaying();
            if (isSamePlaylist) {
                Intent intent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            } else {
                // update both the playlist and UI
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            ShuffleMode shuffleMode = getShuffleModeOrDefault();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a press while
            // on ONE_TRACK selects ALL_TRACKS and shows the repeating-all toast.
            RepeatMode repeatMode = getRepeatModeOrDefault();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items built in onCreateItemContextMenu carry the track index as item id and the action
        // as group id; an id of -1 belongs to some other menu and goes to the superclass.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is a two-step flow: the item is stored and the progress dialog is shown, and
        // onPrepareDialog for that dialog starts the fetch.
        if (groupId == MENU_CONTEXT_TRACK_INFO) {
            // show track info
            if (playlist != null) {
                AudioItem listItem = playlist.getItem(id);
                if (listItem != null) {
                    gettingTrackInfoItem = listItem;
                    showDialog(Z_DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENU_CONTEXT_SET_RINGTONE:
                // Each set-as action needs system-settings write access first: with it, startSetAs
                // continues to the storage permission; without it, the user is asked to open the
                // settings screen and the type and index are remembered.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetAs(MENU_CONTEXT_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_SET_RINGTONE, id);
                    }
                }
                return true;
            case MENU_CONTEXT_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetAs(MENU_CONTEXT_SET_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_SET_NOTIFICATION_SOUND, id);
                    }
                }
                return true;
            case MENU_CONTEXT_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetAs(MENU_CONTEXT_SET_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_SET_ALARM_SOUND, id);
                    }
                }
                return true;
            case MENU_CONTEXT_SHARE:
                // Sharing sends a plain-text ACTION_SEND with the listening-to text for the tapped
                // track, falling back to the app-name text when that is empty; with no playlist or
                // no item a toast explains and nothing is sent.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem theTrack = playlist.getItem(id);
                        if (theTrack != null) {
                            String statusText = getListeningTo(theTrack);
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                    .LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case MENU_CONTEXT_DOWNLOAD_AND_PLAY:
                // Download-and-play applies only to downloadable items that are not live streams.
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(id);
                    if (listItem != null
                            && listItem.isDownloadable()
                            && !listItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep the load and play
                        // PendingIntents apart, since PendingIntents that match in intent and
                        // request code are the same token.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = listItem.title;

                        Intent queuedIntent = new Intent("com.IxleRex.audio.action.PLAY",
                                (Uri) null, this, AudioService.class);
                        // The play intent is built complete now, with track index, player type,
                        // playlist id, manager prefix, optional title and a PendingIntent that
                        // loads the saved playlist file, because it is wrapped in onPlaying and
                        // handed to the cache service along with the download request.
                        queuedIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", id);
                        queuedIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            queuedIntent.putExtra("com.IxleRex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        queuedIntent.putExtra("com.IxleRex.extra.PLAYLIST_MANAGER_PREFIX", Audio492409_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            queuedIntent.putExtra("com.IxleRex.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio492409_PlaylistManager.createLoadIntent(this, "Audio492409_playlist.json");
                        queuedIntent.putExtra("com.IxleRex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent onPlaying = PendingIntent.getService(
                                this, requestCode, queuedIntent, 0);
                        // A null PendingIntent aborts with a toast before any download is queued.
                        if (onPlaying == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                                    .LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service queues the download directly with onPlaying;
                        // otherwise the same request goes out as a DOWNLOAD intent with AUTOPLAY
                        // true, which also starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(listItem.uri, false, true, onPlaying);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.IxleRex.extra.FROM_URI", listItem.uri);
                            cacheIntent.putExtra("com.IxleRex.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.IxleRex.extra.AUTOPLAY_INTENT", onPlaying);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case MENU_CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(id);
                    if (listItem != null
                            && listItem.isDownloadable()
                            && !listItem.type.isLiveStream()) {
                        // Plain download: an unbound cache service is started with a DOWNLOAD
                        // intent and AUTOPLAY false, a bound one is called directly.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.IxleRex.extra.FROM_URI", listItem.uri);
                            cacheIntent.putExtra("com.IxleRex.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.downloadFile(listItem.uri);
                        }
                    }
                }
                return true;
            case MENU_CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null
                        && audioCacheService != null) {
                    AudioItem listItem = playlist.getItem(id);
                    if (listItem != null) {
                        audioCacheService.cancelDownload(listItem.uri);
                    }
                }
                return true;
            case MENU_CONTEXT_PLAY:
            case MENU_CONTEXT_RESUME:
                // Play and resume share one path: playTrack makes the tapped track current and
                // starts it.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_CONTEXT_PAUSE:
                // Pause acts only when the service holds this playlist and the tapped row is the
                // current track; start position and pending resume are cleared before the pause
                // intent.
                if (audioService != null
                        && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case MENU_CONTEXT_STOP:
                // Stop has the same guard as pause.
                if (audioService != null
                        && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case MENU_CONTEXT_RESET_PROGRESS: {
                // Reset progress: for the current track of the playing playlist the service seeks
                // to 0 and the stored progress is zeroed; for any other track only the stored
                // progress is zeroed, which needs the cache service. Both paths require
                // audioService, and the list redraws only when something was reset.
                boolean updateList = false;
                if (audioService != null
                        && playlist != null) {

                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                        }
                        updateList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case MENU_CONTEXT_DELETE_DOWNLOADED_FILE:
                // Deleting a downloaded file goes to the bound cache service, or to a started one
                // through a DELETE intent with the track URI.
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(id);
                    if (listItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.IxleRex.AudioCache.action.DELETE", (Uri) null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.IxleRex.extra.FROM_URI", listItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(listItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up views, restores saved state, then either builds the playlist from resource arrays or
     * asks the playlist manager to load it; the playback services are bound later in onStart, so
     * any autoplay waits for that connection.
     */
    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492409_activity_title);

        // (Re)Initialize the music controls layout
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated with the music_controls layout; setInflatedId(-1), which
        // is View.NO_ID, keeps whatever id that layout's root defines.
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(-1);
            View control = v.inflate();
            if (control == null) {
                v.setVisibility(View.GONE);
            }
        }

        // set up the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // set up the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // set up the previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // set up the next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeIndicatorBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicatorBtn != null) {
            shuffleModeIndicatorBtn.setOnClickListener(this);
        }
        ImageButton repeatModeIndicatorBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicatorBtn != null) {
            repeatModeIndicatorBtn.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because later code calls methods on it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (appTitleRes == -1) {
            appTitleRes = AppUtils.getAppLabelRes(this);
        }
        boolean trackInfoShowing = false;

        if (state != null) {
            // Restoring: a parcelled GettingTrackInfo item means a fetch was under way, so
            // trackInfoShowing becomes true and the playlist load below uses a zero max age.
            trackInfoShowing = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastBad7Html = state.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                // A restored title is shown at once, before the service reports anything.
                setTrackTitle(statusText);
            }

            // Restore settings related to the Refresh button.
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            // Refresh-related flags come back so onCreateOptionsMenu and onStop behave as they did
            // before recreation.
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistIsExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // handle intent data

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once the service connects; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay starts false here, so from a fresh launch only an explicit AutoPlayTrack
        // can autoplay.
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no second request is sent: a fresh
        // start only works out expandability, an expansion in progress gets the spinner, and the
        // result arrives later as a broadcast.
        if (Audio492409_PlaylistManager.isLoadingOrExpanding(this)) {
            if (state == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio492409_track_types, R.array.Audio492409_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio492409_PlaylistManager.isExpanding(this)) {
                // show the refresh progress while the playlist is expanding
                startRefreshAnimation();
            }
        }
        else {
            // Not busy: expandability is worked out fresh, and an expandable playlist is loaded
            // from its json file while a fixed one is built right here.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio492409_track_types, R.array.Audio492409_track_files);
            if (playlistIsExpandable) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms is the max age passed to the manager's load;
                // it drops to 0 when a track info dialog was showing or being fetched, per the
                // restored flags.
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                if (showingTrackInfo || trackInfoShowing) {
                    maxAge = 0;
                }
                needRefreshAction = true;
                startPlaylistLoad(maxAge);
            }
            else {
                // Always create or re-create the playlist. If there is one loaded
                // into the audio service, it will be reset with this newly
                // created playlist in the service connection callback.

                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built directly from the four resource arrays under
                // this fixed name, with build mode AUTOMATIC and the current repeat and shuffle
                // modes, and shown immediately.
                playlistBuilder.name = "Audio492409/playlist_9";
                playlistBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Audio492409_track_files,
                        R.array.Audio492409_track_titles,
                        R.array.Audio492409_track_descriptions,
                        R.array.Audio492409_track_types);
                playlistBuilder.buildMode = BuildMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleModeOrDefault();
                playlistBuilder.repeatMode = getRepeatModeOrDefault();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();
                updateList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded only when a display is available.
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }
        // -1 tells applyToolbarColors to take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the managed dialogs once per id; onPrepareDialog fills them each time they are
        // shown.
        switch (id) {
            case Z_DIALOG_TRACK_INFO:
                // The info view is inflated anew for each created dialog and kept in trackInfoView
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dismissing by OK, or by cancel below, clears
                                        // showingTrackInfo so the dialog is no longer treated as
                                        // open in saved state.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();

            case Z_DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so the next showDialog creates a fresh one; with no task running the dialog is
                // only dismissed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(Z_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share action shows as a toolbar icon when enabled and is removed otherwise; the
        // refresh item is kept only when needRefreshAction, and a spinner requested before the
        // menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // Cancels a running info fetch, drops the pending item and releases the service reference
        // before the superclass teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        ShuffleMode mode;
        RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, because the rebuilt list restores
                // it in updateList.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the prepared service's now-playing text, unless it is the
                // placeholder, followed by the URI for URL items; then the playlist's current
                // item; last the app-name text. A prepared service on a URL item titled T yields
                // the listening-to text for T, a space, then the URI.
                String statusText = "";

                if (audioService != null
                        && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && trackTitle.equals(getString(R.string.no_track)) == false) {
                        statusText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null
                            && item1.isUrl()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += item1.uri;
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    statusText = getListeningTo(item1);
                }

                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices act only when a playlist exists and count as handled then.
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        // When handled is false the superclass decides the result.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // Saving on pause keeps the scroll position, player state and current track in the
        // activity preferences even if the process ends afterwards.
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Runs before each display of a managed dialog: the info dialog takes its text from the
        // trackInfo fields, and the progress dialog starts the fetch for gettingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == Z_DIALOG_TRACK_INFO) {
            TextView text;
            // Content is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title shows the no-title placeholder.
                    if (trackInfoTitle == null
                            || trackInfoTitle.length() == 0) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(trackInfoTitle);
                    }
                }
                // Each optional section is a heading, a line and a text view switched together:
                // all visible with the text when the value is non-empty, all gone otherwise. The
                // same pattern repeats for album, year, stream status and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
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
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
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
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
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
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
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
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        String description = trackInfoDescription;
                        text.setText(description);
                        text.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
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
        }
        else if (id == Z_DIALOG_GETTING_TRACK_INFO) {
            // Progress dialog: starts the fetch for the stored item. Live streams are queried with
            // StreamInfoTask2 unless their URI equals lastBad7Html, in which case the info dialog
            // opens at once with empty stream info.
            final AudioItem theListItem  = gettingTrackInfoItem;
            if (theListItem != null) {
                if (theListItem.type.isLiveStream()) {
                    if (isNewBad7Html(theListItem.uri)) {
                        gettingTrackInfoItem = theListItem;
                        StreamInfoTask2.Callback streamCallback = new StreamInfoTask2.Callback() {
                            @Override
                            public void onInfo(ShoutcastInfo info) {
                                // A null or empty result records this URI, so the next request for
                                // the same stream skips the query.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBad7Html = theListItem.uri;
                                }
                                showTrackInfo(theListItem, info);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(streamCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{theListItem.uri});
                    }
                    else {
                        showTrackInfo(theListItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = theListItem;
                    // The callback for file metadata clears the task fields and posts the dialog
                    // work through handler, so it runs on the main thread wherever the callback is
                    // invoked.
                    TrackInfoCallback metadataCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final TrackInfo metadata = info;
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Z_DIALOG_GETTING_TRACK_INFO);
                                        if (metadata != null) {
                                            // A non-empty metadata title wins over the list title;
                                            // a null result keeps the list title and blanks album,
                                            // artist and year. Stream status is empty for files,
                                            // and the description always comes from the list item.
                                            trackInfoTitle = metadata.title != null && metadata.title.length() > 0
                                                    ? metadata.title : theListItem.title;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                        } else {
                                            trackInfoTitle = theListItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = theListItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(Z_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened with the playlist folder prefixed when it is set, so
                    // folder audio and uri a.mp3 open audio/a.mp3; other items are queried by URI
                    // with StreamInfoTask.
                    if (theListItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataCallback);
                        trackInfoTask = task;
                        try {
                            String assetPath = theListItem.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetDesc = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{assetDesc});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the info
                            // dialog still opens with the list title, the description and empty
                            // stream info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(theListItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{theListItem.uri});
                    }
                }
            } else {
                // Without an item, for instance after a restore that saved none, the progress
                // dialog is removed on the next pass of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Z_DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry matching the current shuffle and repeat modes each time the
        // menu opens; anything but SEQUENTIAL shows as shuffle on, and anything but ONE_TRACK or
        // ALL_TRACKS as repeat off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMenuItems = shuffleMenu.getSubMenu();
            if (shuffleMenuItems != null) {
                ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleMenuItems.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMenuItems = repeatMenu.getSubMenu();
            if (repeatMenuItems != null) {
                RepeatMode repeatMode = getRepeatModeOrDefault();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenuItems.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the set-as group id from startSetAs; on a grant the remembered track
        // is set with the matching RingtoneManager type, and the pending values are reset whatever
        // the result.
        switch (requestCode) {
            case MENU_CONTEXT_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_CONTEXT_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_CONTEXT_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        // Coming back to a stopped screen re-checks an expandable playlist: EXPANDED status
        // expands again and SAVED reloads with the 24-hour max age; other statuses change nothing.
        super.onRestart();

        // check to see if the downloaded playlist needs to expand
        if (playlistIsExpandable) {
            AdManager.clearAds();
            PlaylistStatus status = Audio492409_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being retained across a configuration change, until the next
        // onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // always call the superclass first
        super.onSaveInstanceState(outState);

        // The in-flight item is saved only when present and the description scroll only while the
        // info dialog is showing; the other dialog and refresh values are saved every time.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Player type comes from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the service
        // if needed, and serviceBinding blocks a second bind until onStop.
        if (serviceBound == false
                && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.IxleRex.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only once the cache connection arrives.
        if (cacheBound == false) {
            bindService(new Intent("com.IxleRex.AudioCache.action.START", (Uri) null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The receivers go to the local broadcast manager, so they get only broadcasts sent
            // inside this app process; each is created and registered once per start.
            IntentFilter audioServiceFilter = new IntentFilter("com.IxleRex.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.IxleRex.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.IxleRex.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.IxleRex.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.IxleRex.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.IxleRex.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistServiceFilter = new IntentFilter("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("com.IxleRex.Audio492409.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistServiceFilter);
            }
        }

        // Refreshes with whatever service reference exists now; onServiceConnected refreshes again
        // once the binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable) {
            if (Audio492409_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled so it stops at its next item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and unregistering mirror onStart, so the next start binds and registers
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the setters look them up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // NOTE the refresh action may still be displayed, so stop the animation

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary swatch colour other than -1 paints the music controls background; the accent
        // goes on to applyToolbarColors, where -1 means use the theme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout for this screen; it must hold the views onCreate looks up, including the recycler
        // view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        String activityTitleForAnalytics = getString(R.string.Audio492409_activity_title);
        return activityTitleForAnalytics;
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // =========================================================================
    // Widget Implementations
    // =========================================================================

    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the row menu: each item uses the action as group id and the track index as item
        // id, which onContextItemSelected reads back. An invalid index gets no entries.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem listItem = playlist.getItem(trackIndex);
        if (listItem != null) {
            menu.setHeaderTitle(listItem.title);

            // show the track info first
            menu.add(MENU_CONTEXT_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with a phone type; notification, alarm and share
        // depend only on their switches.
        if (ringtoneEnabled
                && hasPhoneService()) {
            menu.add(MENU_CONTEXT_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_CONTEXT_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_CONTEXT_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_CONTEXT_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    // =========================================================================
    // Private methods
    // =========================================================================

    private void applyToolbarColors(int swatchText) {
        // Sets accentColor from the swatch, or from the toolbar theme's text colour made opaque
        // when the swatch is -1, then derives inactiveColor from it. Buttons, title and times get
        // the accent; shuffle and repeat get the inactive tint, which the indicator updates later
        // override per mode. With -1 and no toolbar theme, accentColor keeps its previous value.
        Context context = this;
        if (swatchText != -1) {
            accentColor = swatchText;
        } else {
            int toolbarTheme = ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarThemeContext = ThemeUtils.getTextColor(context, toolbarTheme);
                int themeColor = ThemeUtils.opaqueColor(toolbarThemeContext);
                swatchText = themeColor;
                accentColor = themeColor;
            }
        }

        inactiveColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarThemeContext = ThemeUtils.getTextColor(context, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, accentColor);
        }
        // Play
        ImageView imageButton = (ImageView) this.findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause
        imageButton = (ImageView) this.findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Track title
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        // Current time
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        // Previous
        imageButton = (ImageView) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Next
        imageButton = (ImageView) this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Total time
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private boolean canWriteSettings() {
        // From Android 6.0 writing system settings needs a user grant, checked with
        // Settings.System.canWrite; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or a non-empty file name; otherwise the cache
        // service resolves the name to a path that is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void expandPlaylist() {

        // call the service to load and expand the playlist
        Intent intent = new Intent("com.IxleRex.Audio492409.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Audio492409_PlaylistManager.class);

        // Publishes a bare playlist with the fixed name and current modes as the manager's loaded
        // playlist, then asks the manager to expand the resource arrays and save the result to the
        // json file; the spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
        // it.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio492409/playlist_9";
        playlistBuilder.buildMode = BuildMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeOrDefault();
        playlistBuilder.repeatMode = getRepeatModeOrDefault();
        playlistBuilder.activityClassName = getClass().getName();
        Audio492409_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492409_track_files);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492409_track_titles);

        intent.putExtra("com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492409_track_descriptions);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492409_track_types);

        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492409_playlist.json");
        intent.putExtra("com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private static String getEventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private String getListeningTo(AudioItem item) {

        // Builds the share text: title followed by album, artist and year in parentheses,
        // comma-separated and skipping empty ones, then the URI for URL items; with no title only
        // the URI is used. Title Intro with artist Band and no album or year gives Intro (Band),
        // which the listening_to format then wraps.
        String trackTitle = "";
        if (item != null) {
            String localTitle = item.title;
            if (localTitle != null && localTitle.length() > 0) {
                trackTitle = localTitle;
                String localAlbum = item.album;
                String localArtist = item.artist;
                String localYear = item.year;
                boolean hasAlbum = (localAlbum != null && localAlbum.length() > 0);
                boolean hasArtist = (localArtist != null && localArtist.length() > 0);
                boolean hasYear = (localYear != null && localYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += localAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + localArtist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + localYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += localArtist;
                        if (hasYear) {
                            trackTitle += ", " + localYear;
                        }
                    } else if (hasYear) {
                        trackTitle += localYear;
                    }
                    trackTitle += ")";
                }
                if (item.isUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else {
                String localUri = item.uri;
                if (localUri != null && localUri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    private boolean hasPhoneService() {
        // Reports false only when the device's phone type is PHONE_TYPE_NONE; when no
        // TelephonyManager is available it assumes a phone.
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null) {
            int phoneType = telephonyService.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private void updateList() {

        // Creates the adapter on first use and later only swaps its playlist, then restores the
        // saved scroll position.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio492409);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        boolean isSamePlaylist = false;
        if (playlist != null) {
            // Autoplay runs here only when audioService is set: the explicit track, or track 0
            // with pendingAutoPlay, starts when the service is stopped or paused on another
            // playlist, so ongoing playback is not interrupted. With audioService null it waits
            // for onServiceConnected.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && isSamePlaylist == false)) {
                        playTrack(autoPlayTrack);
                    }
                    // The explicit track is consumed even when playback was not started.
                    autoPlayTrack = -1;
                }
                else if (pendingAutoPlay) {
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && isSamePlaylist == false)) {
                        playTrack(0);
                    }
                }
                else {
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Despite the name, returns true whenever the service holds a playlist matching this one,
     * whatever its playback state; false with no service or playlist.
     */
    private boolean isCurrentPlaylistPlaying() {

        if (audioService == null
                || playlist == null) {
            return false;
        }
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        return isSamePlaylist;
    }

    private SharedPreferences getPrefs() {
        // Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys written by
        // setRepeatMode and setShuffleMode.
        SharedPreferences prefs = getSharedPreferences("com.IxleRex.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private RepeatMode getRepeatModeOrDefault() {
        // The saved preference comes first; because getSavedRepeatMode defaults to OFF when the
        // key is absent, the playlist and service fallbacks apply only when no preferences object
        // is returned.
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleModeOrDefault() {
        // Same order as repeat: saved value, which defaults to SEQUENTIAL, then playlist, service,
        // and SEQUENTIAL last.
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw; setRepeatMode
            // writes only constant names.
            String savedMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(savedMode);
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Likewise for ShuffleMode under PLAYLIST_MODE.
            String savedMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(savedMode);
        }
        return shuffleMode;
    }

    private static boolean isExternalStorageMounted() {
        // Set-as needs mounted external storage; setRingtoneFor checks this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isNewBad7Html(String uri) {
        // True for a non-null URI that differs from the last failed one; with lastBad7Html x, uri
        // x gives false, uri y gives true, and a null uri gives false.
        boolean newBad7 = false;
        if (uri != null) {
            newBad7 = !uri.equals(lastBad7Html);
        }
        return newBad7;
    }

    private void playTrack(int trackIndex) {
        // Makes the index current in the local playlist, then plays only if the adapter has an
        // item there and the service is set; the service gets this playlist with no start offset
        // and a PLAY intent naming the index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem theTrack = null;
        if (adapter != null) {
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            theTrack = listAdapter.getItem(trackIndex);
        }

        if (theTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
            intent.putExtra("com.IxleRex.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // trackTitleView is dropped so the next setTrackTitle looks it up again; when the
            // connection is not up yet the service is bound with the play intent, otherwise the UI
            // refreshes now.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void restoreListPosition() {
        // Scroll position comes from the activity's own preferences, index 0 when never saved.
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int firstVisiblePosition = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, 0 when none is fully visible; player state
            // and current index go with it, and commit writes synchronously on the calling thread.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor stateEditor = state.edit();
                if (stateEditor != null) {
                    stateEditor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        stateEditor.putString("playerState", playlist.playerState.name());
                        stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    stateEditor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist is published to the manager before the SAVE intent goes out, since the
        // intent carries only the file name.
        Intent intent = new Intent("com.IxleRex.Audio492409.PlaylistManager.action.SAVE", (Uri) null, this, Audio492409_PlaylistManager.class);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492409_playlist.json");
        Audio492409_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the current track and state when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only when the service and the new playlist exist. The service's playlist is
        // compared with the playlist field, which the callers have already set to newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service holds another object, it must be the same playlist by
                // isSamePlaylist, or the service is left untouched.
                if (!oldPlaylist.equals((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Preserve the current track position if the new playlist has the same track.
                    int newTrackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept when its item still matches the service's current
                    // item; otherwise the new playlist is searched for that item, then for its
                    // URI. With old index -1 and the service's item found at 5 in the new
                    // playlist, 5 becomes current; not found leaves -1.
                    if (newTrackIndex == -1
                            || !AudioItem.areSameTrack(oldPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            newTrackIndex = newPlaylist.indexOf(oldItem);
                            if (newTrackIndex == -1) {
                                // try to find the same track by URI
                                newTrackIndex = newPlaylist.indexOf(oldItem.uri);
                            }
                        }
                        else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index that stays -1 or is out of range leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // preserve the current playback state
                newPlaylist.playerState = audioService.getState();
            }
            // Unless the early return fired, the service ends up with the new playlist and a zero
            // start position; with no previous playlist it is handed over without the index and
            // state copy.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void stopRefreshAnimation() {

        // Collapsing the refresh item's action view ends the spinner, and the pending flag is
        // cleared so onCreateOptionsMenu does not restart it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startRefreshAnimation() {

        // Expanding the refresh item's action view shows the spinner; without the item yet, the
        // request is remembered in startProgressWhenReady for onCreateOptionsMenu.
        boolean needSpin = true;
        if (refreshMenuItem != null) {
            needSpin = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = needSpin;
    }

    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        // Remembers the action, then asks for confirmation: OK opens the system write-settings
        // screen for this package with request code 50, answered in onActivityResult, while
        // Cancel, other buttons or back clear the pending values.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.IxleRex"));
                        startActivityForResult(intent, Z_ACTIVITY_RESULT_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private void setCurrentTime(String currentTime) {

        // Looks the view up lazily and caches it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {

        // Same lazy lookup for the total time.
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // Applies the mode to the service and the local playlist, updates the indicator, stores
        // the name under REPEAT_MODE and shows the toast when text is given; menu choices pass
        // null and get no toast.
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRingtoneFor(int trackIndex, int type) {
        // Checks in order: mounted external storage, a playlist, a valid track, not a live stream,
        // and a phone for ringtones; the first failed check shows its toast and returns. Otherwise
        // SetRingtoneService is started with the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem theTrack = null;
                if (playlist.isValidIndex(trackIndex)) {
                    theTrack = playlist.getItem(trackIndex);
                }
                if (theTrack != null) {
                    if (theTrack.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_ITEM", theTrack);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void startPlaylistLoad(long maxAge) {
        // maxAge goes to the manager as MAX_AGE_MILLISECS with the json file name; the answer
        // arrives as a broadcast for PlaylistManagerReceiver.
        Intent intent = new Intent("com.IxleRex.Audio492409.PlaylistManager.action.LOAD", (Uri) null, this, Audio492409_PlaylistManager.class);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492409_playlist.json");
        intent.putExtra("com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void stopBlink() {
        // Stops the timer only once currentTimeView is known, and forces the view visible so a
        // blink cannot leave the time hidden.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private String getTypeName(int type) {
        String name = null;
        int rid;
        // Maps a RingtoneManager type to its label; any other type throws
        // IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        name = getString(rid);
        return name;
    }

    private void setShuffleMode(ShuffleMode mode, String toastText) {
        // Turning shuffle on reshuffles the local playlist; the service's playlist gets the mode
        // too and is shuffled as well unless it equals the local one just shuffled. Turning it off
        // only sets the mode. The indicator, the PLAYLIST_MODE preference and the toast follow.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist localPlaylist = null;

        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;

            boolean needShuffle = (mode == ShuffleMode.SHUFFLE);
            if (needShuffle && playlist != null) {
                if (localPlaylist.equals(playlist)) {
                    needShuffle = false;
                }
            }
            if (needShuffle) {
                localPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setTrackTitle(String trackTitle) {

        // statusText is updated even when the title view cannot be found, so placeholder checks
        // still see the latest text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        // Clears the task fields at once and posts the dialog switch to the main thread. With
        // stream info the title becomes the list title, two line breaks and the stream title, and
        // the status block lists online or offline (status 0 is offline), listeners, peak, maximum
        // and bitrate, one per line. Without info only the list title shows.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem localItem = item;
            final ShoutcastInfo localResult = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Z_DIALOG_GETTING_TRACK_INFO);
                    if (localResult == null || localResult == ShoutcastInfo.empty()) {
                        // no stream metadata
                        trackInfoTitle = localItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        int titleLength = localResult.getTitle().length();
                        if (titleLength > 0) {
                            trackInfoTitle = localItem.title + newLine + newLine
                                    + localResult.getTitle();
                        } else {
                            trackInfoTitle = localItem.title;
                        }
                        String statusText = getString(
                                        localResult.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(
                                    R.string.metadata_current_listeners,
                                    localResult.currentListeners, localResult.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, localResult.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, localResult.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, localResult.bitrate);
                        trackInfoShoutcast = statusText;
                    }

                    // Artist, album and year are blank for stream info, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // also include the description from the item
                    trackInfoDescription = localItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Z_DIALOG_TRACK_INFO);

                    isNewBad7Html(localItem.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back.
     */
    private void showConfirmDialog(String body, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void startSetAs(int type, int trackIndex) {
        // Stores the action, then needs WRITE_EXTERNAL_STORAGE. Without it the request goes out
        // with the set-as group id as request code, after a rationale dialog when the system asks
        // for one, and onRequestPermissionsResult finishes the action. With it the track is set
        // right away and the pending values are cleared.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionResult = ContextCompat.checkSelfPermission(this, permission);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String thePermission = permission;
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[] {
                                        thePermission
                                };
                                // pendingPermissionType is read when OK is pressed, so it still
                                // holds the type stored at the top unless something reset it
                                // meanwhile.
                                ActivityCompat.requestPermissions(
                                        Audio492409.this,
                                        permissions,
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // NOTE permission request here is handled in onRequestPermissionsResult():
                String[] permissions = new String[] {
                        permission
                };
                ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        type);
            }
        } else {
            switch (type) {
                case MENU_CONTEXT_SET_RINGTONE:
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_CONTEXT_SET_NOTIFICATION_SOUND:
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_CONTEXT_SET_ALARM_SOUND:
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void updatePlaybackUi() {

        // Looks the seek bar up afresh, since onStop nulls it. When the service does not hold this
        // playlist everything resets to zero and the no-track title; otherwise the seek bar is
        // enabled and, once the service is prepared, gets the duration as maximum, the current
        // position, the total time and, while playing, the one-second progress loop.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isSamePlaylist = isCurrentPlaylistPlaying();
            if (audioService == null || !isSamePlaylist) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when the view is not yet cached
                    // or shows no real title, so a title set by a broadcast stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String duration = "0:00";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        duration = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        duration = "0:00";
                    }
                    setCurrentTime(duration);

                    // update total time
                    int totalDuration = audioService.getDuration();
                    duration = "0:00";
                    // A duration of -1 shows 0:00 as total time.
                    if (totalDuration != -1) {
                        duration = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(duration);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // update every second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh; user drags seek the service only
                // while it holds this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isSamePlaylist = isCurrentPlaylistPlaying();
                            if (isSamePlaylist) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isMusicPlaying) {
        // Exactly one of play and pause is visible: pause only while playing this playlist, play
        // in every other case.
        boolean isSamePlaylist = isCurrentPlaylistPlaying();

        boolean isSameAndPlaying = false;
        if (isMusicPlaying && isSamePlaylist) {
            isSameAndPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isSameAndPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isSameAndPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
            // in the accent, and ALL_TRACKS the plain icon in the accent.
            int tintColor = inactiveColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL resets the shuffle icon in the inactive tint; SHUFFLE keeps the current
            // icon and tints it with the accent.
            int tintColor = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
