package com.IxleRex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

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
		Context app = c.getApplicationContext();
		context = app != null ? app : c;
	}

	/**
	 * True unless the network is known to be down. Reading the network state needs
	 * ACCESS_NETWORK_STATE; without it (or before init) the device counts as online.
	 */
	public static boolean isOnline() {
		Context c = context;
		if (c == null || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_NETWORK_STATE)
				!= PackageManager.PERMISSION_GRANTED)
			return true;
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return true;
		NetworkInfo info = cm.getActiveNetworkInfo();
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
