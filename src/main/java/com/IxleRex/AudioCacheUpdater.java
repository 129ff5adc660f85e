package com.IxleRex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded (file PATH) in the cache index AUDIO_CACHE_FILENAME, taken
 * from the registry or else from disk, and saves that index. Answers SAVED or ERROR with the
 * request's extras. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.IxleRex.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.IxleRex.extra.KEY");
		String path = intent.getStringExtra("com.IxleRex.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.readFrom(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setDownloaded(key, true);
			map.setFileName(key, new File(path).getName());
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			result = "SAVED";
		} catch (IOException ignored) {
		}
		Intent broadcast = new Intent("com.IxleRex.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
