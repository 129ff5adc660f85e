package com.IxleRex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * This service maintains the audio file cache. As audio files are downloaded to the cache they are tracked in a hashmap.
 * The service provides an API for queuing, deleting, monitoring downloads and querying the cache.
 * Audio files are selected by unique key which is a URL path.
 */
public class AudioCacheService extends Service implements AudioCacheStatus
{
    private String currentFile = "";   // filename associated with current cache data (changed by setCurrentFile)
	private long lastChangeTime, lastSaveTime;  // save status - used to determine if updated cache data must be saved

    private String savingFile; // name of file being saved
    private long savingStartTime; // time the save of savingFile was started
    private String loadingFile; // name of file being loaded
    private String pendingLoadFile = ""; // file load request received while saving

    private int foregroundCount;   // foreground notification count

    static int getDefaultCacheSize()
    {
        return 1024;
    }

    private void showForegroundNotification(Notification notification)
    {
        foregroundCount++;
        // The same notification id is used every time, so repeated calls update one notification.
        // Each call adds one to foregroundCount, and the receivers take one off per pending
        // download that ends.
        startForeground(R.id.audio_download_notification, notification);
    }

	/**
	 * Static, so registered maps outlive a single service instance and can be reused when
	 * switching back to a file. Keys are cache filenames. The map is created lazily on the first
	 * registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;   // <item filename, hashmap of items> - shared caches for speeding up switching between files
    /**
     * Reports the outcome of deletions performed by the map itself: the DELETED broadcast on
     * success, otherwise an ERROR broadcast that carries the key and a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Field initializers run in declaration order, so deleteListener is already set when this map
     * is built. cacheListener is declared further down and is attached in onCreate instead.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);   // current cache

    /**
     * A null cache removes the entry for filename, and a non-null one replaces it. A null or empty
     * filename is ignored, so nothing is ever stored under "".
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

        if (cacheMaps != null)
        {
            if (cache != null)   // register cache
                cacheMaps.put(filename, cache);
            else   // unregister cache
                cacheMaps.remove(filename);
        } // if (cacheMaps != null)
    } // registerCache

    /**
     * Returns null for an empty name, for an empty registry or when nothing is registered under
     * that name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    } // getCache

    // mark cache not found on disk
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;

        // Flags are stored as "notfound_" + filename. apply() writes asynchronously. Nothing in
        // this class clears a flag, so once it is set mergeCache skips that file from then on.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);

                editor.apply();
            } // if (editor != null)
        } // if (prefs != null)
    } // markNotFound

    private void startSaving(String filename, AudioCacheMap cache)
    {
        // A request for the file already being saved is dropped, not queued. savingFile is cleared
        // only when the saver reports SAVED, CANCELLED or ERROR for that name.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Only the filename travels in the intent, so the map is registered under that name first
        // to make it reachable through getCache before the saver starts.
        registerCache(filename, cache);
        intent.putExtra("com.IxleRex.extra.FILENAME", filename);
        savingFile = filename;
        savingStartTime = System.currentTimeMillis();
        // On Android O and later a service started this way must call startForeground soon after
        // it starts, or the system stops it.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    } // startSaving

    // switch to a new cache
    private void switchCache(String filename, boolean merge)
    {
        // With no registered map, a new empty one is installed (or, when merging, the current map
        // is kept) and registered, and its contents arrive later through LOADED. That LOADED calls
        // switchCache again with merge true. If the registry then holds a different map, the one
        // installed here is merged into it.
        AudioCacheMap cache = getCache(filename);
        if (cache == null)   // no existing cache
        {
            if (!merge || currentCache == null)
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheListener;
            registerCache(filename, currentCache);
            startLoading(filename);
        }
        else  // existing cache
        {
            // A registered map may still carry listeners from an earlier instance, or none after
            // onDestroy, so both are pointed at this service again.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheListener;
            // Merging a map into itself is skipped. With merge false the previous map is simply
            // dropped from currentCache and stays only in the registry.
            if (merge && currentCache != null && cache != currentCache)  // merge
                cache.merge(currentCache);
            currentCache = cache;
        } // if (cache == null)
        // currentFile changes only after currentCache does, so the pair always names the same file
        // once this returns.
        currentFile = filename;
    } // switchCache

    private static boolean isNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
            return false;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
            return prefs.getBoolean("notfound_" + filename, false);
        return false;
    } // isNotFound

    // save cache file
    private void saveIfChanged()
    {
        boolean dirty = hasUnsavedChanges();
        if (dirty)
        {
            long now = System.currentTimeMillis();
            // startSaving saves currentCache under currentFile. With an empty currentFile the
            // request is ignored and the cache stays dirty.
            startSaving(currentFile, currentCache);
        }
    } // saveIfChanged

    // save current cache map
    private void saveCurrentCache()
    {
        AudioCacheMap cache = currentCache;
        String filename = currentFile;

        // Re-registering makes sure the saver can find the map by name even if its registry entry
        // was removed, for example after a merge.
        registerCache(filename, cache);
        saveCache(filename);
    } // saveCurrentCache

    // broadcast file is already in cache.
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.IxleRex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxleRex.extra.FROM_URI", key);
        intent.putExtra("com.IxleRex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastAlreadyInCache

    private boolean hasUnsavedChanges()
    {
        // The cache counts as dirty only when a status change is stamped strictly after the last
        // confirmed save. Both times start at 0, so a fresh service is clean, and a change and a
        // save in the same millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    } // hasUnsavedChanges

    private final AudioCacheStatus.StatusListener cacheListener = new AudioCacheStatus.StatusListener()
    {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state)
        {
            // Every item status change marks the cache dirty. lastSaveTime moves forward only when
            // the saver confirms.
            lastChangeTime = System.currentTimeMillis();

            // broadcast UI status
            Intent intent = new Intent();
            intent.setAction("com.IxleRex.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.IxleRex.extra.STATUS", state.name());
            intent.putExtra("com.IxleRex.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            // notify listener
            if (statusListener != null)
                statusListener.onStatusChanged(filename, state);
        } // onStatusChanged
    }; // cacheListener

    LocalBroadcastManager localBroadcastManager;   // local broadcasts to and from the helper services

    private NotificationManager notificationManager;

    // Returns the notification builder
    private NotificationCompat.Builder notificationBuilder;  // notification builder

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // A single builder is kept and changed in place by queueDownload and by progress updates,
        // so each build() reflects the latest text and progress. The "audio_cache" channel id must
        // match the channel created in onCreate.
        if (notificationBuilder == null) {
            // only do this once

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keeps the text after the last '/'; a backslash is used only when there is no '/'. For
     * example "/a/b/song.mp3" gives "song.mp3" and "a/b\c.mp3" gives "b\c.mp3". null gives "".
     */
    private static String getFileNameFromPath(String filename) {
        if (filename == null) return "";
        int index = filename.lastIndexOf('/');
        if (index < 0) index = filename.lastIndexOf('\\');
        if (index >= 0) filename = filename.substring(index + 1);
        return filename;
    }

