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

@SuppressWarnings({ "deprecation", "unused" })
public class Audio492406_PlaylistManager extends IntentService 
{
	private static final String ACTION_PREFIX = "com.IxleRex.Audio492406.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.IxleRex.PlaylistManager.";
	// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int.
	// onHandleIntent uses it as the LOAD age limit when the intent has no MAX_AGE extra.
	private static final int MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;

	/** 
	 * Action captured when loading is requested.  Arguments are in two
	 * extras:<br>
	 *     com.IxleRex.PlaylistManager.extra.FILENAME<br>
	 *     com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS<br>
	 * The filename is a public filename, probably retrieved from Settings. 
	 * A playlist older than MAX_AGE_MILLISECS is treated as stale and not
	 * used.  Use 0 for MAX_AGE_MILLISECS to skip the age check.
	 */
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	
	/** 
	 * Action captured when expansion is requested.  Requires there to be a
	 * current playlist loaded.
	 */
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	
	/** 
	 * Action captured when saving is requested.  Requires there to be a
	 * current playlist loaded.  Expects an extra com.IxleRex.PlaylistManager.extra.FILENAME 
	 * containing the public name of the file, probably retrieved from Settings. 
	 */
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	
	/** 
	 * Action captured when cancellation is requested.  
	 */
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	/** Status name sent with error and not-loaded broadcasts. */
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	/** Filename used in LOAD & SAVE. */
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	/** Numeric resource identifier for files array. */
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** Numeric resource identifier for titles array. */
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/** Numeric resource identifier for descriptions array. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** Numeric resource identifier for track types array. */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/** Flag for whether or not expanded playlist should be saved. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** Maximum age of playlist in milliseconds.  Used in LOAD. */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** PlaylistID of current playlist. */
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/** Action when playlist loaded, plus curent playlistID if ok. */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Action when playlist not loaded, plus status and filename. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Action when playlist expanded, plus curent playlistID if ok. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Action when playlist saved, plus the filename. */
	private static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Action when error, with playlist or status information included. */
	private static final String BROADCAST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
	
	// constants for use with SharedPreferences
	private static final String PREF_STATUS = "STATUS";

	/** Used for load and expand operations, which are cancellable */
	private volatile boolean cancelled;
	/** Current playlist. */
	private static Playlist currentPlaylist;
	/** Playlist loader in use. */
	private volatile Playlist.PlaylistLoader loader;
	/** Playlist expander in use. */
	private volatile Playlist.PlaylistBuilder expander;
	/** Internal status of loading/expanding/saving playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Send our broadcasts with this. */
    private LocalBroadcastManager broadcastManager;
    
	/** Returns the prefix of this service's actions. */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Creates an instance of PlaylistManager.
	 */
	public Audio492406_PlaylistManager() {
		super("Audio492406_PlaylistManager");
	}

