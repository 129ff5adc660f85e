/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a local broadcast. Each step writes a PlaylistStatus both to an
 * instance field and to shared preferences, so the static getStatus helpers can read progress from
 * anywhere in the process. A successful load or expand stores the playlist in a static field.
 * Later expand and save requests work from that stored playlist, so one must be stored, by a load
 * or through setLoadedPlaylist, before either can succeed. Cancel requests bypass the queue in
 * onStartCommand and mark the running loader or expander as cancelled, and the worker checks for
 * that once loading or building returns.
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

/**
 * IntentService delivers queued intents to onHandleIntent one at a time on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread; the status, cancel flag, loader and
 * expander fields are volatile because both threads touch them.
 */
public class Audio492412_PlaylistManager extends IntentService
{
  public Audio492412_PlaylistManager()
  {
    // IntentService uses the name given to super to name its worker thread.
    super("Audio492412_PlaylistManager");
  }
  /**
   * Concatenated with a suffix when the class loads to form each ACTION_ and BROADCAST_ name; for
   * example, ACTION_LOAD ends in action.LOAD.
   */
  public static String getPackagePrefix()
  {
    return "com.IxleRex.Audio492412.PlaylistManager.";
  }
  /**
   * Reads the status persisted by setStatus, so code without a reference to the running instance
   * can see progress. Returns UNKNOWN when no status has been written yet; a stored string that is
   * not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(
      ContextWrapper contextWrapper
  )
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Mode 0 is Context.MODE_PRIVATE. The file name must match the one saveStatus writes to, or
    // every read falls back to UNKNOWN.
    SharedPreferences sP =
        contextWrapper.getSharedPreferences(
            "com.IxleRex.Audio492412.PlaylistManager",
            0
        );
    if(
        (sP != null) &&
        sP.contains("STATUS")
        )
    {
      // The default passed to getString only matters if the key vanishes between contains and
      // getString.
      result =
          PlaylistStatus.valueOf(
              sP.getString(
                  "STATUS",
                  PlaylistStatus.UNKNOWN.name()
              )
          );
    }
    return result;
  }
  static boolean isExpanding(
    ContextWrapper cW
  )
  {
    return (getStatus(cW) == PlaylistStatus.EXPANDING);
  }
  static boolean isLoadingOrExpanding(
      ContextWrapper cW
  )
  {
    // Each getStatus call re-reads shared preferences, so both comparisons use this one read
    // rather than risk seeing two different values.
    PlaylistStatus pS = getStatus(cW);
    return (
        (pS == PlaylistStatus.LOADING) ||
        (pS == PlaylistStatus.EXPANDING)
    );
  }
  static boolean isSavingOrExpanding(
      ContextWrapper cW
  )
  {
    PlaylistStatus pS = getStatus(cW);
    return (
        (pS == PlaylistStatus.SAVING) ||
        (pS == PlaylistStatus.EXPANDING)
    );
  }
  //--constants
  //--note: package prefix is used for ACTION & BROADCAST; EXTRA keys
  //--use "com.IxleRex.PlaylistManager." instead
  //--actions
  public static final String ACTION_LOAD =
      getPackagePrefix() +
          "action.LOAD";
  public static final String ACTION_EXPAND =
      getPackagePrefix() +
          "action.EXPAND";
  public static final String ACTION_SAVE =
      getPackagePrefix() +
          "action.SAVE";
  public static final String ACTION_CANCEL =
      getPackagePrefix() +
          "action.CANCEL";

  //--event broadcasts

  public static final String BROADCAST_PLAYLIST_LOADED =
      getPackagePrefix() +
          "broadcast.PLAYLIST_LOADED";
  /**
   * Sent when a load finishes without a playlist; its EXTRA_STATUS carries whatever loadPlaylist
   * recorded, such as NOT_FOUND, STALE or ERROR_LOADING.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getPackagePrefix() +
          "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      getPackagePrefix() +
          "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      getPackagePrefix() +
          "broadcast.PLAYLIST_SAVED";
  /**
   * Shared by every failure and cancellation. Receivers tell them apart by EXTRA_STATUS, and find
   * EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the failing step knew them.
   */
  public static final String BROADCAST_ERROR =
      getPackagePrefix() +
          "broadcast.ERROR";

