/*
 * Handles each request on the IntentService worker thread. It looks up the AudioCacheMap
 * registered under the FILENAME extra and writes it. It broadcasts SAVED, or ERROR when nothing is
 * registered or the write fails, and FILENAME always goes back with the result. onCreate moves the
 * service to the foreground through showForegroundNotification, which AudioCacheUpdater reuses.
 */
package com.IxleRex;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index registered under FILENAME (AudioCacheService.getCache) to that file in
 * filesDir, through a temporary file renamed over it. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going foreground in onCreate, before any intent is handled, meets the deadline that
		// startForegroundService sets.
		showForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.IxleRex.extra.FILENAME");
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (IOException ignored) {
			}
		}
		Intent broadcast = new Intent("com.IxleRex.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.IxleRex.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Foreground notification on AudioCacheService's channel "audio_cache". */
	static void showForegroundNotification(Service service) {
		// The channel is created first because on Android 8 and later a notification posted to a
		// missing channel is not shown.
		AudioCacheService.createNotificationChannel(service);
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	/** Writes map to filename in filesDir atomically. */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// The temporary file lives in filesDir, the same folder as the target, so renameTo moves
		// it within one file system.
		File temp = File.createTempFile(filename, ".tmp", context.getFilesDir());
		try {
			FileOutputStream out = new FileOutputStream(temp);
			try {
				map.writeTo(out);
				// sync forces the bytes to storage before the rename, so the renamed file is
				// complete.
				out.getFD().sync();
			} finally {
				out.close();
			}
			if (!temp.renameTo(context.getFileStreamPath(filename)))
				throw new IOException("unable to write " + filename);
		} finally {
			// After a successful rename the temporary path no longer exists and delete does
			// nothing. After a failure it removes the partial file.
			temp.delete();
		}
	}
}