	/** 
	 * Create the LOAD intent needed to ask the PlaylistManager to read the text 
	 * lists with URLs for tracks, track types, descriptions and titles. 
	 * @param context - current context
	 * @param filename - file with list of filenames of pre-built playlists 
	 * @return Intent to use with startService asking PlaylistManager to build playlist
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent load_intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio492406_PlaylistManager.class);
		load_intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, so loads started from this intent never end as STALE.
		load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load_intent;
	}

	/**
	 * Loads a playlist using an exported text file
	 * @param filename - name of exported text file
	 * @return Playlist instance containing essential data
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist m_playlist = null;
		this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null) 
    	{
        	try 
        	{
        		// The time is taken before loading, and the loader's timestamp is subtracted
        		// afterwards. Example: a limit of 86,400,000 and a file stamped 25 hours earlier
        		// gives an age of 90,000,000, so the result is STALE. A negative age, meaning a
        		// stamp in the future, is also stale.
        		long fileTimeStamp = System.currentTimeMillis();
            	// loads list of files to represent tracks
        		this.loader.load(
        				this,
        				filename);
            	// A cancelled or failed load leaves m_playlist null. When the loader fails without
            	// an exception, the status is set to ERROR_LOADING.
            	if (!this.loader.isCancelled())
            	{
                	if (!this.loader.hasFailed())
                	{
        				fileTimeStamp = fileTimeStamp - this.loader.timestamp;
        		        if (maxAgeMillis > 0 &&
        		        		(fileTimeStamp < 0 || fileTimeStamp > maxAgeMillis))
        		        {
	    	    			setStatus(PlaylistStatus.STALE);
        		        }
        		        else
        		        {
                        	m_playlist = loader.getPlaylist(this);
            				setStatus(PlaylistStatus.FRESH);
                			// store current playlist in the service
                			AudioService.onPlaylistLoaded(m_playlist);
        		        }
                	}
                	else
                	{
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
            	}
        	} catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// or NOT_FOUND is never reported.
    			setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
                e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
		return m_playlist;
	}

	/** Records the status and stores it in the shared preferences. */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is persisted so the static getStatus can read it from any context without a
		// service instance.
		putStatus(PREF_STATUS, status);
	}

	/** puts data in the shared preferences */
	private void putStatus(
			String prefKey, 
			PlaylistStatus prefValue)
	{
		// The preferences file name is ACTION_PREFIX without its trailing dot. getStatus must open
		// the same name.
		SharedPreferences m_prefs = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 
				Context.MODE_PRIVATE);
		if (m_prefs != null)
		{
			SharedPreferences.Editor editor = m_prefs.edit();
			if (editor != null)
			{
				editor.putString(prefKey, prefValue.name());
				// commit() writes synchronously on this worker thread, so getStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/** Broadcast when playlist saved. */
	private void broadcastPlaylistSaved(String filename) 
	{
        Intent m_intent = new Intent();
        m_intent.setAction(BROADCAST_PLAYLIST_SAVED);
        m_intent.addCategory(Intent.CATEGORY_DEFAULT);
        m_intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(m_intent);
	}

	/** Broadcasts an error together with the current status. */
	private void broadcastError(
			String filename,
			String PlaylistID) 
	{
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is sent with the broadcast, so callers set the error status before
        // calling this.
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (PlaylistID != null)
        {
        	i.putExtra(EXTRA_PLAYLIST_ID, PlaylistID);
        }
        broadcastManager.sendBroadcast(i);
	}

	/** Saves playlist to the given file. */
	private void savePlaylist(
			Playlist playList,
			String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playList != null && 
				filename != null &&
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces this.loader, so a CANCEL arriving now marks the saving loader, and
			// onDestroy leaves a SAVING loader alone.
			this.loader = new Playlist.PlaylistLoader(playList);
			if (this.loader == null) 
			{
				return;
			}
			try {
				this.loader.save(this,
						filename);
    			setStatus(PlaylistStatus.SAVED);
    			// broadcast for savePlaylist()
    			broadcastPlaylistSaved(filename);
    			// Returning here keeps a successful save from also reporting ERROR_SAVING.
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Also reached after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/** Returns the current playlist. */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** 
	 * Expands the current playlist and stores it in the service.
	 * The expanded playlist is saved too if saveExpanded is set.
	 */
	@SuppressWarnings("unused")
	private void expandCurrentPlaylist(
			int files_res_id,
			int titles_res_id,
			int descriptions_res_id,
			int track_types_res_id,
			boolean saveExpanded,
			String filename)
	{
		Playlist m_expandedPlaylist = null;
		// nothing to expand without a current playlist
		if (currentPlaylist == null)
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// expand the current playlist
		String currentPlayListId = currentPlaylist.id;
		// The cancel flag is set by onStartCommand on another thread, and this is the only check
		// before building starts.
		if (this.cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlayListId);
			return;
		}
		else
		{
			if (currentPlaylist != null)
			{
				Resources m_resources = getResources();
				if (m_resources != null)
				{
					this.expander = new Playlist.PlaylistBuilder(
		    			    currentPlaylist.id,
		    			    currentPlaylist.name);
					if (this.expander != null)
					{
		    			// Each id must name a string-array resource. The default 0 used in
		    			// onHandleIntent names none, and getStringArray then throws
		    			// Resources.NotFoundException.
		    			String[] files = m_resources.getStringArray(files_res_id);
		    			String[] titles = m_resources.getStringArray(titles_res_id);
		    			String[] descriptions = m_resources.getStringArray(descriptions_res_id);
		    			String[] track_types = m_resources.getStringArray(track_types_res_id);
		    			// pass unchanged fields directly to builder
		    			this.expander.buildMode = currentPlaylist.buildMode;
		    			this.expander.shuffleMode = currentPlaylist.shuffleMode;
		    			this.expander.repeatMode = currentPlaylist.repeatMode;
		    			this.expander.activityClassName = currentPlaylist.activityClassName;
		    			m_expandedPlaylist = this.expander.addTracks(files,
		    					titles,
		    					descriptions,
		    					track_types).build();
					}
				}
			}
		}
		// Cancellation takes precedence, even when the builder returned a playlist.
		if (this.expander != null && this.expander.isCancelled())
		{
			// expander was cancelled
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlayListId);
		}
		else if (m_expandedPlaylist != null)
		{
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is passed the expanded playlist, which also replaces currentPlaylist a
			// few lines below.
			AudioService.onPlaylistExpanded(m_expandedPlaylist);
			if (m_expandedPlaylist != null)
			{
		        // broadcast we expanded a playlist
		        Intent m_intent = new Intent();
		        m_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        m_intent.addCategory(Intent.CATEGORY_DEFAULT);
        		// set current playlist before broadcasting
        		currentPlaylist = m_expandedPlaylist;
		        m_intent.putExtra(EXTRA_PLAYLIST_ID, m_expandedPlaylist.id);
		        broadcastManager.sendBroadcast(m_intent);
			}
			// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, overwriting
			// EXPANDED.
			if (saveExpanded)
			{
				savePlaylist(
						m_expandedPlaylist,
						filename);
			}
		}
		else
		{
		    // nothing changed, but letting others know
			// don't replace current playlist
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, currentPlayListId);
		}
	}

	/**
	 * Checks whether playlist is currently in the process of being expanded.
	 *
	 * @param context Context object
	 * @return true if playlist is currently expanding, false if not
	 */
	static boolean isExpanding(
			ContextWrapper context)
	{
		// This reads the persisted status, which can remain from an earlier run after the service
		// has stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether playlist is currently being loaded or is expanding.
	 *
	 * @param context Context object
	 * @return true if playlist is currently loading or expanding, false if not
	 */
	static boolean isLoading(
			ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// Expanding also counts as loading.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether playlist is currently being saved or is expanding.
	 *
	 * @param context Context object
	 * @return true if playlist is currently saving or expanding, false if not
	 */
	static boolean isSavingOrExpanding(
			ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns status of playlist
	 *
	 * @param context Context object
	 * @return PlaylistStatus of th current playlist
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences m_prefs = context.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 
				Context.MODE_PRIVATE);
		if (m_prefs != null)
		{
			if (m_prefs.contains(PREF_STATUS))
			{
				// setStatus stores name(), which valueOf maps back to the constant. Any other
				// string makes valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(
						m_prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/** 
	 * Sets the current playlist.
	 * @param playlist - current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/** Called at startup to initialize LocalBroadcastManager.  */
	@Override
    public void onCreate() {
	    super.onCreate();
	    // obtain the instance of the local broadcast manager
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	/** Called at shutdown to force loader or expander to stop. */
    @Override
    public void onDestroy() {
    	// A save in progress is not interrupted at shutdown. Only loading and expanding are
    	// stopped.
    	if (this.status != PlaylistStatus.SAVING)
    	{
    		if (this.loader != null &&
		        	this.loader != null)
		    {
		        if (this.loader.isPending() ||
		        		this.loader.isRunning())
		        {
		        	// stops the loader
		        	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		        }
		    }
    	}
	    if (this.expander != null)
	    {
	        if (this.expander.isPending() || 
	                this.expander.isRunning())
	        {
	            this.expander.cancel();
	        }
	    }
        super.onDestroy();
    }
    
	/**
	 * Perform one of the following tasks:<br>
	 *   Load the audio playlist<br>
	 *   Expand the current playlist by supplying metadata for items<br>
	 *   Save the expanded version of the current playlist<br> 
	 */
	@Override
	protected void onHandleIntent(
			Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is persisted before the filename is checked, so it is visible while the
				// load runs.
				setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// With the extra missing, the int constant is widened to a one-day long limit.
        		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
				if (filename == null ||
						"".equals(filename))
				{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
				}
				else
				{
					Playlist m_playlist = loadPlaylist(filename, maxAgeMillis);
			    	// checks whether the load or an expansion was cancelled
			    	if (this.cancelled ||
			    			(this.loader != null &&
			    			this.loader.isCancelled()) ||
			    	    	(this.expander != null &&
			    	    	this.expander.isCancelled()))
			    	{
			    		// ensures consistent state
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
			    	}
			    	else
			    	{
			    		// every other failure should be broadcast
			    		if (m_playlist != null)
			    		{
			    			
					        // broadcast we loaded a playlist
					        Intent m_intent = new Intent();
					        m_intent.setAction(BROADCAST_PLAYLIST_LOADED);
					        m_intent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// set current playlist before broadcasting
			        		currentPlaylist = m_playlist;
					        m_intent.putExtra(EXTRA_FILENAME, filename);
					        if (m_playlist != null)
					        {
						        m_intent.putExtra(EXTRA_PLAYLIST_ID, m_playlist.id);
					        }
					        broadcastManager.sendBroadcast(m_intent);
			    		}
			    		else
			    		{
						    // nothing changed, but letting others know that
							// playlist was not refreshed
				        	Intent m_intent = new Intent();
					        m_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        m_intent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status tells receivers why nothing loaded: STALE, NOT_FOUND
					        // or ERROR_LOADING.
					        m_intent.putExtra(EXTRA_STATUS, this.status.name());
					        m_intent.putExtra(EXTRA_FILENAME, filename);
					        broadcastManager.sendBroadcast(m_intent);
			    		}
			    	}
				}
			}
			// expand the current playlist
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
	    		int files_res_id = 0;
	    		int titles_res_id = 0;
	    		int descriptions_res_id = 0;
	    		int track_types_res_id = 0;
	    		// A missing extra leaves the id at 0.
	    		files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, files_res_id);
	    		titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, titles_res_id);
	    		descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptions_res_id);
	    		track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, track_types_res_id);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// !"".equals(null) is true, so a null filename can still request a save.
	        	// savePlaylist then reports ERROR_SAVING.
	        	boolean saveExpanded = !"".equals(filename) && 
	        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    		expandCurrentPlaylist(
	    				files_res_id,
	    				titles_res_id,
	    				descriptions_res_id,
	    				track_types_res_id,
	    				saveExpanded,
	    				filename);
			}
			// save the current expanded playlist
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current is saved, whether or not it has been expanded.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
	        }
			// cancellation is handled in onStartCommand()
			else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}
	
	/** Captures cancellation request. */
	@Override
	public int onStartCommand(
			Intent intent, 
			int flags, 
			int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread when the intent is delivered. onHandleIntent
			// handles intents one at a time on the worker, so a CANCEL waiting there would only
			// run after the work it should stop. That is why the shared fields are volatile.
			if (ACTION_CANCEL.equals(action)) 
			{
				this.cancelled = true;
			    // stop the loader and the expander
		        if (this.loader != null)
		        {
		        	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		        }
		        if (this.expander != null)
		        {
		            this.expander.cancel();
		        }
		        // Stopping leads to onDestroy, which checks the loader and expander again, except
		        // while saving.
		        stopSelf();
			}
		}
		// The CANCEL intent is still passed on and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
