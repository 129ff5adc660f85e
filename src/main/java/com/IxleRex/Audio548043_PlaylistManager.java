/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, each chosen by an action string made of ACTION_PREFIX plus a suffix. Every
 * step records a PlaylistStatus through setStatus, which keeps it in a volatile field and in a
 * private SharedPreferences file, so other components can query progress through readStatus and
 * the is* helpers. Results go out as local broadcasts whose actions use the same prefix, and error
 * broadcasts carry the status name. The loaded or expanded playlist lives in a static field shared
 * across service instances; expand and save both start from it, so a load or setCurrentPlaylist
 * must come first. Cancel requests are taken on the main thread in onStartCommand and set flags
 * that the worker checks after loading or building.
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

public class Audio548043_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any one service instance. It is written by the worker thread in
	 * onHandleIntent and by callers through setCurrentPlaylist, with no locking.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read by the worker, hence volatile. Nothing
	 * resets it to false, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The operation in progress is kept in these fields so that onStartCommand and onDestroy can
	 * cancel it from the main thread; savePlaylist reuses loader for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	public static final String ACTION_PREFIX = "com.IxleRex.Audio548043.PlaylistManager.";
	public static final String ACTION_SUFFIX_LOAD = "action.LOAD";
	public static final String ACTION_SUFFIX_CANCEL = "action.CANCEL";
	public static final String ACTION_SUFFIX_EXPAND = "action.EXPAND";
	public static final String ACTION_SUFFIX_SAVE = "action.SAVE";
	
	public static final String BROADCAST_SUFFIX_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SUFFIX_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SUFFIX_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_SUFFIX_ERROR = "broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.IxleRex.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.IxleRex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.IxleRex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.IxleRex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.IxleRex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String PREFS_FILE = "com.IxleRex.Audio548043.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Equals 86,400,000. It is the max-age default when a LOAD intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MILLISECS_IN_24_HOURS = 24 * 3600 * 1000;
	
	public Audio548043_PlaylistManager() {
		super("Audio548043_PlaylistManager");
	}
	
	/**
	 * Explicit intent aimed at this service. A max age of 0 turns off the staleness check in
	 * loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + ACTION_SUFFIX_LOAD, null, context, Audio548043_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);	// no age limit
		return intent;
	}
	
	/**
	 * Returns null unless the file loads and is young enough. For example, with maxAgeMillisecs
	 * 86,400,000 and a file timestamp two days old, the age is 172,800,000, so the status becomes
	 * STALE and null is returned. If the loader was cancelled without failing, no status is set
	 * here and the caller detects the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long startTimeInMilliseconds = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// A negative age means the timestamp is later than the start time; with a
					// limit set, that also counts as stale.
					long fileAgeInMillisecs = startTimeInMilliseconds - this.loader.timestamp;
					if (maxAgeMillisecs > 0
						&& (fileAgeInMillisecs < 0 || fileAgeInMillisecs > maxAgeMillisecs)) {
						// File is too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// File is not too old so read the Playlist
						newPlaylist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the static field is replaced
						// and before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
				else if (this.loader.hasFailed()) {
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
		return newPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist newList) {
		Audio548043_PlaylistManager.currentPlaylist = newList;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast, without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The SharedPreferences commit is synchronous, so the stored status is updated before the next
	 * step, such as a broadcast, runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Stores the enum constant's name, which readStatus turns back into a constant with valueOf.
	 */
	private void saveStatus(String preferenceName, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports this.status, so callers call setStatus before this to send the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any ContextWrapper
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper cww) {
		return (readStatus(cww) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving below, since an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper cwww) {
		PlaylistStatus status = readStatus(cwww);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cwwww) {
		PlaylistStatus status = readStatus(cwwww);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
	 * string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cwwwww) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cwwwww.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String sf = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(sf);
		}
		return readStatus;
	}


	//
	// IntentService overrides (onCreate, onDestroy, onStartCommand, onHandleIntent)
	//
	
	@Override
	public void onCreate() {		
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so that teardown does not mark the save
		// cancelled. An unfinished expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			// not saving
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					// loading or paused
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				// expanding or paused
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind the running intent. The cancel intent
			// is still passed to super and reaches onHandleIntent later, where it matches no
			// branch.
			if ((ACTION_PREFIX + ACTION_SUFFIX_CANCEL).equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_PREFIX + ACTION_SUFFIX_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to a 24-hour limit, unlike createLoadIntent, which passes 0 for no
				// limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_24_HOURS);
				if (filename != null && !"".equals(filename)) {
					Playlist newCurrentPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped and not published.
					if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newCurrentPlaylist != null) {
						if (newCurrentPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new list.
							currentPlaylist = newCurrentPlaylist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, newCurrentPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else {
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, this.status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((ACTION_PREFIX + ACTION_SUFFIX_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources;
				// Takes a snapshot of the static field. The local shadows it for the rest of this
				// branch.
				Playlist currentPlaylist = Audio548043_PlaylistManager.currentPlaylist;
				Playlist newCurrentPlaylist = null;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// An id missing from the intent reads as 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename does not, but
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean shouldSave = ("".equals(filename) ? false : (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					// A cancel that arrived before expanding began stops the work here, before any
					// resources are read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null && null != (resources = getResources())) {
						this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (this.expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
						
							Playlist.PlaylistBuilder builder = this.expander;
							// Copies the modes so the expanded playlist behaves like the current
							// one. The id and name go to the builder's constructor.
							builder.buildMode = currentPlaylist.buildMode;
							builder.shuffleMode = currentPlaylist.shuffleMode;
							builder.repeatMode = currentPlaylist.repeatMode;
							builder.activityClassName = currentPlaylist.activityClassName;
							newCurrentPlaylist =
								builder
								.addTracks(fileNames, titles, descriptions, trackTypes)
								.build();
						}
					}
					// Catches a cancel from onStartCommand or onDestroy that hit the builder while
					// it was working.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newCurrentPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the static field is replaced and the
						// EXPANDED broadcast sent.
						AudioService.onPlaylistExpanded(newCurrentPlaylist);
						if (newCurrentPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio548043_PlaylistManager.currentPlaylist = newCurrentPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, newCurrentPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// When saving, the status moves on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING, each with its own broadcast.
						if (shouldSave) {
							savePlaylist(newCurrentPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if ((ACTION_PREFIX + ACTION_SUFFIX_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist. If none is set, savePlaylist reports
				// ERROR_SAVING through an error broadcast.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
}
