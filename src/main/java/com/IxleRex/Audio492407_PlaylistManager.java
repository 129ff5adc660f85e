/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist from string-array resources, and SAVE writes it back.
 * Results go to AudioService and out as local broadcasts. Every state change goes through
 * setStatus, which updates the volatile field and also persists it to shared preferences, so
 * static helpers such as isLoading can query progress. The current playlist lives in the static
 * loadedPlaylist field. A LOAD must therefore succeed before EXPAND or SAVE has anything to work
 * on. CANCEL is acted on in onStartCommand on the main thread.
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

public class Audio492407_PlaylistManager
extends IntentService
{
	private final static String ACTION_PREFIX =
		"com.IxleRex.Audio492407.PlaylistManager.";

	/**
	 * Obtained in onCreate; every broadcast below is sent through it, so it is local to the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; broadcastError and onDestroy read it, while other
	 * components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives a single service instance: LOAD sets it, EXPAND replaces it with the
	 * expanded playlist, and SAVE and getLoadedPlaylist read it.
	 */
	private static Playlist loadedPlaylist;

	private static final String SHARED_PREFERENCES_ID =
		"com.IxleRex.Audio492407.PlaylistManager";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	/**
	 * Default maximum file age for a LOAD intent without the max-age extra: 24 × 60 × 60 × 1000 =
	 * 86400000 ms, one day.
	 */
	private static final long AUTO_EXPIRE_DELAY_MILLISECS = 86400000L;

	public Audio492407_PlaylistManager()
	{
		super("Audio492407_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load and parse the playlist
	 * file specified by the passed filename, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			"com.IxleRex.Audio492407.PlaylistManager.action.LOAD", null, context,
			Audio492407_PlaylistManager.class);

		intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra("com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Retrieves and parses the playlist file specified by the passed filename.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before the read, so the age is measured against when loading
				// began.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// On a cancelled or failed read the result stays null. Only a failure sets a status
				// here, ERROR_LOADING.
				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
					// Example: with the default one-day limit, a timestamp 1000 ms before now
					// gives age 1000 and the file is accepted. A timestamp in the future gives a
					// negative age and the file counts as STALE.
					long age = now - loader.timestamp;

					if ((maxAgeMillis <= 0L) ||
						((age >= 0L) && (age <= maxAgeMillis)))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						// A stale file leaves the result null, so onHandleIntent broadcasts
						// PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns the status last stored in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The stored value is an enum name written by saveStatus; valueOf maps it back. With no
		// key stored, the result is UNKNOWN.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);

		if ((preferences != null) &&
			(preferences.contains(STATUS_PREFERENCE_KEY)))
		{
			result = PlaylistStatus.valueOf(preferences.getString(
				STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist p)
	{
		loadedPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to the ERROR_SAVING path at the end.
		if ((playlist != null) && (playlistFilename != null) &&
			(!"".equals(playlistFilename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				if (false)
				{
					throw (IOException) null;
				}

				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				// Returning here keeps a successful save from reaching the error lines below. An
				// IOException is printed and then falls through to them.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(
			SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the next step runs
				// and another component calling getStatus sees it.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field and the preference are updated together so the in-memory and persisted views
		// agree.
		status = newStatus;
		saveStatus(STATUS_PREFERENCE_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(
			"com.IxleRex.Audio492407.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String filename, String id)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(
			"com.IxleRex.Audio492407.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before broadcastError for the
		// receiver to learn the reason.
		localIntent.putExtra("com.IxleRex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			localIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null)
		{
			localIntent.putExtra("com.IxleRex.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = (getStatus(contextWrapper) ==
			PlaylistStatus.EXPANDING);

		return result;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);

		return ((currentStatus == PlaylistStatus.LOADING) ||
			(currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);

		return ((currentStatus == PlaylistStatus.SAVING) ||
			(currentStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is delivered, so the broadcast manager exists before any
		// broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a load or expansion that is running or pending,
		// but never a save in progress.

		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			((loader.isRunning()) || (loader.isPending())))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((expander != null) &&
			((expander.isRunning()) || (expander.isPending())))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.IxleRex.Audio492407.PlaylistManager.action.LOAD".equals(action))
			{
				// Set first so that isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
					"com.IxleRex.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra(
					"com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS",
					AUTO_EXPIRE_DELAY_MILLISECS);
				// This local variable shadows the static field of the same name. The static field
				// is assigned explicitly further down.
				Playlist loadedPlaylist;
				Intent localIntent;

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation can be seen in three places: the CANCEL flag, the loader's
					// state or the expander's state. Any of them turns the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if ((cancelled) || ((loader != null) &&
						(loader.isCancelled())) || ((expander != null) &&
						(expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								// Broadcasts that the playlist was loaded.
								localIntent = new Intent();
								localIntent.setAction(
									"com.IxleRex.Audio492407.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
								// Publishes the playlist to the static field so that later EXPAND
								// and SAVE intents, and getLoadedPlaylist, can use it.
								Audio492407_PlaylistManager.loadedPlaylist = loadedPlaylist;
								localIntent.putExtra(
									"com.IxleRex.PlaylistManager.extra.FILENAME", filename);
								localIntent.putExtra(
									"com.IxleRex.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						}
						else
						{
							localIntent = new Intent();
							localIntent.setAction(
								"com.IxleRex.Audio492407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example
							// NOT_FOUND, STALE or ERROR_LOADING.
							localIntent.putExtra(
								"com.IxleRex.PlaylistManager.extra.STATUS",
								status.name());
							localIntent.putExtra(
								"com.IxleRex.PlaylistManager.extra.FILENAME",
								filename);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			}
			else if ("com.IxleRex.Audio492407.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expands the currently-loaded playlist.
				// Broadcasts intent indicating that playlist
				// is expanded.
				setStatus(PlaylistStatus.EXPANDING);

				// The static field, which a LOAD must already have filled; otherwise this ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist curPlaylist = loadedPlaylist;

				if (curPlaylist != null)
				{
					String playlistId = curPlaylist.id;
					// All four array resource ids must be supplied. A missing extra gives 0, which
					// is never a valid resource id, so getStringArray would throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
						"com.IxleRex.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
						"com.IxleRex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
						"com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
						"com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFilename = intent.getStringExtra(
						"com.IxleRex.PlaylistManager.extra.FILENAME");
					// Example: with a null filename and the flag set to true, this is true because
					// "".equals(null) is false. savePlaylist then rejects the null name and
					// reports ERROR_SAVING.
					boolean savePlaylist = ((!"".equals(playlistFilename)) &&
						(intent.getBooleanExtra(
							"com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					Playlist expandedPlaylist;

					if (cancelled)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylist.id);
						return;
					}
					else if (curPlaylist != null)
					{
						Resources res = getResources();
						expandedPlaylist = null;

						if (res != null)
						{
							expander = new Playlist.PlaylistBuilder(
								curPlaylist.id, curPlaylist.name);

							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(
									descriptionsResId);
								String[] trackTypes = res.getStringArray(
									trackTypesResId);

								// Copies the playback modes and the activity class name, so the
								// expanded playlist keeps the settings of the one it replaces.
								expander.buildMode = curPlaylist.buildMode;
								expander.shuffleMode = curPlaylist.shuffleMode;
								expander.repeatMode = curPlaylist.repeatMode;
								expander.activityClassName = curPlaylist.activityClassName;

								expandedPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}
					else
					{
						expandedPlaylist = null;
					}

					// A cancellation seen by the builder wins over a built result, so a partially
					// expanded playlist is never published.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the static field is replaced and before the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							loadedPlaylist = expandedPlaylist;

							Intent localIntent = new Intent();
							localIntent.setAction(
								"com.IxleRex.Audio492407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(
								"com.IxleRex.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}

						// The save runs only after the expanded playlist is published, so it
						// writes the new version.
						if (savePlaylist)
						{
							savePlaylist(expandedPlaylist,
								playlistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.IxleRex.Audio492407.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever playlist the last LOAD or EXPAND left in the static field.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(
					"com.IxleRex.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.IxleRex.Audio492407.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread even while onHandleIntent is busy on the worker thread, so
		// a CANCEL takes effect at once instead of waiting in the queue behind the job it should
		// stop.
		if ((intent != null) &&
			("com.IxleRex.Audio492407.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			// Sets the cancelled flag -
			// the task will stop itself if/when possible
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// Stops this Service
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
