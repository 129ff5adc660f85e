package com.IxleRex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index FILENAME from filesDir, registers it with
 * AudioCacheService.registerCache and then broadcasts LOADED (FILE_NOT_FOUND or ERROR otherwise).
 * MERGE_AND_DELETE is passed back as received.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.IxleRex.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.IxleRex.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.IxleRex.extra.FILENAME", filename);
		broadcast.putExtra("com.IxleRex.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.IxleRex.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
