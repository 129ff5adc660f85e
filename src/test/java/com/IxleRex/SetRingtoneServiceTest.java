/*
 * Tests SetRingtoneService under Robolectric, using a fake media-store provider registered under
 * the MediaStore authority and a local broadcast receiver that collects the service's answers.
 * Each test builds a request intent that names an asset track, its folder and a ringtone type. It
 * calls the service's onHandleIntent directly, then drains the main looper so that the broadcasts
 * arrive before the assertions. The success test checks the inserted row's flags, title and MIME
 * type, and that the system default for each type resolves through the provider back to the
 * asset's bytes. The failure test expects an error broadcast, no row and no default.
 */
package com.IxleRex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/** The device's media store: keeps the inserted rows and serves their files. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so the provider instance Robolectric creates and the test see the same list. A
		 * row's id is its 1-based position in the list.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the list size after the add, so the first insert gets id 1. For example,
			// the third insert returns .../3, which getType and openFile map back to rows.get(2).
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Answers with the MIME type the service stored for that row. An id with no row throws
			// IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the file at the path the service stored in the DATA column. It is always
			// opened read-only, whatever mode is asked for.
			File file = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> answers = new ArrayList<Intent>();

	@Before
	public void setUp() {
		// The static list survives from test to test, and the ids are only correct if it starts
		// empty.
		MediaStoreProvider.rows.clear();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter("com.IxleRex.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.IxleRex.SetRingtoneService.ERROR");
		// With this category, answers that carry CATEGORY_DEFAULT still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
	}

	private void setSound(String file, int type) {
		AudioItem item = new AudioItem();
		item.uri = file;
		item.title = "Track one";
		item.type = AudioItem.Type.ASSET;
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_FOLDER", "Audio492402");
		intent.putExtra("com.IxleRex.SetRingtoneService.RINGTONE_TYPE", type);
		// Calls onHandleIntent directly on the created service, so the work finishes on the test
		// thread before this returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Local broadcasts are delivered through a main-looper handler, so they only reach answers
		// once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	@Test
	public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws IOException {
		// Reads the expected bytes from the same asset folder that the request passes as
		// AUDIO_FOLDER.
		byte[] track = readAll(app.getAssets().open("Audio492402/track1.mp3"));
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Each pass adds exactly one answer and one row, so index i picks out this pass's answer
		// and row.
		for (int i = 0; i < types.length; i++) {
			setSound("track1.mp3", types[i]);
			assertEquals("com.IxleRex.SetRingtoneService.RINGTONE_SET", answers.get(i).getAction());
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertArrayEquals(track, readAll(app.getContentResolver().openInputStream(uri)));
			ContentValues row = MediaStoreProvider.rows.get(i);
			// Exactly one flag is true. For example, with i = 1 (notification), IS_RINGTONE is
			// false, IS_NOTIFICATION is true and IS_ALARM is false.
			for (int f = 0; f < flags.length; f++)
				assertEquals(flags[f], f == i, row.getAsBoolean(flags[f]));
			assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
			assertEquals("Track one", row.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		}
	}

	@Test
	public void aMissingAssetIsAnError() {
		setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE);
		assertEquals("com.IxleRex.SetRingtoneService.ERROR", answers.get(0).getAction());
		assertTrue(MediaStoreProvider.rows.isEmpty());
		// The default stays unset, because the service never reached the point of choosing one.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
