/*
 * Runs playlist load, expand and save requests one queued intent at a time and reports each
 * outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader, checks its
 * age and stores the result as the static shared playlist. An expand rebuilds the shared playlist
 * from four string-array resources through Playlist.PlaylistBuilder and can save it afterwards,
 * while a save writes the shared playlist to a file. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static status helpers can be queried from any
 * ContextWrapper. A cancel request is handled in onStartCommand, which flags the service, the
 * loader and the builder while queued work may still be running.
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

public class Audio492404_PlaylistManager extends IntentService
{
    /**
     * The ACTION values select the branch taken in onHandleIntent, and the BROADCAST values are
     * what receivers register for. The EXTRA keys use a shorter prefix than the actions, so they
     * do not start with getActionPrefix(). STATUS_LAST_MODIFIED is the preferences key that holds
     * the name of the latest status.
     */
    public static final String
        ACTION_SAVE = "com.IxleRex.Audio492404.PlaylistManager.action.SAVE",
        ACTION_LOAD = "com.IxleRex.Audio492404.PlaylistManager.action.LOAD",
        ACTION_EXPAND = "com.IxleRex.Audio492404.PlaylistManager.action.EXPAND",
        ACTION_CANCEL = "com.IxleRex.Audio492404.PlaylistManager.action.CANCEL",

        BROADCAST_PLAYLIST_LOADED =
            "com.IxleRex.Audio492404.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED =
            "com.IxleRex.Audio492404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED =
            "com.IxleRex.Audio492404.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED =
            "com.IxleRex.Audio492404.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR =
            "com.IxleRex.Audio492404.PlaylistManager.broadcast.ERROR",

        EXTRA_FILES_RES_ID =
            "com.IxleRex.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID =
            "com.IxleRex.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID =
            "com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID =
            "com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_FILENAME =
            "com.IxleRex.PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS =
            "com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_SAVE_AFTER_EXPANDING =
            "com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID =
            "com.IxleRex.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_STATUS =
            "com.IxleRex.PlaylistManager.extra.STATUS",

        STATUS_LAST_MODIFIED = "STATUS";

    /**
     * Static, so the playlist outlives any one service instance and other classes can read it
     * through getCurrentPlaylist; expand and save work on whatever it holds when their intent is
     * handled.
     */
    private static Playlist sharedPlaylist;
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; it mirrors the value persisted in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load and also for each save, and kept in a field so that onStartCommand
     * and onDestroy can cancel the loader in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by ACTION_CANCEL and never cleared in this instance, so any later load or expand on the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;



    /**
     * Shared by the action and broadcast names but not by the extra keys.
     */
    public static String getActionPrefix()
    {
        return "com.IxleRex.Audio492404.PlaylistManager.";
    }



    public Audio492404_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio492404_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return sharedPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they need no service
     * instance and report the last status written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Mode 0 is MODE_PRIVATE, and the
     * preferences name must match the one used in putStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
            "com.IxleRex.Audio492404.PlaylistManager", 0);
        if(sharedPreferences != null)
        {
            if(sharedPreferences.contains(STATUS_LAST_MODIFIED))
            {
                String statusString = sharedPreferences.getString(
                    STATUS_LAST_MODIFIED,
                    PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, which applies only when the
     * age limit is above 0. A load intent built without this extra gets the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audio492404_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader holds the playlist being written, so it is left alone.
        // Otherwise the loader is cancelled by setting its state directly and the builder through
        // cancel().
        if(status != PlaylistStatus.SAVING && loader != null)
        {
            if(loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if(expander != null)
        {
            if(expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * and getStatus in another component can read it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS_LAST_MODIFIED, status);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(
            "com.IxleRex.Audio492404.PlaylistManager", 0);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // Set first, so isLoadingOrExpanding reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                // The default of 86400000 ms is 24 × 60 × 60 × 1000.
                long maxAge;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING with
                // no filename extra.
                if(filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns. The check covers
                    // the service flag, the loader state and a builder left cancelled by an
                    // earlier expand on this instance.
                    if(cancelled || (loader != null && loader.isCancelled())
                       || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        // loadPlaylist has already set FRESH; the broadcast also makes this
                        // playlist the shared one.
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else
                    {
                        // The status set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, travels in EXTRA_STATUS so receivers can tell why nothing
                        // was loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local snapshot, so a broadcast that replaces the shared playlist
                // during the build does not change what is being expanded.
                final Playlist playlistToExpand = sharedPlaylist;
                if(playlistToExpand != null)
                {
                    final String playListId = playlistToExpand.id;
                    // Absent resource ids read as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is honoured only when the filename is not "". A null filename still
                    // passes this test, and savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                        ? intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false)
                        : false);

                    final Playlist expandedPlaylist;
                    // When the service is already flagged, the method returns before any builder
                    // is created.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else
                    {
                        expandedPlaylist = this.expandPlaylist(
                            filesResId,
                            titlesResId,
                            descriptionsResId,
                            trackTypesResId,
                            playlistToExpand);
                    }
                    // A builder cancelled during the build is reported as CANCELLED_EXPANDING even
                    // if build() returned a playlist.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        // Order: status EXPANDED, notify AudioService, then broadcast, which also
                        // replaces the shared playlist. The optional save then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves whatever the shared playlist holds. A null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded without cancellation or failure and passed the
     * age check. Otherwise it returns null and leaves a status that explains why. For example,
     * with maxAge 86400000 and a timestamp 90000000 ms before now, the age exceeds the limit and
     * the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is read before loading, so time spent reading the file is not counted
                // in the age. A timestamp later than this instant gives a negative age, which is
                // also treated as stale.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader was cancelled, no branch here changes the status. It stays
                // LOADING, and onHandleIntent then sets CANCELLED_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    final long ageMillisecs = now - loader.timestamp;
                    if((maxAgeMilliSecs > 0) && (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The shared playlist is set before sending, so receivers that call getCurrentPlaylist see the
     * new one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if(playlist != null)
        {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        if(expandedPlaylist != null)
        {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * EXTRA_STATUS carries the current status field, so callers set the status before calling. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The expanded playlist keeps the source's id, name, build, shuffle and repeat modes and
     * activity class name. Its tracks come from four parallel arrays, and all four ids must name
     * string-array resources, or getStringArray throws Resources.NotFoundException. The builder is
     * stored in the expander field so it can be cancelled from outside.
     */
    private Playlist expandPlaylist(
        final int filesResId,
        final int titlesResId,
        final int descriptionsResId,
        final int typesResId,
        final Playlist playlistToExpand)
    {
        Playlist playlist = null;

        if(playlistToExpand != null)
        {
            final Resources resources = getResources();
            if(resources != null)
            {
                expander = new Playlist.PlaylistBuilder(
                    playlistToExpand.id,
                    playlistToExpand.name);
                if(expander != null)
                {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] types = resources.getStringArray(typesResId);
                    expander.buildMode = playlistToExpand.buildMode;
                    expander.shuffleMode = playlistToExpand.shuffleMode;
                    expander.repeatMode = playlistToExpand.repeatMode;
                    expander.activityClassName = playlistToExpand.activityClassName;
                    playlist = expander.addTracks(
                        files,
                        titles,
                        descriptions,
                        types).build();
                }
            }
        }
        return playlist;
    }

    /**
     * Wrapping the playlist in a loader stored in the loader field, with the status set to SAVING,
     * keeps onDestroy from cancelling it. Success returns early. Every other path, whether a null
     * playlist, a null or empty filename or an IOException, falls through to ERROR_SAVING with the
     * filename attached.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries only the filename; receivers get the saved playlist from getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
