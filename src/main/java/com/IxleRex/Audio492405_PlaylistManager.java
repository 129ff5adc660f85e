package com.IxleRex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Service manages loading and saving Playlists as well
 * expanding Playlist resources.
 * 
 * Service methods report a status to the calling Activity. Such status is
 * available from a shared preference so that the Activity can determine
 * when processing has completed.
 */
public class Audio492405_PlaylistManager extends IntentService {
    // Locally bound to the current Playlist
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    // Volatile, as onStartCommand runs on the main thread while
    // onHandleIntent runs on the worker thread.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * Worker thread name.
     */
    private static final String TAG = "Audio492405_PlaylistManager";

    /**
     * These are the Intent actions that we are prepared to handle.
     */
    private static final String ACTION_PREFIX = "com.IxleRex.Audio492405.PlaylistManager.";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Various broadcast Intent actions that we might send.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * These are the extra fields that the Service will look for in its Intents.
     */
    private static final String EXTRA_PREFIX = "com.IxleRex.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Default Playlist max age 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Preference file for shared preferences available to the UI to check on
     * expansion status.
     */
    private static final String PLAYLIST_PREFFILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PLAYLIST_PREF_NAME = "STATUS";

    /**
     * Builds a load Intent for the given filename, with no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio492405_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Creates an IntentService.
     */
    public Audio492405_PlaylistManager() {
        super(TAG);
    }

    /**
     * Load playlist of given name.
     * @param filename
     * @return Playlist from disk or null on failure to load or too old
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can cancel it from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // playlist's age.
                long loadMs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = loadMs - loader.timestamp;
                    // A timestamp in the future (negative age) counts as stale as well. Example:
                    // with maxAge 86,400,000, a file written 25 hours ago has age 90,000,000 and
                    // is STALE.
                    if ((0 < maxAge)
                        && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Pass loaded Playlist onto the AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_PREF_NAME, status);
    }

    /**
     * Returns the last stored status.
     * 
     * @return PlaylistStatus.UNKNOWN or last status if available
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_PREFFILE,
                Context.MODE_PRIVATE);

        if (null != prefs && prefs.contains(PLAYLIST_PREF_NAME)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREF_NAME,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param playlist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Stores the status under the given key in the shared preferences.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFFILE,
                Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Save the the given playlist to persistent storage using the given
     * filename. Sends a Saved broadcast if successful or else an Error
     * broadcast. Playlist is expected to be non-null - validation occurs
     * inside.
     * 
     * @param filename filename to save it as
     */
    private void savePlaylist(Playlist savePlaylist, String filename) {
        if ((null == savePlaylist)
            || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be set before the save starts, because onDestroy checks it to leave a save
        // running.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier LOAD, so a cancel now targets this save.
        loader = new Playlist.PlaylistLoader(savePlaylist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            // fall thru
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent update = new Intent();
        update.setAction(BROADCAST_PLAYLIST_SAVED);
        update.addCategory(Intent.CATEGORY_DEFAULT);
        update.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(update);
    }

    /**
     * These read the persisted status, so they reflect the last value written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Broadcasts an error with the current status and, where given, the
     * filename and the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent update = new Intent();
        update.setAction(BROADCAST_ERROR);
        update.addCategory(Intent.CATEGORY_DEFAULT);
        update.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            update.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            update.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(update);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any onHandleIntent or broadcast runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save in progress.
        if (status != PlaylistStatus.SAVING
                && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // maxAge falls back to 24 hours when the extra is absent. createLoadIntent passes 0, which
        // accepts any age.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent
                    .getStringExtra(Audio492405_PlaylistManager.EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(
                    Audio492405_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist nowPlaylist = loadPlaylist(filename, maxAge);

            // If user cancelled loading, or cancelled expanding,  we should throw away this
            // newly loaded playlist and set status to CANCELLED.
            if (cancelled
                    || (((loader != null) && loader.isCancelled()))
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (nowPlaylist != null) {
                if (nowPlaylist != null) {
                    Intent update = new Intent();
                    update.setAction(BROADCAST_PLAYLIST_LOADED);
                    update.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(nowPlaylist);

                    // Contains id of freshly loaded Playlist.
                    update.putExtra(EXTRA_FILENAME, filename);
                    update.putExtra(EXTRA_PLAYLIST_ID, nowPlaylist.id);
                    broadcastManager.sendBroadcast(update);
                }
            } else {
                // Contains filename that was not loaded.
                Intent update = new Intent();
                update.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                update.addCategory(Intent.CATEGORY_DEFAULT);

                // Contains the status of the failed load.
                update.putExtra(EXTRA_STATUS, status.name());
                update.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(update);
            }
            return;
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String filename;
            Playlist expandedPlaylist = null;
            Playlist nowPlaylist = getCurrentPlaylist();
            if (nowPlaylist == null) {
                // Without a Playlist there is nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = nowPlaylist.id;
            // Missing resource ids default to 0, which is passed straight to getStringArray, so
            // senders must supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int tracksResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this test; a later save then ends in ERROR_SAVING.
            if (!("".equals(filename))) {
                saveAfterExpanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // First check to see if user cancelled, if so we don't even get in
            // case other thread sends cancel later.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, nowPlaylist.id);
                return;
            }
            if (nowPlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // Kept in a field so that a cancel from the main thread can reach it. Id and
                    // name come through the constructor; the other metadata is copied below.
                    expander = new Playlist.PlaylistBuilder(nowPlaylist.id,
                                                            nowPlaylist.name);
                    String[] files = null;
                    String[] titles = null;
                    String[] descs = null;
                    String[] tracks = null;
                    if (expander != null) {
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descs = res.getStringArray(descsResId);
                        tracks = res.getStringArray(tracksResId);
                        expander.buildMode = nowPlaylist.buildMode;
                        expander.shuffleMode = nowPlaylist.shuffleMode;
                        expander.repeatMode = nowPlaylist.repeatMode;
                        expander.activityClassName = nowPlaylist.activityClassName;
                        expandedPlaylist = expander.addTracks(files, titles, descs, tracks).build();
                    }
                }
            }
            // Checked again because a cancel may arrive while tracks are being added.
            if (((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                /*
                 * Hand the Playlist over to the AudioService.
                 */
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent update = new Intent();
                    update.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    update.addCategory(Intent.CATEGORY_DEFAULT);

                    // Now considered the current Playlist
                    setCurrentPlaylist(expandedPlaylist);

                    // Plainly send the id of newly expanded Playlist.
                    String newPlaylistId = expandedPlaylist.id;
                    update.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
                    broadcastManager.sendBroadcast(update);
                }
                /*
                 * Now that the Playlist was expanded, it might need to be
                 * saved.
                 */
                if (saveAfterExpanding) {
                    // The save overwrites the stored status with SAVING and then SAVED or
                    // ERROR_SAVING, so EXPANDED does not remain the final status.
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so the flags take effect
            // while the worker is still busy. The intent still reaches onHandleIntent, where
            // CANCEL does nothing.
            if (ACTION_CANCEL.equals(action)) {
                /*
                 * Stop our playlist manager but first if we are loading or
                 * expanding be sure to mark it as cancelled. Note that the
                 * service might already be stopped when this stop request is
                 * received, or we might be in the middle of expanding. Either
                 * way, the following code will do the right thing, a) either
                 * the service is already stopped, and setting the flag(s) has
                 * no effect, and stopping the service again has no effect, b) or
                 * the expanding/loading will abort and (eventually) stop the
                 * service.
                 */
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Queues the intent for onHandleIntent on the worker thread; a CANCEL is queued as well.
        return super.onStartCommand(intent, flags, startId);
    }
}
