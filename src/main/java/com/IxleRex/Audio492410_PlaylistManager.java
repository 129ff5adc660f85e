/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast. setStatus records each
 * PlaylistStatus in the status field and in private shared preferences, so the static readStatus,
 * isLoading, isExpanding and isBusy helpers can query progress from any context. A loaded or
 * expanded playlist is held in the static currentPlaylist, which EXPAND and SAVE take as input, so
 * a LOAD or setCurrentPlaylist must come first. CANCEL is handled on the main thread in
 * onStartCommand and reaches the worker through volatile flags and the loader and builder objects.
 */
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

public class Audio492410_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so once set it makes every
     * later LOAD in this instance report CANCELLED_LOADING and every later EXPAND report
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the loader for the current read or write so that onStartCommand and onDestroy, on the
     * main thread, can mark it CANCELLED while the worker is inside load or save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Holds the builder of the current expansion so a cancel from the main thread can reach it;
     * onHandleIntent also checks it after LOAD and EXPAND to detect a cancel.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Obtained in onCreate, which the IntentService lifecycle runs before any intent is handled,
     * so every broadcast method can rely on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    private void saveStatus(String key, PlaylistStatus status) {
        // readStatus opens the same preferences file, which is how status written by the worker
        // becomes visible to static callers.
        SharedPreferences prefs = getSharedPreferences("com.IxleRex.Audio492410.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so the value is persisted before setStatus returns.
        editor.commit();
    }

    /**
     * Keeps the field and the stored copy in step; broadcastError and broadcastPlaylistNotLoaded
     * read the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        saveStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise maps the stored name back to
     * its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.IxleRex.Audio492410.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs == null) {
            return status;
        }

        if(!prefs.contains("STATUS")) {
            return status;
        }
        // Enum.valueOf throws IllegalArgumentException if the stored string matches no
        // PlaylistStatus name.
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * EXPANDING counts as loading here, so this is true for LOADING and EXPANDING but not for
     * SAVING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING or EXPANDING; LOADING alone does not count as busy.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Runs on the main thread, possibly while the worker is still inside load, save or build, so
     * it can only flag the loader and builder; a loader doing a save is left alone so the write is
     * not marked cancelled.
     */
    @Override
    public void onDestroy() {
        // signal to the playlist file loader that it should stop
        if(status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // signal to playlist builder that it should stop
        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL take effect while an
     * earlier intent is still inside onHandleIntent; the CANCEL intent is still passed to super
     * and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // is the service being called to cancel an operation?
        if(intent != null) {
            if( Audio492410_PlaylistManager.CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // signal to the playlist file loader that it should stop
                if(playlistFile != null) {
                    // Unlike onDestroy, this marks the loader cancelled even while a save is
                    // running.
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Once the service is destroyed, onDestroy repeats the cancel signals.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the read is cancelled or fails, when the file is stale, or on an
     * exception. Cancel leaves status at LOADING, failure sets ERROR_LOADING. A maxFileAge of 0 or
     * less turns the age check off.
     */
    private Playlist loadPlaylist(String thePlaylistFilename, long maxFileAge) {

        Playlist result = null;

        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile == null) {
            return result;
        }
        try {
            // Captured before the read, so the age is measured from when loading started; a file
            // timestamp later than this gives a negative age.
            long now = System.currentTimeMillis();
            playlistFile.load(this,
                    thePlaylistFilename);
            // onHandleIntent later turns a cancelled read into CANCELLED_LOADING.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }

            // With maxFileAge 86400000 (24 hours), a file stamped 25 hours before now has fileAge
            // 90000000 and is STALE; a timestamp in the future gives a negative age and is also
            // STALE.
            long fileAge = now - playlistFile.timestamp;
            // if the maxFileAge was specified, then check age of the file
            if(maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            } else {
                // AudioService is told of the playlist here, before onHandleIntent broadcasts it
                // and before broadcastPlaylistLoaded updates currentPlaylist.
                result = playlistFile.getPlaylist(this);
                // flag as fresh
                setStatus(PlaylistStatus.FRESH);

                // inform service that new playlist ready

                AudioService.onPlaylistLoaded(result);

            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING;
            // FileNotFoundException is an IOException, so this catch must come first.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;

    }

    /**
     * IntentService needs a name for its worker thread; the class name is used.
     */
    public Audio492410_PlaylistManager() {
        super("Audio492410_PlaylistManager");
    }

    /**
     * Shared prefix for the action and broadcast strings; the extra keys below use their own fixed
     * prefix instead.
     */
    static public String getActionPrefix() {
        return "com.IxleRex.Audio492410.PlaylistManager.";
    }

    private static final String LOAD = getActionPrefix() + "action.LOAD";

    private static final String EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String SAVE = getActionPrefix() + "action.SAVE";

    private static final String CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.IxleRex.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.IxleRex.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.IxleRex.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.IxleRex.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.IxleRex.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Each broadcast is sent with CATEGORY_DEFAULT, and an IntentFilter matches only if it lists
     * every category of the intent, so receivers must include it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Creates an intent that asks this service to load the given playlist file
     * without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio492410_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 is needed because a LOAD intent lacking this extra gets the 24-hour
        // default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Writes the playlist through a new loader wrapping it and reports SAVED or ERROR_SAVING with
     * a matching broadcast; the loader is kept in playlistFile so a CANCEL can reach it.
     */
    private void savePlaylist(Playlist thePlaylist, String thePlaylistFilename) {

        // if a filename is not provided, then the software cannot proceed
        if(thePlaylist == null || thePlaylistFilename == null
                || "".equals(thePlaylistFilename)) {
            // The status is set before broadcastError because the broadcast carries the current
            // name of the status field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(thePlaylistFilename, null);
            return;
        }

        // Repeats the SAVING set by a SAVE intent, but is needed when called after EXPAND, where
        // the status was EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistLoader(thePlaylist);
        if(playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this,
                    thePlaylistFilename);
            // record that playlist has been saved
            setStatus(PlaylistStatus.SAVED);

            // broadcast report
            broadcastPlaylistSaved(thePlaylistFilename);

        } catch (IOException e) {
            e.printStackTrace();
            // record the error
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcast the error
            broadcastError(thePlaylistFilename, null);
        }
    }

    /**
     * Runs on the single worker thread, so intents are processed in arrival order and never
     * overlap; each branch first sets an in-progress status, so static readers see LOADING,
     * EXPANDING or SAVING during the work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, files older than 86400000 ms (24 hours) count as stale;
                // createLoadIntent always sets 0 instead.
                final long max_file_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // if a filename is not provided, then the software cannot proceed
                if(playlist_filename == null || "".equals(playlist_filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlist_filename, null);
                    return;
                }
                // handle action
                Playlist newPlaylist = loadPlaylist(playlist_filename, max_file_age);

                // if the thread has been signaled to stop, clean up and return
                if(cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())
                        ) {
                    // This overrides any result: a playlist read just before the cancel is neither
                    // broadcast nor stored in currentPlaylist, though loadPlaylist may already
                    // have passed it to AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlist_filename, null);
                    return;
                }

                // now that the playlist has been loaded, inform other components
                if(newPlaylist != null) {
                    // Sets currentPlaylist as a side effect, which later EXPAND and SAVE intents
                    // depend on.
                    broadcastPlaylistLoaded(playlist_filename, newPlaylist);
                } else {
                    // The broadcast carries the status, for example STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    broadcastPlaylistNotLoaded(playlist_filename);
                }

            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once so the rest of the branch works on one playlist even if
                // setCurrentPlaylist replaces it meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                // nothing to expand without a loaded playlist
                if(originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = originalPlaylist.id;
                // Missing extras give 0, and getStringArray in handleActionExpand throws
                // Resources.NotFoundException for an id with no string array.
                final int playlist_files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlist_titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int playlist_descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int playlist_trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename and the flag; a null filename passes this
                // test, and savePlaylist then records ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlist_filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // handle action
                Playlist newPlaylist = handleActionExpand(originalPlaylist, playlist_files_res_id,
                        playlist_titles_res_id, playlist_descriptions_res_id, playlist_trackTypes_res_id);


                // if the thread is inside playlist builder, cancel that then clean up
                if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                    // Reports a builder cancelled during build; a cancel seen before building is
                    // reported inside handleActionExpand, which then leaves playlistBuilder null.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // if expansion was successful save playlist
                if(newPlaylist != null) {
                    // EXPANDED is recorded before the optional save, which then moves the status
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // send playlist to audio service
                    AudioService.onPlaylistExpanded(newPlaylist);
                    // inform listeners that playlist has been expanded
                    if(newPlaylist != null) {
                        broadcastPlaylistExpanded(newPlaylist);
                    }
                    if(saveAfterExpanding) {
                        savePlaylist(newPlaylist, playlist_filename);
                    }
                } else if(!cancelled) {
                    // A null result while cancelled is set gets no further report here.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }



            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);

                // handle action
                savePlaylist(currentPlaylist, playlist_filename);

            } else if (CANCEL.equals(action)) {

                // nothing to do here, onStartCommand handles cancellation
            }
        }
    }

    /**
     * Builds a new playlist with the original's id, name and modes and with tracks taken from four
     * string-array resources; returns null when cancelled beforehand or when resources or the
     * builder are unavailable.
     */
    private Playlist handleActionExpand(Playlist tplaylist, int playlist_files_res_id, int playlist_titles_res_id,
                                        int playlist_descriptions_res_id,
                                        int playlist_trackTypes_res_id) {

        Playlist result = null;


        // if the signal has been received to quit, report it and do not expand
        if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, tplaylist.id);
            // A builder left from an earlier, cancelled expand would report this one again.
            playlistBuilder = null;
            return result;
        }
        if(tplaylist == null) {
            return result;
        }
        Resources res = getResources();
        if(res == null) {
            return result;
        }
        // Stored in the field before use so onStartCommand and onDestroy can cancel it while build
        // runs.
        playlistBuilder = new Playlist.PlaylistBuilder(tplaylist.id,
                tplaylist.name);
        if(playlistBuilder == null) {
            return result;
        }
        String[] files_array = res.getStringArray(playlist_files_res_id);
        String[] titles_array = res.getStringArray(playlist_titles_res_id);
        String[] descrs_array = res.getStringArray(playlist_descriptions_res_id);
        String[] trackTypes_array = res.getStringArray(playlist_trackTypes_res_id);

        // copy metadata members from the original local playlist first
        Playlist.PlaylistBuilder builder = playlistBuilder;
        builder.buildMode = tplaylist.buildMode;
        builder.shuffleMode = tplaylist.shuffleMode;
        builder.repeatMode = tplaylist.repeatMode;
        builder.activityClassName = tplaylist.activityClassName;

        result = builder.addTracks(files_array, titles_array, descrs_array, trackTypes_array)
                // proceed with assembling the new playlist
                .build();

        return result;
    }


    /**
     * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees the
     * new playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // save playlist in a static variable
        currentPlaylist = playlist;
        // provide the filename with the message
        i.putExtra(EXTRA_FILENAME, filename);
        // provide the playlist with a unique id
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Replaces currentPlaylist with the expanded playlist, so a later SAVE writes the expanded
     * version.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // save playlist in a static variable
        currentPlaylist = playlist;
        // provide the playlist with a unique id
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // report the status of the playlist
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Filename and id are added only when non-null, so receivers must treat both as optional; the
     * status extra is always present.
     */
    private void broadcastError(String thePlaylistFilename, String thePlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(thePlaylistFilename != null) {
            i.putExtra(EXTRA_FILENAME, thePlaylistFilename);
        }
        if(thePlaylistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, thePlaylistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

}
