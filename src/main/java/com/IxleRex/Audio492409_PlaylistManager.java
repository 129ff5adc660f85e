/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome two ways: as a PlaylistStatus kept in a field and persisted to private
 * SharedPreferences, and as local broadcasts. LOAD reads a stored playlist through
 * Playlist.PlaylistLoader, checks its age and keeps it in the static loadedPlaylist. EXPAND
 * rebuilds that loaded playlist from four resource string arrays through Playlist.PlaylistBuilder
 * and can then save it, while SAVE writes it directly, so both depend on an earlier LOAD or
 * setLoadedPlaylist call. CANCEL is acted on in onStartCommand on the main thread, so it can reach
 * a loader or builder that the worker is still using. Static helpers read the persisted status for
 * other components.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio492409_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; a successful LOAD or EXPAND sets it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile; it is
	 * only ever set to true.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save so that CANCEL and onDestroy can mark the current loader
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last value passed to setStatus; the error and not-loaded broadcasts send its name, so it
	 * must be set before they are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio492409_PlaylistManager() {
		super("Audio492409_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age; without this extra,
	 * onHandleIntent uses 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.IxleRex.Audio492409.PlaylistManager.action.LOAD", null, context,
				Audio492409_PlaylistManager.class);
		intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. A
	 * cancelled load without an exception leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist pl = null;

		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return pl;
		}
		
		PlaylistStatus status;
		try {
			// Taken before loading, so age is measured from the start of the request; a timestamp
			// 1000 ms before now with the default max age is accepted, and a future timestamp
			// gives a negative age and is rejected unless the max age is 0 or less.
			long now = System.currentTimeMillis();
			storage.load(this, filename);
			if (!storage.isCancelled() && !storage.hasFailed()) {
				long age = now - storage.timestamp;
				// a non-positive maximum age accepts a stored playlist of any age
				if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
					pl = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it or
					// broadcasts, and even if a cancel arrives afterwards.
					AudioService.onPlaylistLoaded(pl);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
		}

		return pl;
	}

	/**
	 * Lets other components read the worker's last status without binding; it is UNKNOWN when the
	 * key is absent, and valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences("com.IxleRex.Audio492409.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Prefix of the action and broadcast names. The extra keys use
	 * "com.IxleRex.PlaylistManager." instead.
	 */
	public static String getPackagePrefix() {
		return "com.IxleRex.Audio492409.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	/**
	 * Null playlist, null or empty filename, or an IOException all end in ERROR_SAVING with an
	 * error broadcast; only the early return after a successful save skips that.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING); 
				storage = new Playlist.PlaylistLoader(pl);
				if (storage == null) {
					return;
				}
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preference together, so the broadcasts and readStatus callers see
	 * the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", this.status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.IxleRex.Audio492409.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs == null)
			return;
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		if (prefsEditor != null) {
			prefsEditor.putString(key, status.name());
			// commit writes synchronously on the worker thread, so a readStatus right after
			// setStatus sees the new value.
			prefsEditor.commit();
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null; the status extra always
	 * comes from the status field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.IxleRex.Audio492409.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxleRex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.IxleRex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Built on the persisted value, which onDestroy does not change, so it still reports LOADING
	 * or EXPANDING if the service stops before writing another status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader running a save is left to finish; a loader in a load is marked cancelled, and a
		// running or pending builder is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isRunning() || storage.isPending())) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.IxleRex.Audio492409.PlaylistManager.action.LOAD".equals(action)) { // load the playlist specified
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.IxleRex.PlaylistManager.extra.FILENAME");
			// An intent without this extra uses a 24-hour max age; createLoadIntent always sends
			// 0.
			long maxAgeMilliseconds = intent.getLongExtra("com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Any one source of cancellation (the flag, the loader or the builder) ends in
			// CANCELLED_LOADING, even when a playlist was read, and loadedPlaylist is then left as
			// it was.
			if (cancelled == false && (storage == null || !storage.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				if (playlist == null) {
					// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra("com.IxleRex.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				} else {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getLoadedPlaylist get the new playlist.
						setLoadedPlaylist(playlist);
						playlistLoadedIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedIntent.putExtra("com.IxleRex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.IxleRex.Audio492409.PlaylistManager.action.EXPAND".equals(action)) { // expand the playlist
																								// specified
			setStatus(PlaylistStatus.EXPANDING);
			// Needs a playlist from an earlier LOAD or setLoadedPlaylist; without one the request
			// ends in ERROR_EXPANDING with no ids in the broadcast.
			Playlist playlist = getLoadedPlaylist();
			String playlistId;
			Playlist expandedPlaylist = null;
			String filename;
			boolean savePlaylist = false;
			int filenameResId;
			int titleResId;
			int descriptionResId;
			int trackTypeResId;
			Resources res = getResources();
			if (playlist != null) {
				playlistId = playlist.id;
				// Each resource id is 0 when its extra is absent and is passed unchanged to
				// getStringArray.
				filenameResId = intent.getIntExtra("com.IxleRex.PlaylistManager.extra.FILES_RES_ID", 0);
				titleResId = intent.getIntExtra("com.IxleRex.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionResId = intent.getIntExtra("com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypeResId = intent.getIntExtra("com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.IxleRex.PlaylistManager.extra.FILENAME");
				// A null filename also passes this test, so the save flag can be true with no
				// filename, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					savePlaylist = intent.getBooleanExtra("com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
				}
				// A cancel that arrives before this point stops the request before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null && res != null) {
					String[] files, titles, descriptions, trackTypes;
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null) {
						files = res.getStringArray(filenameResId);
						titles = res.getStringArray(titleResId);
						descriptions = res.getStringArray(descriptionResId);
						trackTypes = res.getStringArray(trackTypeResId);

						// Copies the modes and activity class so the rebuilt playlist keeps the
						// source playlist's settings.
						expander.buildMode = playlist.buildMode;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expander.activityClassName = playlist.activityClassName;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				// A builder cancelled during addTracks or build ends the request here, with no
				// save and no change to loadedPlaylist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Order: AudioService is told first, then loadedPlaylist is replaced and the
					// broadcast sent, and only then does the optional save move the status on to
					// SAVING and SAVED or ERROR_SAVING.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction("com.IxleRex.Audio492409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expandedPlaylist);
						playlistExpandedIntent.putExtra("com.IxleRex.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.IxleRex.Audio492409.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever playlist is loaded at this moment, which may be the result of an
			// earlier EXPAND.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getLoadedPlaylist();
			String filename = intent.getStringExtra("com.IxleRex.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * This runs on the main thread while the worker may still be busy with an earlier intent, so
	 * the cancel takes effect at once instead of waiting in the queue; the CANCEL intent is still
	 * passed to super, and onHandleIntent matches none of its actions for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.IxleRex.Audio492409.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
