package com.IxleRex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Settings of the audio cache. The screens call {@link #init} (through the base activity) before
 * they use the cache.
 */
public final class CacheSettings {
	private static volatile Context context;

	private CacheSettings() {
	}

	public static void init(Context c) {
		context = c.getApplicationContext();
	}

	/** True unless the network is known to be down; before init the device counts as online. */
	public static boolean isOnline() {
		Context c = context;
		if (c == null)
			return true;
		NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}

	/** The app's external music folder, else filesDir/audio_cache; null before init. */
	public static File getCacheDir() {
		Context c = context;
		if (c == null)
			return null;
		File dir = c.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		return dir != null ? dir : new File(c.getFilesDir(), "audio_cache");
	}
}