  //--extra "keys"
  //----general
  public static final String EXTRA_FILENAME =
      "com.IxleRex.PlaylistManager." +
          "extra.FILENAME";
  public static final String EXTRA_STATUS =
      "com.IxleRex.PlaylistManager." +
          "extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
      "com.IxleRex.PlaylistManager." +
          "extra.PLAYLIST_ID";
//----for load
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.IxleRex.PlaylistManager." +
          "extra.MAX_AGE_MILLISECS";
  //----for expand
  private static final String EXTRA_FILES_RES_ID =
      "com.IxleRex.PlaylistManager." +
          "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.IxleRex.PlaylistManager." +
          "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.IxleRex.PlaylistManager." +
          "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.IxleRex.PlaylistManager." +
          "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.IxleRex.PlaylistManager." +
          "extra.SAVE_AFTER_EXPANDING";
  //--fields
  //----the currently-loaded playlist
  private static Playlist loadedPlaylist;
  //----status
  private volatile PlaylistStatus status =
      PlaylistStatus.UNKNOWN;

  //----cancel
  private volatile boolean cancelled;
  //----other
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds whichever loader ran last, for a load or for a save; onStartCommand and onDestroy reach
   * into it from the main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set only by an expand and left in place afterwards, so the cancel checks in a later load also
   * see the last expander's cancelled state.
   */
  private volatile Playlist.PlaylistBuilder expander;
  //--create load intent
  static Intent createLoadIntent(
      Context context,
      String filename
  )
  {
    // Explicit intent naming this class, so startService delivers it to this service regardless of
    // intent filters.
    Intent result = new Intent(
        ACTION_LOAD,
        null,
        context,
        Audio492412_PlaylistManager.class
    );
    result.putExtra(
        EXTRA_FILENAME,
        filename
    );
    // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
    // intent accepts a stored playlist of any age; intents without the extra get the 24-hour
    // default instead.
    result.putExtra(
        EXTRA_MAX_AGE_MILLISECS,
        0L
    );
    return result;
  }
  /**
   * Static, so the stored playlist outlives a single service instance and is shared with other
   * code in the package; broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  //--last loaded/saved/expanded playlist in this service
  static void setLoadedPlaylist(
      Playlist playlist
  )
  {
    loadedPlaylist = playlist;
  }
  /**
   * Reads the status field at send time, so callers set the failure status first and the broadcast
   * carries it.
   */
  private void broadcastError(
      String filename,
      String playlistId
  )
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(
        EXTRA_STATUS,
        status.name()
    );
    if(filename != null)
    {
      broadcast.putExtra(
          EXTRA_FILENAME,
          filename
      );
    }
    if(playlistId != null)
    {
      broadcast.putExtra(
          EXTRA_PLAYLIST_ID,
          playlistId
      );
    }
    broadcastManager.sendBroadcast(
        broadcast
    );
  }
  private void broadcastPlaylistSaved(
      String filename
  )
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(
        EXTRA_FILENAME,
        filename
    );
    broadcastManager.sendBroadcast(
        broadcast
    );
  }
  /**
   * Returns null when the file is missing, unreadable or too old, with NOT_FOUND, ERROR_LOADING or
   * STALE recorded. If the loader was cancelled or failed, it returns null; a cancel leaves the
   * status unchanged, a failure records ERROR_LOADING.
   */
  private Playlist loadPlaylist(
      String filename,
      long maxAgeMillisecs
  )
  {
    Playlist result = null;
    // Stored in the field before loading so a cancel arriving on the main thread can mark this
    // loader while load runs.
    loader = new Playlist.PlaylistLoader();
    if(loader != null)
    {
      try
      {
        // Taken before reading, so the time spent in load does not add to the measured age.
        long readStart =
            System.currentTimeMillis();
        loader.load(
            this,
            filename
        );
        if(
            !loader.isCancelled() &&
                !loader.hasFailed()
        )
        {
          // Age runs from loader.timestamp to readStart. For example, timestamp 1000 and readStart
          // 6000 give an age of 5000, which is accepted for any max age of 5000 or more. A
          // negative age counts as stale unless the check is off.
          long age = (readStart - loader.timestamp);
          // Example: a max age of 0 accepts any age, while a max age of 86,400,000 with an age of
          // 90,000,000 goes to STALE.
          if(
              (maxAgeMillisecs <= 0) ||
                  ((age >= 0) && (age <= maxAgeMillisecs))
          )
          {
            result = loader.getPlaylist(this);
            setStatus(
                PlaylistStatus.FRESH
            );
            //--note: setLoadedPlaylist() is not called here
            AudioService.onPlaylistLoaded(
                result
            );
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if(loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnf)
      {
        // FileNotFoundException extends IOException, so this catch must come before the broader
        // one or a missing file would be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching the
   * loader field, so nothing is written. A valid request moves the status to SAVING, then to SAVED
   * with a saved broadcast, or to ERROR_SAVING with an error broadcast when save throws.
   */
  private void savePlaylist(
      Playlist playlist,
      String filename
  )
  {
    String key = null;
    if(
        (playlist == null) ||
            (filename == null) ||
            ("".equals(filename))
    )
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(
          filename,
          key //i.e. null
      );
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader with a save-mode loader while the status is SAVING is what onDestroy
      // checks to avoid cancelling a write in progress.
      loader =
          new Playlist.PlaylistLoader(
              playlist
          );
      if(loader != null)
      {
        try
        {
          loader.save(
              this,
              filename
          );
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(
              filename
          );
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(
              filename,
              key //i.e. null
          );
        }
      }
    }
  }
  /**
   * Keeps the in-memory field, used by the broadcasts and onDestroy, in step with the persisted
   * copy that getStatus reads.
   */
  private void setStatus(
      PlaylistStatus status
  )
  {
    this.status = status;
    saveStatus(
        "STATUS",
        status
    );
  }
  private void saveStatus(
      String key,
      PlaylistStatus status
  )
  {
    SharedPreferences settings =
        getSharedPreferences(
            "com.IxleRex.Audio492412.PlaylistManager",
            0
        );
    if(settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if(editor != null)
      {
        editor.putString(
            key,
            status.name()
        );
        // commit writes to disk before returning, unlike apply, so the status is stored before the
        // worker moves on to the next step.
        editor.commit();
      }
    }
  }

  //---------
  //--lifecycle
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because onCreate runs before the first intent reaches onHandleIntent, and every
    // broadcast helper depends on it.
    broadcastManager =
        LocalBroadcastManager.getInstance(
            this
        );
  }
  /**
   * Runs on the main thread when the service stops, including after the stopSelf in
   * onStartCommand. A load in progress is marked cancelled, but a save is left to finish; a
   * pending or running expander is cancelled either way.
   */
  @Override
  public void onDestroy()
  {
    //don't cancel if we're saving
    if(
        (status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning())
    )
    {
      loader.state =
          Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if(
        (expander != null) &&
            (expander.isRunning() || expander.isPending())
    )
    {
      expander.cancel();
    }
    super.onDestroy();
  }
  //---------
  //--startup/work
  @Override
  protected void onHandleIntent(
      Intent intent
  )
  {
    // Dispatches on the action; a null intent or an unknown action does nothing.
    if(intent != null)
    {
      final String action = intent.getAction();
      //--load
      if (ACTION_LOAD.equals(
          action
      ))
      {
        // Set before the filename is checked, so an invalid request briefly reads LOADING before
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            intent.getStringExtra(
                EXTRA_FILENAME
            );
        // The default 1000 * 60 * 60 * 24 = 86,400,000 ms is computed in int arithmetic, well
        // below the int limit of 2,147,483,647, then widened to long.
        final long maxAgeMillisecs =
            intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS,
                // default: 24 hours
                1000 * 60 * 60 * 24
            );
        if(
            (filename != null) &&
                (!("".equals(filename)))
        )
        {
          Playlist loadedPlaylist =
              loadPlaylist(
                  filename,
                  maxAgeMillisecs
              );
          // A cancel request, a cancelled loader, or a cancelled expander turns the outcome
          // into CANCELLED_LOADING, even when a playlist was built.
          if(
              (!cancelled) &&
                  ((loader == null) || !loader.isCancelled()) &&
                  ((expander == null) || !expander.isCancelled())
          )
          {
            // loadPlaylist has already set the status for a null result, and
            // broadcastPlaylistNotLoaded forwards it.
            if(loadedPlaylist != null)
            {
              broadcastPlaylistLoaded(
                  loadedPlaylist,
                  filename
              );
            }
            else
            {
              broadcastPlaylistNotLoaded(
                  filename
              );
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(
                filename,
                null
            );
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(
              filename,
              null
          );
        }
      }
      //--expand
      else if (ACTION_EXPAND.equals(
          action
      ))
      {
        setStatus(PlaylistStatus.EXPANDING);

        //i.e. lastLoadedPlaylist
        final Playlist loadedPlaylist =
            getLoadedPlaylist();
        // Expanding needs a stored playlist; without one it fails, and the error broadcast carries
        // neither a filename nor an id.
        if(loadedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(
              null,
              null
          );
          return;
        }
        // Captured once for the cancel and failure broadcasts below.
        final String currentPlaylistId =
            loadedPlaylist.id;
        PlaylistStatus updatedStatus = null;

        // Missing ids default to 0. getStringArray below throws Resources.NotFoundException for an
        // id that names no string-array, so callers must supply all four.
        final int filesResId =
            intent.getIntExtra(
                EXTRA_FILES_RES_ID,
                0
            );
        final int titlesResId =
            intent.getIntExtra(
                EXTRA_TITLES_RES_ID,
                0
            );
        final int descriptionsResId =
            intent.getIntExtra(
                EXTRA_DESCRIPTIONS_RES_ID,
                0
            );
        final int trackTypesResId =
            intent.getIntExtra(
                EXTRA_TRACK_TYPES_RES_ID,
                0
            );
        final String filename =
            intent.getStringExtra(
                EXTRA_FILENAME
            );
        // Example: the flag set with filename "list" gives true, and the flag set with filename ""
        // gives false. The flag set with no filename extra gives true, since "".equals(null) is
        // false, and savePlaylist then rejects the null name with ERROR_SAVING.
        final boolean saveAfterExpanding =
            ((!"".equals(filename)) &&
                intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING,
                    false
                ))
            ;
        Playlist expandedPlaylist;
        // The cancelled flag is never cleared in this class, so after one cancel every later load
        // and expand handled by the same instance reports cancellation.
        if(cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(
              null,
              currentPlaylistId
          );
          expandedPlaylist = null;
          return;
        }
        else if(loadedPlaylist != null)
        {
          expandedPlaylist = null;
          Resources resources = getResources();
          if(resources != null)
          {
            // Stored in the field before building so a cancel from the main thread can reach the
            // builder during addTracks and build.
            expander =
                new Playlist.PlaylistBuilder(
                    loadedPlaylist.id,
                    loadedPlaylist.folder
                );
            if(expander != null)
            {
              final String[]
                  fileNames =
                  resources.getStringArray(
                      filesResId
                  ),
                    titles =
                    resources.getStringArray(
                        titlesResId
                    ),
                    descriptions =
                    resources.getStringArray(
                        descriptionsResId
                    ),
                    trackTypes =
                    resources.getStringArray(
                        trackTypesResId
                    );
              // Copies the loaded playlist's name, modes and activity class so the expanded
              // playlist keeps them; only the id and folder go through the constructor.
              expander.name = loadedPlaylist.name;
              expander.shuffleMode = loadedPlaylist.shuffleMode;
              expander.repeatMode = loadedPlaylist.repeatMode;
              expander.activityClassName = loadedPlaylist.activityClassName;
              expandedPlaylist =
                  expander
                      .addTracks(
                          fileNames,
                          titles,
                          descriptions,
                          trackTypes
                      )
                      .build()
              ;
            }
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // Checked before the result, so a cancel during building reports CANCELLED_EXPANDING even
        // when build returned a playlist.
        if(
            (expander != null) &&
                expander.isCancelled()
        )
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(
              null,
              currentPlaylistId
          );
        }
        else if(expandedPlaylist != null)
        {
          // AudioService receives the expanded playlist. The broadcast below
          // then replaces the loaded playlist with the expanded one.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(
              expandedPlaylist
          );
          broadcastPlaylistExpanded(
              expandedPlaylist
          );
          // Saving runs after the expanded broadcast, so receivers see EXPANDED first and then a
          // SAVED or error broadcast.
          if (saveAfterExpanding)
          {
            savePlaylist(
                expandedPlaylist,
                filename
            );
          }
        }
        else
        {
          // Reached when no playlist was built, for example when getResources returned null.
          updatedStatus = PlaylistStatus.ERROR_EXPANDING;
          setStatus(updatedStatus);
          broadcastError(
              null,
              currentPlaylistId
          );
        }
      }
      //--save
      else if (ACTION_SAVE.equals(
          action
      ))
      {
        // Set before validation; savePlaylist overwrites it with ERROR_SAVING when no playlist is
        // stored or the filename is missing or empty.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(
            getLoadedPlaylist(),
            intent.getStringExtra(
                EXTRA_FILENAME
            )
        );
      }
      else if (ACTION_CANCEL.equals(
          action
      ))
      {
        //ignore, will be dealt with in onStartCommand
      }
    }
  }
  private void broadcastPlaylistExpanded(
      Playlist playlist
  )
  {
    if(playlist != null)
    {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Replaces the stored playlist before broadcasting, so a receiver that reacts by calling
      // getLoadedPlaylist gets the expanded playlist.
      setLoadedPlaylist(
          playlist
      );
      broadcast.putExtra(
          EXTRA_PLAYLIST_ID,
          playlist.id
      );
      broadcastManager.sendBroadcast(
          broadcast
      );
    }
  }
  private void broadcastPlaylistLoaded(
      Playlist playlist,
      String filename
  )
  {
    if(playlist != null)
    {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Likewise stored before sending, so receivers of the loaded broadcast can fetch it through
      // getLoadedPlaylist.
      setLoadedPlaylist(playlist);
      broadcast.putExtra(
          EXTRA_FILENAME,
          filename
      );
      broadcast.putExtra(
          EXTRA_PLAYLIST_ID,
          playlist.id
      );
      broadcastManager.sendBroadcast(
          broadcast
      );
    }
  }
  /**
   * Unlike the loaded broadcast, this one carries the status and leaves the stored playlist
   * unchanged.
   */
  private void broadcastPlaylistNotLoaded(
      String filename
  )
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(
        EXTRA_STATUS,
        status.name()
    );
    broadcast.putExtra(
        EXTRA_FILENAME,
        filename
    );
    broadcastManager.sendBroadcast(
        broadcast
    );
  }
  //----cancel requests are handled here, before they reach onHandleIntent
  @Override
  public int onStartCommand(
      Intent intent,
      int flags,
      int startId
  )
  {
    // Runs on the main thread as each start request arrives, before the intent joins the worker
    // queue, so a cancel can act while an earlier request is still running.
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_CANCEL.equals(
          action
      ))
      {
        // Setting the flag and marking both workers lets the worker thread notice the cancel at
        // whichever check it reaches next.
        cancelled = true;
        if(loader != null)
        {
          loader.state =
            Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null)
        {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which repeats the cancel checks.
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(
        intent,
        flags,
        startId
    );
  }
}
