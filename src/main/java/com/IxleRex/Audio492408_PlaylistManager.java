package com.IxleRex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Headless service that manages loading, saving and expanding playlists in a
 * background thread. PlaylistManager will broadcast Intents to the UI to notify it
 * that a particular state has been reached, specifying the playlist that has been
 * loaded.
 */
public class Audio492408_PlaylistManager extends IntentService {

	/**
	 * IntentService needs a no-argument constructor; the name passed to super labels its worker
	 * thread.
	 */
	public Audio492408_PlaylistManager() {
		super("Audio492408_PlaylistManager");
	}

	/**
	 * The current Playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/** The Playlist PlaylistLoader */
	private volatile Playlist.PlaylistLoader loader = null;

	/** The Playlist PlaylistBuilder */
	private volatile Playlist.PlaylistBuilder expander = null;

	/** Local broadcast manager */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 * setStatus also copies it into shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;

	private static final String PACKAGE_NAME = "com.IxleRex.Audio492408";

	private static final String EXTRA_PREFIX = "com.IxleRex"
			+ ".PlaylistManager.extra.";

	/** Extras passed in with Intents to this service */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	private static final String ACTION_PREFIX = PACKAGE_NAME
			+ ".PlaylistManager.action.";

	/** Prefix of the broadcasts sent by this service */
	private static final String BROADCAST_PREFIX = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.";

	/** Playlist loading was successful */
	private static final String ACTION_LOAD_SUCCESSFUL = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	/** Playlist expanding was successful */
	private static final String ACTION_EXPAND_SUCCESSFUL = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	/** Playlist was saved */
	private static final String ACTION_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/** Loading a playlist */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	/** Expanding a playlist */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	/** Saving a playlist to disk */
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	/** Cancel whatever is currently happening */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/** Error in loading playlist */
	private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	/** Playlist was not loaded */
	private static final String ACTION_LOAD_UNSUCCESSFUL = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	/** The shared preferences file */
	private static final String PREFERENCES_FILE_NAME = PACKAGE_NAME
			+ ".PlaylistManager";

	/** The shared preferences file key - status */
	private static final String PREFERENCES_FILE_KEY_STATUS = "STATUS";

	/**
	 * Creates a request to load a playlist in a background thread.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio492408_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, so a load started through this method accepts a playlist of
		// any age.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Load a playlist. Executes in a background thread.
	 * 
	 * @param filename
	 *            The filename to load from.
	 * @param maxage
	 *            The maximum age in milliseconds, or 0 for no limit.
	 * @return the loaded Playlist, or null if the Playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// Taken before open, so the age counts from when the request started rather than from
			// when the file finished opening.
			long curtime = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed open returns null. A cancel leaves the status LOADING when
			// called from onHandleIntent, a failure sets ERROR_LOADING.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return playlist;
            long age = curtime - loader.timestamp;
            // Example: maxage 86400000 and a timestamp 90000000 ms old gives STALE. A timestamp in
            // the future gives a negative age and is also STALE. maxage 0 skips the check
            // entirely.
            if ((maxage > 0L) && (age < 0L || age > maxage)) {
                // either timestamps are all mixed up or it's too old
                setStatus(PlaylistStatus.STALE);
                // Returns null, so onHandleIntent sends the not-loaded broadcast carrying status
                // STALE.
                return playlist;
            }
            playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Retrieve the current status of the PlaylistManager, or PlaylistStatus.UNKNOWN if the
	 * status is not known. This value is stored in a shared preferences file.
	 * 
	 * @return the current status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted value, not the field, so callers without the service instance see
		// the last status written.
		SharedPreferences file = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if ((file != null) && file.contains(PREFERENCES_FILE_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(file.getString(PREFERENCES_FILE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Get the action prefix. Used in case the consumer wants to create an Intent.
	 * 
	 * @return the action prefix.
	 */
	public static String getActionPrefix() { return PACKAGE_NAME + ".PlaylistManager.";	}

