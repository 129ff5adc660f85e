/*
 * onHandleIntent reads the track, asset folder and sound type from the intent extras, derives a
 * file name from the track's URI, and copies the bytes that open finds into the chosen public
 * folder. It then replaces the media store row for that path and makes the new row the default for
 * the type. An IOException from the copy, the HTTP request or a refused insert swaps the reply for
 * ERROR with the exception's message. The reply is broadcast as the last step.
 */
package com.IxleRex;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * public Ringtones / Notifications / Alarms folder, adds it to the media store and sets the new
 * entry as the default. Answers RINGTONE_SET or ERROR (local broadcasts).
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.IxleRex.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra the type is TYPE_RINGTONE. The type also picks the folder, the IS_*
		// flags and which default is set.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			// Any type other than notification or alarm goes to the Ringtones folder, unknown
			// values included.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			String name = item.uri.replaceFirst("[?#].*$", "");
			name = name.substring(name.lastIndexOf('/') + 1);
			File file = new File(dir, name);
			copy(open(item, folder), file);

			String path = file.getAbsolutePath();
			// This is the text after the last dot, "mp3" for "song.mp3". A name without a dot
			// gives the whole name. Locale.ROOT keeps the casing independent of the device
			// language.
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// an earlier entry for the same file is replaced
			ContentResolver resolver = getContentResolver();
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			// A null URI means the insert was refused. Throwing sends ERROR instead of setting a
			// default.
			Uri uri = resolver.insert(table, values);
			if (uri == null)
				throw new IOException("the media store did not take " + path);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException e) {
			// The failure reply replaces the success intent, so RINGTONE_SET is not sent.
			result = new Intent(PREFIX + "ERROR");
			result.putExtra("com.IxleRex.extra.ERROR_MESSAGE", e.getMessage());
		}
		// A receiver's filter must list the default category to match this intent.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** The track's bytes: the asset, else the downloaded cache file, else the URL. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Asset paths are relative to the folder when one is given: folder "sounds" with uri
		// "bell.mp3" opens "sounds/bell.mp3".
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		// A cached download is read from disk without any network request.
		String cachedPath = AudioService.getCachedPath(item.uri);
		if (cachedPath != null)
			return new FileInputStream(cachedPath);
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		int code = connection.getResponseCode();
		// Any status other than 200 disconnects and fails with a message such as "HTTP 404 for
		// <url>".
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	/**
	 * The input is closed whether or not the copy succeeds.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			AppUtils.copy(in, new FileOutputStream(file));
		} finally {
			in.close();
		}
	}
}
