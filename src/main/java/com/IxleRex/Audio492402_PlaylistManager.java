/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step is recorded as a PlaylistStatus,
 * both in a field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can read progress from any component. A successful load or expand replaces
 * the static currentPlaylist, which SAVE and EXPAND then work on. CANCEL is acted on in
 * onStartCommand on the calling thread. It sets the cancelled field and cancels the volatile
 * loader and expander, and the worker checks these after each long step.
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

public class Audio492402_PlaylistManager extends IntentService {
	private LocalBroadcastManager	broadcaster;
	/**
	 * Holds the latest status, and setStatus keeps it equal to the stored preference.
	 * broadcastError and broadcastPlaylistNotLoaded send its name, so they must run after the
	 * status is set.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader used for loading, or for saving once savePlaylist replaces it. It is
	 * volatile because onStartCommand and onDestroy touch it from the main thread while the worker
	 * uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent; the LOAD and EXPAND paths read it to choose the cancelled outcome.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance. It holds whatever the last successful
	 * load, expand or setCurrentPlaylist stored, and is null before any of these.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so callers waiting on
	 * either one see an expand as busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Mode 0 is MODE_PRIVATE, the same file that
	 * saveStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.IxleRex.Audio492402.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old it is. A LOAD intent
	 * without this extra defaults to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		final Intent intent = new Intent(getPrefix() + "action.LOAD", null,
				context, Audio492402_PlaylistManager.class);
		intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME",
				playlistFilename);
		intent.putExtra(
				"com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	public Audio492402_PlaylistManager() {
		super("Audio492402_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD sets LOADING, then loadPlaylist sets a result status and the cancel checks pick
			// the broadcast. A missing or empty filename fails at once with ERROR_LOADING.
			if ("com.IxleRex.Audio492402.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra("com.IxleRex.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(playlistFilename,
							maxAgeMillisecs);
					// Cancellation is checked only after the load has finished, so a cancel
					// reports CANCELLED_LOADING even if a playlist was produced.
					if (!this.cancelled
							&& (this.loader == null || !this.loader
									.isCancelled())
							&& (this.expander == null || !this.expander
									.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlistFilename, playlist);
						} else {
							// The playlist is null here when the file was stale, missing or failed
							// to load, and the broadcast carries the status loadPlaylist left.
							broadcastPlaylistNotLoaded(playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ("com.IxleRex.Audio492402.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist preExpandedPlaylist = getCurrentPlaylist();
				String preExpandedPlaylistId = null;
				if (preExpandedPlaylist != null) {
					preExpandedPlaylistId = preExpandedPlaylist.id;
					final int filesResId = intent.getIntExtra(
							"com.IxleRex.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.IxleRex.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String expandedFilename = intent
							.getStringExtra("com.IxleRex.PlaylistManager.extra.FILENAME");
					// A save follows only when the flag extra is true and the filename is not
					// empty. A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(expandedFilename)
							&& intent.getBooleanExtra(
									"com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// The cancel flag is read before building; a cancel during building is seen
					// later through expander.isCancelled.
					if (!this.cancelled) {
						if (preExpandedPlaylist != null) {
							final Resources r = getResources();
							if (r != null) {
								this.expander = new Playlist.PlaylistBuilder(
										preExpandedPlaylist.id,
										preExpandedPlaylist.name);
								if (this.expander != null) {
									final String[] files = r
											.getStringArray(filesResId);
									final String[] titles = r
											.getStringArray(titlesResId);
									final String[] descriptions = r
											.getStringArray(descriptionsResId);
									final String[] trackTypes = r
											.getStringArray(trackTypesResId);
									final Playlist.PlaylistBuilder builder = this.expander;
									builder.buildMode = preExpandedPlaylist.buildMode;
									builder.shuffleMode = preExpandedPlaylist.shuffleMode;
									builder.repeatMode = preExpandedPlaylist.repeatMode;
									builder.activityClassName = preExpandedPlaylist.activityClassName;
									expandedPlaylist = builder
											.addTracks(files, titles,
													descriptions,
													trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpandedPlaylistId);
						return;
					}
					// A cancel that arrived while tracks were being added is seen here after the
					// build, and it wins over a built playlist.
					if (this.expander == null || !this.expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							// broadcastPlaylistExpanded then replaces currentPlaylist. Saving runs
							// after EXPANDED, so the status moves on to SAVING and then SAVED or
							// ERROR_SAVING.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, expandedFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, preExpandedPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, preExpandedPlaylistId);
				}
			} else if ("com.IxleRex.Audio492402.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra("com.IxleRex.PlaylistManager.extra.FILENAME"));
			} else if ("com.IxleRex.Audio492402.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this instance, and onCreate runs before any onHandleIntent
		// call, so it is always set when they run.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not flagged as cancelled while status is SAVING, so a save in progress at
		// destruction keeps going. A pending or running expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for its single worker, so a CANCEL handled only in
		// onHandleIntent would wait behind the job it should stop. It is acted on here on the main
		// thread, then still passed to super, and onHandleIntent ignores it.
		if (intent != null && "com.IxleRex.Audio492402.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field and the stored preference change together. commit writes synchronously, so a
	 * readStatus made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences pref = getSharedPreferences(
				"com.IxleRex.Audio492402.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which stage failed. LOAD errors send the filename, and
	 * EXPAND errors send the id of the playlist being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.IxleRex.Audio492402.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxleRex.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.IxleRex.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Only a load that is neither cancelled, failed nor too old returns a playlist and sets FRESH,
	 * and AudioService also receives that playlist.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started. With a limit of 86400000 ms and a file stamped 3600000 ms earlier, the
				// age is 3600000, which gives FRESH. With a positive limit, a stamp in the future
				// gives a negative age and STALE.
				final long now = System.currentTimeMillis();
				this.loader.load(this,
						playlistFilename);
				// If the header was cancelled or failed, the method returns null. A cancel leaves the
				// status at LOADING, a failure sets ERROR_LOADING.
				if (!this.loader.isCancelled()
						&& !this.loader.hasFailed()) {
					final long playlistAgeMillisecs = now
							- this.loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs <= 0
							|| (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
						playlist = this.loader
								.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any path that does not end in a successful save falls through to ERROR_SAVING and an error
	 * broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.status = PlaylistStatus.SAVING;
			setStatus(this.status);
			// The save loader replaces the field while status is SAVING, and onDestroy leaves the
			// loader uncancelled in that state.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this,
						filename);
				this.status = PlaylistStatus.SAVED;
				setStatus(this.status);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		this.status = PlaylistStatus.ERROR_SAVING;
		setStatus(this.status);
		broadcastError(filename, null);
	}

	/**
	 * This is the same prefix as the action strings in onHandleIntent, so the action built by
	 * createLoadIntent matches the LOAD branch.
	 */
	public static String getPrefix() {
		return "com.IxleRex.Audio492402.PlaylistManager.";
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expanded) {
		final Intent intent = new Intent();
		intent.setAction("com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
		// gets the expanded playlist; only its id goes in the intent.
		currentPlaylist = expanded;
		intent.putExtra("com.IxleRex.PlaylistManager.extra.PLAYLIST_ID",
				expanded.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename,
			Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast is sent. Receivers get only the filename
			// and the id, and must fetch the playlist itself through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra(
					"com.IxleRex.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * The status extra tells receivers why loading ended without a playlist, such as STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.IxleRex.Audio492402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxleRex.PlaylistManager.extra.STATUS",
				this.status.name());
		intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
}