	/**
	 * Set the current Playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist;	}

	/**
	 * Save a playlist. Executes in a background thread.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename and empty filename are all reported through the error
		// broadcast with status ERROR_SAVING.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		return;
	}

	/**
	 * Set the status of the PlaylistManager. This value is stored in a shared
	 * preferences file.
	 * 
	 * @param newStatus
	 *            the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Every broadcast carrying STATUS reads this field, so setStatus must run before
		// broadcasting.
		status = newStatus;
		saveStatus(PREFERENCES_FILE_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
	       Intent localIntent = new Intent();
	       localIntent.setAction(ACTION_SAVED);
	       localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       localIntent.putExtra(EXTRA_FILENAME, filename);
	       localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Generic function to save a key value pair to the shared preferences file.
	 */
	private void saveStatus(String key, PlaylistStatus statusValue) {
		SharedPreferences file = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (file != null) {
			SharedPreferences.Editor prefs = file.edit();
			if (prefs != null) {
				prefs.putString(key, statusValue.name());
				// commit writes synchronously, so a getStatus right after this sees the new value.
				prefs.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent localIntent = new Intent();
	       localIntent.setAction(ACTION_ERROR);
	       localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       localIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
	       if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
	       if (playlist_id != null) localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist_id);
	       localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Get the current Playlist object.
	 * 
	 * @return the current Playlist object.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Test to see if the playlist is in expanding state.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Test to see if the playlist is in loading or expanding state.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Test to see if the playlist is in saving or expanding state.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// A loader busy while the status is SAVING is not marked cancelled, so an in-progress
		// write is left alone when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validating the filename, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxage = intent.getLongExtra(
						EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000);
				if ((filename == null)
						|| ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxage);
				// Re-checked after loading because a cancel can arrive on the main thread while
				// loadPlaylist runs.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_LOAD_SUCCESSFUL);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers that call getCurrentPlaylist see
						// the loaded playlist.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_LOAD_UNSUCCESSFUL);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why the load failed: NOT_FOUND, STALE, ERROR_LOADING, or
					// LOADING if the open itself failed.
					localIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the static current playlist. With none loaded, the error
				// broadcast carries neither filename nor id.
				Playlist oldplaylist = currentPlaylist;
				Playlist newplaylist = null;
				if (oldplaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String oldplaylist_id = oldplaylist.id;
					// A missing resource extra leaves id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reaches
					// savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					if (cancelled) {
						newplaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldplaylist.id);
						return;
					} else {

					if (oldplaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(
									oldplaylist.id, oldplaylist.name);
							if (expander != null) {
								String[] files_res_id = res
										.getStringArray(filesResId);
								String[] titles_res_id = res
										.getStringArray(titlesResId);
								String[] descriptions_res_id = res
										.getStringArray(descriptionsResId);
								String[] trackTypes_res_id = res
										.getStringArray(trackTypesResId);

								// Copied so the expanded playlist keeps the original's
								// description, dates and author along with its id and title.
								expander.buildMode = oldplaylist.buildMode;
								expander.shuffleMode = oldplaylist.shuffleMode;
								expander.repeatMode = oldplaylist.repeatMode;
								expander.activityClassName = oldplaylist.activityClassName;
								newplaylist = expander.addTracks(
										files_res_id, titles_res_id,
										descriptions_res_id,
										trackTypes_res_id).build();
							}
						}
						}
					}
					// Checked before the result, so a cancel during the build reports
					// CANCELLED_EXPANDING even if a playlist was produced.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldplaylist_id);
					} else if (newplaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newplaylist);
						if (newplaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_EXPAND_SUCCESSFUL);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers read the expanded playlist.
							currentPlaylist = newplaylist;
							localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newplaylist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
						// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
						// first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(newplaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldplaylist_id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * Handles a cancel request as soon as it arrives, before it is queued
     * for onHandleIntent.
     * 
     * @param intent the Intent object passed to startService()
     * @param flags additional data about this request.
     * @param startId unique integer representing this specific request to start.
     *   
     * @return int value to flag how the system should handle the service
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the request arrives, so it can flag work already
		// running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still passed to super and queued; onHandleIntent does nothing
			// with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
