/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action; loading and saving
 * go through a PlaylistLoader, while expanding rebuilds the current playlist with a
 * PlaylistBuilder fed from string-array resources. Each step records its PlaylistStatus in the
 * status field and in shared preferences, which the static status queries read back. The static
 * currentPlaylist links the steps: a successful load or expand sets it, and expand and save read
 * it. Cancel intents are handled in onStartCommand, ahead of the queue.
 */
package com.IxleRex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492403_PlaylistManager extends IntentService
{
    /**
     * One day in milliseconds, 86400 s × 1000 = 86,400,000; used as the maximum playlist age when
     * a load intent carries no age extra.
     */
    private static final long ONE_DAY_ms = (86400L * 1000L);

    /**
     * Shared-preferences file and key holding the name of the last PlaylistStatus, so the status
     * outlives a service instance and can be read statically.
     */
    private static final String PREFS_FILE_NAME = "com.IxleRex.Audio492403.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Action and broadcast names are built by appending a verb to these prefixes; for example
     * ACTION_LOAD ends in ".action.LOAD".
     */
    private static final String ACTION_PREFIX = "com.IxleRex.Audio492403.PlaylistManager" + ".action.";
    private static final String BROADCAST_PREFIX = "com.IxleRex.Audio492403.PlaylistManager" + ".broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final  String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix; the public ones let callers outside the class build an
     * ACTION_EXPAND intent with its resource IDs and save flag.
     */
    private static final String EXTRA_PARAM_PREFIX = "com.IxleRex.PlaylistManager" + ".extra.";
    private static final String EXTRA_FILENAME = EXTRA_PARAM_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PARAM_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PARAM_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PARAM_PREFIX + "STATUS";

    /**
     * Last status set by this instance; volatile because onStartCommand and onDestroy read it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand branches after
     * their long-running steps.
     */
    private volatile boolean cancelled = false;
    /**
     * The loader and builder of the request in progress, kept in fields so a cancel or onDestroy
     * on the main thread can mark them cancelled while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    // Initialized in onCreate().
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Initializes a new service.
     */
    public Audio492403_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio492403_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an ACTION_LOAD intent for filename with a maximum age of 0, so the loaded playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio492403_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check for the loaded playlist
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(intent);
    }

    /**
     * Attempt to load (deserialize) a saved {@link Playlist}.
     *
     * @param dataUri     The file name identifying the persisted object.
     * @param maxAgeMillisecs If &gt; 0, don't return a loaded playlist
     *                    if the record is older than this.
     *                    This can be a stale check or a "safety" limit.
     *
     * @return The loaded playlist, or {@code null}.
     */
    private Playlist loadPlaylist(String dataUri, long maxAgeMillisecs)
    {
        // Stored in the field before loading starts so onStartCommand or onDestroy can cancel it
        // while load() is running.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                long before = System.currentTimeMillis();
                // Blocks the worker thread while the file is read; afterwards isCancelled and
                // hasFailed tell how the load ended.
                loader.load(this, dataUri);
                // skip if cancelled or failed during deserialization
                if (! (loader.isCancelled() || loader.hasFailed()))
                {
                    // Age of the saved record, measured from just before the load began. Example:
                    // with maxAgeMillisecs = 86,400,000 and a record saved two days earlier,
                    // elapsed is 172,800,000, so the status becomes STALE and null is returned; a
                    // negative elapsed, meaning a timestamp in the future, is treated the same
                    // way.
                    long elapsed = before - loader.timestamp;
                    // if the max age check fails, no playlist is returned
                    if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs))
                    {
                        // safety limit or stale
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notifies AudioService of the new playlist; the load broadcast itself is
                        // sent afterwards by onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    // A cancelled load that did not fail leaves the status at LOADING here;
                    // onHandleIntent then sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException, its superclass, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Reads the persisted status, so callers without a service instance see the last state any
     * instance wrote; UNKNOWN when nothing has been stored. valueOf would throw for a name that is
     * not a PlaylistStatus constant, but saveStatus writes only name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    /**
     * Returns the shared base of the action and broadcast names, without the ".action." or
     * ".broadcast." segment.
     */
    public static String getActionPrefix()
    {
        return("com.IxleRex.Audio492403.PlaylistManager.");
    }

    /**
     * Give other classes access to the playlist that load and expand publish and that save
     * persists.
     */
    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }
    static void setCurrentPlaylist(Playlist current)
    {
        currentPlaylist = current;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any intent is handled, and every broadcast in this class goes
        // through this manager.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Writes savedPlaylist to dataUri through a PlaylistLoader wrapping it, setting SAVED and
     * broadcasting the filename on success; a null playlist, a null or empty name, or an
     * IOException sets ERROR_SAVING and broadcasts an error instead.
     */
    private void savePlaylist(Playlist savedPlaylist, String dataUri)
    {
        if (savedPlaylist == null || dataUri == null || "".equals(dataUri))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(dataUri, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy and a cancel now see this save's loader rather
            // than an earlier load's.
            loader = new Playlist.PlaylistLoader(savedPlaylist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, dataUri);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(dataUri);
            }
            catch (IOException i)
            {
                i.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(dataUri, null);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // While a save is running its loader is left alone so the write can finish; in any other
        // status a pending or running loader is marked cancelled. The expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread, one intent at a time, so load, expand and save
        // never overlap within one service.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String uri = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra defaults to one day; createLoadIntent always sends 0, which
                // skips the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_ms);

                Playlist loaded = null;

                if (uri == null || "".equals(uri))
                {
                    // throw problems back to the client
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(uri, null);
                    return;
                }
                else
                {
                    // Blocks until the file is read and checked; loadPlaylist sets the status on
                    // every outcome except a cancelled load.
                    loaded = loadPlaylist(uri, maxAge);

                    // Any of the three cancel signals takes precedence over the result and is
                    // reported as an error broadcast with status CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(uri, null);
                        return;
                    }

                    if (loaded != null)
                    {
                        if (loaded != null)
                        {
                            Intent done = new Intent();
                            done.setAction(BROADCAST_PLAYLIST_LOADED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loaded;
                            done.putExtra(EXTRA_FILENAME, uri);
                            done.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            localBroadcastManager.sendBroadcast(done);
                        }
                    }
                    else
                    {
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        Intent not_done = new Intent();
                        not_done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        not_done.addCategory(Intent.CATEGORY_DEFAULT);
                        not_done.putExtra(EXTRA_STATUS, status.name());
                        not_done.putExtra(EXTRA_FILENAME, uri);
                        localBroadcastManager.sendBroadcast(not_done);
                    }

                    return;
                }
            }
            else
            if (ACTION_EXPAND.equals(action))
            {
                // caller can choose to save resulting playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on whatever playlist the last load or expand published; with none,
                // it ends with ERROR_EXPANDING.
                Playlist original = currentPlaylist;
                String id = null;
                boolean save = false;

                if (original != null)
                {
                    id = original.id;
                    // Resource IDs default to 0; the caller must pass all four array IDs, since
                    // getStringArray throws Resources.NotFoundException for an ID it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // The save flag is read only when the filename is not empty; a missing
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    if ( !("".equals(filename)) )
                    {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else
                    if (original != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistBuilder(original.id, original.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] tracks = resources.getStringArray(trackTypesResId);
                                // The rebuilt playlist keeps the original's id, name, build,
                                // shuffle and repeat modes and activity class; only its tracks
                                // come from the four arrays.
                                expander.buildMode = original.buildMode;
                                expander.activityClassName = original.activityClassName;
                                expander.shuffleMode = original.shuffleMode;
                                expander.repeatMode = original.repeatMode;
                                expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, tracks).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during building discards the result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent done = new Intent();
                            done.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // and before any save.
                            currentPlaylist = expandedPlaylist;
                            done.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(done);
                        }

                        if (save)
                        {
                            // Runs synchronously on this worker thread, so the save finishes
                            // before the next queued intent is handled.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            }
            else
            if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else
            if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand()
                return;
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
     * reach the loader and builder of a request still running on the worker. The cancel intent is
     * still passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or builder that is
                // still pending or running.
                this.stopSelf();
            }
        }
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Updates the in-memory status and persists it, so the status extras in later broadcasts and
     * the static getStatus agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus sees the new status as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        // send to client, for reporting the status
        localBroadcastManager.sendBroadcast(saved);
    }

    /**
     * Reports the current status field, so callers must set the failing status before calling;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // send to client, for reporting the status
        localBroadcastManager.sendBroadcast(error);
    }
}
