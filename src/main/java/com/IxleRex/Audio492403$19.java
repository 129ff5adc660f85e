/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.IxleRex;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio492403 owner;

	TrackInfoErrorToast(Audio492403 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