    private AudioCacheStatus.StatusListener statusListener;   // listener for external objects to receive notification of cache changes

    // Class to handle receiving broadcast intents
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.IxleRex.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.IxleRex.extra.FILENAME");
                // Results for any other file, such as an earlier save, are ignored. lastSaveTime
                // is stamped only for the file this service is waiting on.
                if (filename != null && filename.equals(savingFile))   // filename matches
                {
                    lastSaveTime = savingStartTime;

                    // broadcast
                    Intent intent2 = new Intent();
                    intent2.setAction("com.IxleRex.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.IxleRex.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent2);

                    // Every outcome ends the save. Clearing savingFile lets the next save of this
                    // file through, and a load waiting on the save is started next.
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    } // if
                } // if (filename...)
            }
            else if ("com.IxleRex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.IxleRex.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))   // filename matches
                {
                    broadcastCancelled(filename);

                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    } // if
                } // if (filename...)
            }
            else if ("com.IxleRex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.IxleRex.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))   // filename matches
                {
                    broadcastError();

                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    } // if
                } // if (filename...)
            } // if (...)
        } // onReceive
    }

    // Class to handle receiving broadcast intents
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.IxleRex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.IxleRex.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                // Get the merge parameter
                boolean merge = intent.getBooleanExtra("com.IxleRex.extra.MERGE_AND_DELETE", false);

                // A merge result comes from mergeCache. Another file's map is loaded, the current
                // map is merged into it, and the combined map becomes current under currentFile.
                // The other file is then deleted.
                if (merge)  // merge current cache with file that was just loaded
                {
                    AudioCacheMap cache = (filename.length() > 0 && !filename.equals(currentFile)) ? getCache(filename) : null;
                    if (cache != null) {
                        // merge current cache with cache that was loaded
                        if (cache != null)  // successfully loaded
                        {
                            cache.deleteListener = deleteListener;
                            cache.statusListener = cacheListener;
                            if (cache != currentCache && currentCache != null)  // merge current cache with new cache
                                cache.merge(currentCache);
                            currentCache = cache;
                            // The combined map is stored under the current file's name, not the
                            // loaded one, so later saves write it to currentFile.
                            registerCache(currentFile, currentCache);

                            // delete
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // delete file
                                FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                    }
                                };
                                // The delete callback does nothing, so whether the file was
                                // removed has no effect on the steps below.
                                new FileDeleter(callback).execute(path);
                            }
                            // This is set whatever the delete outcome, so mergeCache will not ask
                            // for this file again.
                            markNotFound(AudioCacheService.this, filename);  // mark file not found so we don't keep trying to load it
                            // Drops the loaded file's registry entry, so getCache for that name
                            // returns null from here on.
                            if (filename.length() > 0 && cacheMaps != null)  // free the shared cache for this file
                                cacheMaps.remove(filename);
                            // Marks the merged result dirty, so the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        } // if (cache != null)  - successfully loaded
                    } // if (cache != null)
                } // if (merge)
                else if (filename.equals(currentFile))   // loaded current cache
                {
                    // A non-merge load counts only for the file that is current now. A load for a
                    // file switched away from since is not applied here.
                    switchCache(filename, true);
                    if (filename.equals(pendingLoadFile))
                        pendingLoadFile = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                } // if
            }
            else if ("com.IxleRex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.IxleRex.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile))   // filename matches
                {
                    broadcastCancelled(filename);

                    loadingFile = "";
                } // if (filename...)
            }
            else if ("com.IxleRex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.IxleRex.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.IxleRex.extra.MERGE_AND_DELETE", false);

                // When merging, a missing file is only recorded and no error is broadcast. The
                // flag stops further merge attempts for it.
                if (merge)   // merge - log cache not found
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFile))   // filename matches
                {
                    broadcastError();

                    loadingFile = "";
                } // if (filename...)
            }
            else if ("com.IxleRex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.IxleRex.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.IxleRex.extra.MERGE_AND_DELETE", false);

                // Loader errors during a merge are not reported, and only a matching foreground
                // load clears loadingFile.
                if (!merge)   // load error
                {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } // if (...)
        } // onReceive
    }

    // Class to handle receiving broadcast intents
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // cache data on disk has been updated and can now be published
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.IxleRex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.IxleRex.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.IxleRex.extra.PATH");

                // send autoplay intent if there is one
                boolean autoPlay = intent.getBooleanExtra("com.IxleRex.extra.AUTOPLAY", false);
                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.IxleRex.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                } // if (autoPlay)

                // Only keys that were queued hold a share of the foreground count. Other
                // completions are broadcast but do not touch the count.
                if (isPendingDownload(key))   // item was previously in queue so was tied to notification
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    } // if (pendingDownloads != null)

                    broadcastDownloaded(key, path);

                    // The count is clamped at zero, so extra completions cannot push it negative
                    // and delay the next stop.
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // Saving starts while the service is still in the foreground, once the
                        // last pending download has ended. stopForeground(true) also removes the
                        // notification.
                        saveIfChanged();
                        stopForeground(true);  // stop using foreground priority
                    } // if (foregroundCount...)
                } // if (isPendingDownload...)
                else  // not in the download queue
                {
                    broadcastDownloaded(key, path);
                } // if (isPendingDownload...)
            } // if (...)
			else if ("com.IxleRex.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
                // the save/update process was cancelled.  Remove from queue if necessary
                String key = intent.getStringExtra("com.IxleRex.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPendingDownload(key))   // item was previously in queue so was tied to notification
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    } // if (pendingDownloads != null)

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);  // stop using foreground priority
                    } // if (foregroundCount...)
                } // if (isPendingDownload(key))
			}
			else if ("com.IxleRex.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
                // an error occurred during the save/update process.  Remove from queue if necessary
                String key = intent.getStringExtra("com.IxleRex.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPendingDownload(key))   // item was previously in queue so was tied to notification
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    } // if (pendingDownloads != null)

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);  // stop using foreground priority
                    } // if (foregroundCount...)
                } // if (isPendingDownload(key))
			} // if (...)
        } // onReceive
    } // class AudioCacheUpdaterReceiver


	//	Class to handle receiving broadcast intents
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	
	        String action = intent.getAction();
            // The cache file that was current when the download was queued. queueDownload puts
            // currentFile here.
            String filename = intent.getStringExtra("com.IxleRex.extra.AUDIO_CACHE_FILENAME");
            // True when the download still belongs to the map in memory. Otherwise the in-memory
            // map is touched only if it also holds the key.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

	        if ("com.IxleRex.FileDownloader.broadcast.DOWNLOADING".equals(action))
	        {
	            // Get the extras
	            String key = intent.getStringExtra("com.IxleRex.extra.FROM_URI");
	            if (key == null || key.length() <= 0)
	                return;

	            if (isCurrentFile || currentCache.hasItem(key))
                {
                    String path = intent.getStringExtra("com.IxleRex.extra.TO_PATH");

                    currentCache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // The set ignores a key that queueDownload already added.
                    addPendingDownload(key);

                    // broadcast
                    Intent intent2 = new Intent();
                    intent2.setAction("com.IxleRex.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.IxleRex.extra.FROM_URI", key);
                    intent2.putExtra("com.IxleRex.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent2);
                } // if
			} // if
			if ("com.IxleRex.FileDownloader.broadcast.DOWNLOADED".equals(action))
	        {
	            // Get the extras
	            String key = intent.getStringExtra("com.IxleRex.extra.FROM_URI");
	            if (key == null || key.length() <= 0)
	                return;

	            // Update the in-memory cache if using current cache or file is in current cache
				if (isCurrentFile || currentCache.hasItem(key))
                {
                    String path = intent.getStringExtra("com.IxleRex.extra.TO_PATH");

                    currentCache.setDownloaded(key, true);
                    currentCache.setState(key, CacheItem.CacheState.DOWNLOADED);

                    // send autoplay intent if there is one
                    boolean autoPlay = intent.getBooleanExtra("com.IxleRex.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.IxleRex.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    } // if (autoPlay)

                    // Read before the key is removed below, because afterwards isPendingDownload
                    // would return false for it.
                    boolean wasDownloading = isCurrentFile || isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    } // if (pendingDownloads != null)

                    broadcastDownloaded(key, path);
					if (wasDownloading)   // was for the current cache file or in the download queue
					{
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);  // stop using foreground priority
                        } // if (foregroundCount...)
                    } // if (wasDownloading)
                } // if (isCurrentFile || currentCache.hasItem(key))

                // use updater to update the cache file
                if (!isCurrentFile)   // not the current file, so we need a separate task to update the cache
                {
                    // Downloads requested under another cache file go to AudioCacheUpdater so that
                    // file's stored cache gets marked. Its results come back through
                    // AudioCacheUpdaterReceiver.
                    String path = intent.getStringExtra("com.IxleRex.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        Intent intent2 = new Intent("com.IxleRex.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            intent2.putExtras(intent.getExtras()); // copy all extras, including autoplay settings
                        // These are set after all the extras are copied, so they override any
                        // copied values. The updater's results are read back under KEY and PATH.
                        intent2.putExtra("com.IxleRex.extra.AUDIO_CACHE_FILENAME", filename);   // filename that was current during original request
                        intent2.putExtra("com.IxleRex.extra.KEY", key);
                        intent2.putExtra("com.IxleRex.extra.PATH", path);

                        // Started as a foreground service, like the saver.
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                    } // if
                } // if
	        }
	        else if ("com.IxleRex.FileDownloader.broadcast.PROGRESS".equals(action))
	        {
	            // Get the extras
	            String key = intent.getStringExtra("com.IxleRex.extra.FROM_URI");

	            if (key == null || key.length() <= 0)
	                return;

	            if (isCurrentFile || currentCache.hasItem(key))
                {
                    // Missing extras read as 0. Both counts are narrowed to int, so they stay
                    // exact only up to 2,147,483,647 bytes. For example 3,000,000,000 becomes
                    // -1,294,967,296.
                    long progressBytes = intent.getLongExtra("com.IxleRex.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.IxleRex.extra.TOTAL_BYTES", 0);

					// update progress bar
                    String path = intent.getStringExtra("com.IxleRex.extra.TO_PATH");
                    String name = getFileNameFromPath(path);

                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false) // show progress
                            .build();
                    // Uses the same id as startForeground, so progress appears in the foreground
                    // notification itself.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                } // if (isCurrentFile || currentCache.hasItem(key))
	        }
	        else if ("com.IxleRex.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
	            // Get the extras
	            String key = intent.getStringExtra("com.IxleRex.extra.FROM_URI");
	            if (key == null || key.length() <= 0)
	                return;

	            if (isCurrentFile || currentCache.hasItem(key))
                {
                    currentCache.setState(key, CacheItem.CacheState.CANCELLED);

					// Only downloads for the current file or in the queue release a share of the
					// foreground count.
					if (isCurrentFile || isPendingDownload(key))   // was for the current cache file or in the download queue
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        } // if (pendingDownloads != null)

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);  // stop using foreground priority
                        } // if (foregroundCount...)
                    } // if (isCurrentFile || isPendingDownload(key))
                } // if (isCurrentFile || currentCache.hasItem(key))
	        }
	        else if ("com.IxleRex.FileDownloader.broadcast.ERROR".equals(action))
	        {
	            // Get the extras
	            String key = intent.getStringExtra("com.IxleRex.extra.FROM_URI");

	            if (key == null || key.length() <= 0)
	                return;

	            if (isCurrentFile || currentCache.hasItem(key))
                {
                    currentCache.setState(key, CacheItem.CacheState.ERROR);

					// A message from the downloader is forwarded in the FILE extra. Without one,
					// broadcastError sends an empty FILE.
					String error = intent.getStringExtra("com.IxleRex.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
                        Intent intent2 = new Intent();
                        intent2.setAction("com.IxleRex.AudioCache.broadcast.ERROR");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.IxleRex.extra.FILE", error);
                        localBroadcastManager.sendBroadcast(intent2);
                    } // if (error...)
					else
						broadcastError();

                    if (isCurrentFile || isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        } // if (pendingDownloads != null)

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);  // stop using foreground priority
                        } // if (foregroundCount...)
                    } // if (isCurrentFile || isPendingDownload(key))
                } // if (isCurrentFile || currentCache.hasItem(key))
	        } // if
		} // onReceive
	} // class FileDownloaderReceiver

    private FileDownloaderReceiver downloaderReceiver;  // endpoint for handling FileDownloader callbacks
    private AudioCacheSaverReceiver saverReceiver;  // endpoint for handling saver callbacks
    private AudioCacheLoaderReceiver loaderReceiver;  // endpoint for handling loader callbacks
    private AudioCacheUpdaterReceiver updaterReceiver;  // endpoint for handling updater callbacks

    private Set<String> pendingDownloads;   // items that are queued for download

    // Add an item to the pending download list
    private void addPendingDownload(String key)
    {
        // The set is created on first use. Removers set it back to null once it is empty, and
        // isPendingDownload treats null as empty.
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(key);
    } // void addPendingDownload(String key)

	// Handle commands sent to the service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.IxleRex.AudioCache.action.START"))
		{

		}
		else if (action.equals("com.IxleRex.AudioCache.action.SAVE_CACHE"))  // update current cache
		{
			String filename = intent.getStringExtra("com.IxleRex.extra.FILENAME");

			// save the name of the file that should be published
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;

			// Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if
			// something changed since the last confirmed save.
			boolean save = !intent.getBooleanExtra("com.IxleRex.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges();

			// save if dirty
			if (save)
				saveCache(filename);
		}
		else if (action.equals("com.IxleRex.AudioCache.action.LOAD_CACHE"))  // load a file
		{
			String filename = intent.getStringExtra("com.IxleRex.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;

			startLoading(filename);
		}
		else if (action.equals("com.IxleRex.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.IxleRex.AudioCache.action.DOWNLOAD"))  // add a download request to the queue
		{
			String key = intent.getStringExtra("com.IxleRex.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.IxleRex.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.IxleRex.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.IxleRex.extra.AUTOPLAY_INTENT");
			queueDownload(key, overwrite, autoPlay, autoPlayIntent);
		}
		else if (action.equals("com.IxleRex.AudioCache.action.DELETE"))  // delete a file
		{
			String key = intent.getStringExtra("com.IxleRex.extra.FROM_URI");
			deleteCachedFile(key);
		} // if

		// START_NOT_STICKY: after the process is killed, the service is not recreated with a null
		// intent.
		return START_NOT_STICKY;
	} // onStartCommand

	// Handle memory warning
	@Override
	public void onLowMemory()
	{
	    super.onLowMemory();
	} // onLowMemory

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	} // onBind

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;  // call onRebind next time one or more clients connect
	} // onUnbind

    /** Registers the "audio_cache" channel, also used by AudioCacheSaver and AudioCacheUpdater. */
    static void createNotificationChannel(Context context)
    {
        // Notification channels exist only from Android O. IMPORTANCE_LOW, no lights, no vibration
        // and no badge keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Register channel on notification manager for later use
            CharSequence name = context.getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        } // if (version)
    }

	// Implements Service.onCreate
	@Override
	public void onCreate()
	{
		super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Obtain a reference to the system-wide notification manager
        notificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        createNotificationChannel(this);

        // Keeps the listener from ever being attached to the shared EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        currentCache.statusListener = cacheListener;

		// listen for messages from FileDownloader
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.IxleRex.FileDownloader.broadcast.DOWNLOADED");
		    intentFilter.addAction("com.IxleRex.FileDownloader.broadcast.DOWNLOADING");
		    intentFilter.addAction("com.IxleRex.FileDownloader.broadcast.PROGRESS");
		    intentFilter.addAction("com.IxleRex.FileDownloader.broadcast.CANCELLED");
		    intentFilter.addAction("com.IxleRex.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
		    if (downloaderReceiver != null)
		    {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            } // if (receiver != null)
		} // if (receiver == null)

        // listen for messages from AudioCacheSaver
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.IxleRex.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.IxleRex.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.IxleRex.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Any save or load in progress before a restart is forgotten, so new requests for
                // those files are not blocked.
                savingFile = "";
            } // if (receiver != null)
        } // if (receiver == null)

        // listen for messages from AudioCacheLoader
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.IxleRex.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.IxleRex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.IxleRex.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.IxleRex.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            } // if (receiver != null)
        } // if (receiver == null)

        // listen for messages from updater
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.IxleRex.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.IxleRex.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.IxleRex.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        } // if (receiver == null)
	} // onCreate

	// Implements Service.onDestroy
	@Override
	public void onDestroy()
	{
    	// Receivers are unregistered first, so no callbacks run against the state being torn down
    	// below.
    	if (downloaderReceiver != null)
    	{
    	    localBroadcastManager.unregisterReceiver(downloaderReceiver);
    	    downloaderReceiver = null;
    	} // if (receiver != null)

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        } // if (receiver != null)

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        } // if (receiver != null)

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        } // if (receiver != null)

        saveIfChanged();

        // The maps can stay in the static registry after this service is gone, so listeners
        // pointing back into this instance are cleared.
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        } // if
        if (cacheMaps != null)
        {
            for (AudioCacheMap map : cacheMaps.values())
            {
                if (map.statusListener == cacheListener)
                    map.statusListener = null;
                if (map.deleteListener == deleteListener)
                    map.deleteListener = null;
            } // for
        } // if (cacheMaps != null)
        currentCache = null;

        super.onDestroy();
	} // onDestroy

	// Implements Service.onTaskRemoved
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	} //onTaskRemoved

    public final String getCachePath()
    {
        if (currentCache != null)
            return currentCache.getCachePath();
        return "";
    } // getCachePath

    // change the file associated with the current cache map
    public final void setCurrentFile(String name)
    {
        // name must not be null. An empty name is ignored.
        if (name.length() <= 0)
            return;

        if (currentCache != null)   // map exists
        {
            if (name.equals(currentFile))   // same file
                return;

            // When no file was set yet, items gathered so far are merged into the file's map
            // rather than lost.
            if (currentFile == null || currentFile.length() <= 0)   // there is no file
            {
                switchCache(name, true);
                return;
            }
            // The old file's map is saved under its own name, and the switch below does not merge,
            // so items stay with their file.
            saveCurrentCache();
        } // if
        // Also reached when there is no map at all, in which case nothing is saved first.
        switchCache(name, false);
    } // final void setCurrentFile

    // load a cache file and merge it into the current cache, then delete it
    public final void mergeCache(String filename)
    {
        // Skips empty names, files flagged as not found and the current file. The loader's reply
        // arrives as LOADED with MERGE_AND_DELETE set.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.IxleRex.extra.FILENAME", filename);
            intent.putExtra("com.IxleRex.extra.MERGE_AND_DELETE", true);
            startService(intent);
        } // if
    } // mergeCache

    // Queue a file download.  key is the URL.  set shouldPlay to true to cause playback after download.  set overwrite to true to redownload existing file.
    public final boolean queueDownload(String key, boolean overwrite, boolean shouldPlay, PendingIntent autoPlayIntent)
    {
        // A key already queued returns true without showing the notification again or changing the
        // count.
        if (isPendingDownload(key))   // already in queue
            return true;

        if (currentCache != null && key != null && key.length() > 0)
        {
            // check if item is already downloaded
            if (!overwrite && currentCache.isDownloaded(key))
            {
                // An item marked downloaded whose file is still on disk is reported ready and not
                // fetched again.
                String path = currentCache.getFilePath(key);
                File file = new File(path);
                if (file.exists())  // file exists
                {
                    currentCache.setState(key, CacheItem.CacheState.READY);  // signal file is ready to activity
                    broadcastAlreadyInCache(key, path);
                    return true;
                } // if
            } // if (! overwrite && ...)

            // Offline, no state is changed and false is returned.
            boolean online = CacheSettings.isOnline();
            if (online)   // online - queue the download
            {
                // The notification is shown and counted only when a download is actually queued.
                Notification notification = getNotificationBuilder()
                        .setContentText("") // remove previous text
                        .build();
                showForegroundNotification(notification);  // use foreground service to avoid interruption

                // set item status
                currentCache.setState(key, CacheItem.CacheState.QUEUED);

                // create folders if necessary
                File fileObj = new File(currentCache.getCachePath());
                fileObj.mkdirs();  // create directories if necessary so filename exists

                // get a file name for the item and set it on the item
                String name = currentCache.makeFileName(key);
                // The name is stored on the item before getFilePath is read for TO_PATH.
                currentCache.setFileName(key, name);

                // send request to Downloader
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.IxleRex.extra.FROM_URI", key);
                intent.putExtra("com.IxleRex.extra.TO_PATH", currentCache.getFilePath(key));
                intent.putExtra("com.IxleRex.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.IxleRex.extra.AUTOPLAY", shouldPlay);
                // Lets the receivers tell later whether the cache file changed while this download
                // ran.
                intent.putExtra("com.IxleRex.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.IxleRex.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.IxleRex.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The overwrite argument only decides whether the already-downloaded check above
                // is skipped. The downloader always receives OVERWRITE false.
                intent.putExtra("com.IxleRex.extra.OVERWRITE", false);
                ArrayList<String> invalidMimeTypes = new ArrayList<String>();
                invalidMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.IxleRex.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                startService(intent);

                // Added after the request is sent. Its removal by a receiver is what releases this
                // download's share of the foreground count.
                addPendingDownload(key);
                return true;
            } // if online
        }
        return false;
    } // queueDownload

    // start saving cache map
    private void saveCache(String filename)
    {
        startSaving(filename, currentCache);
    } // saveCache

    // start loading file
    final void startLoading(String filename)
    {
        // A second request for the file already loading is dropped. loadingFile is cleared when
        // the loader reports a result for it.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.IxleRex.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);

        // A load waiting for this file is satisfied by the one just started.
        if (filename.equals(pendingLoadFile))
            pendingLoadFile = "";
    } // final void startLoading

    // cancel a queued or running download
    public final void cancelDownload(String key)
    {
        if (currentCache == null || key == null || key.length() <= 0)
            return;

        CacheItem.CacheState status = currentCache.getState(key);
        // Only queued or running items get a cancel request. Other states are left as they are.
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
        {
            Intent intent = new Intent("com.IxleRex.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.IxleRex.extra.FROM_URI", key);
            intent.putExtra("com.IxleRex.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.IxleRex.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(intent);
        } // if
    } // cancelDownload

    // delete a file
    public final boolean deleteCachedFile(String key)
    {
        if (currentCache == null || key == null || key.length() <= 0)
            return false;

        // Returns false when offline or when the item is not marked downloaded. Otherwise it
        // returns true, even when the path is empty and nothing changes.
        boolean online = CacheSettings.isOnline();
        if (online && currentCache.isDownloaded(key))
        {
            String path = currentCache.getFilePath(key);
            if (path != null && path.length() > 0)   // file exists on disk
            {
                File file = new File(path);
                final boolean exists = file.exists();
                if (exists)  // file exists
                {
                    FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean success)
                        {
                            if (success)
                            {
                                currentCache.setDownloaded(key, false);
                                currentCache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } // if (success)
                            else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        } // onComplete
                    }; // callback
                    new FileDeleter(callback).execute(path);
                } // if
                else // file does not exist
                {
                    currentCache.setDownloaded(key, false);
                    currentCache.setState(key, CacheItem.CacheState.READY);
                } // if
            } // if (path != null...)
            // Deletion of an existing file finishes asynchronously. The item is reset and DELETED
            // is broadcast only from the callback.
            return true;
        } // if
        return false;
    } // deleteCachedFile

    // broadcast download callback
    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.IxleRex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxleRex.extra.FROM_URI", key);
        intent.putExtra("com.IxleRex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastDownloaded

    // broadcast file deleted
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.IxleRex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxleRex.extra.FROM_URI", key);
        intent.putExtra("com.IxleRex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastDeleted

    // broadcast error
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.IxleRex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxleRex.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    } // final void broadcastError

    // broadcast cache loaded
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.IxleRex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxleRex.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastLoaded

    // broadcast cache load or save cancelled
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.IxleRex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxleRex.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    } // final void broadcastCancelled

    // broadcast error with message
    final void broadcastErrorMessage(String key, String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.IxleRex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxleRex.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.IxleRex.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    } // void broadcastErrorMessage


	// Is a file currently downloading
	final boolean isPendingDownload(String key)
	{
		// null keys and an empty (null) set both count as not pending.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	} // isPendingDownload

	// Download a file
	public final boolean downloadFile(String key)
	{
		// queue the file for downloading
		return queueDownload(key, false, false, null);
	} // downloadFile


	public final boolean isDownloaded(String filename)
    {
        if (currentCache != null) {
            return currentCache.isDownloaded(filename);
        }
        return false;
	} // isDownloaded

    public final String getFilePath(String filename)
    {
        if (currentCache != null)
            return currentCache.getFilePath(filename);
        return "";
    } // getFilePath

    public final boolean hasItem(String key)
    {
        if (currentCache != null)
            return currentCache.hasItem(key);
        return false;
    } // hasItem

    public final CacheItem getCacheItem(String filename)
    {
        // These accessors fall back to "", false or CacheItem.empty() when there is no map, as
        // after onDestroy.
        if (currentCache != null)
            return currentCache.getItem(filename);
        return CacheItem.empty();
    } // getCacheItem

    public final String getItemFileName(String key)
    {
        if (currentCache != null)
            return currentCache.getFileName(key);
        return "";
    } // getItemFileName

    public final void setItemState(String key, CacheItem.CacheState state)
    {
        if (currentCache != null)
            currentCache.setState(key, state);
    } // setItemState

    public final void setItemProgress(String key, int percentCompleted)
    {
        if (currentCache != null)
            currentCache.setProgress(key, percentCompleted);
    } // setItemProgress

    public final void setItemStatusAt(String key, int status, CacheItem.CacheState state)
    {
        if (currentCache != null)
            currentCache.setStatusAt(key, status, state);
    } // setItemStatusAt

    public final void setItemFlag(String key, boolean inCache)
    {
        if (currentCache != null)
            currentCache.setDownloaded(key, inCache);
    } // setItemFlag

} // AudioCacheService
