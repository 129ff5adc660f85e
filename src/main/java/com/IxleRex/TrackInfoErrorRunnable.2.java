/*
 * Closes the track info dialog on Audio492409 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.IxleRex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private static final int AUDIO_INFO_DIALOG_ID = 3;

	final Audio492409 outer;

	TrackInfoErrorRunnable(Audio492409 audio492409) {
		this.outer = audio492409;
	}

	@Override
	public final void run() {
		outer.removeDialog(AUDIO_INFO_DIALOG_ID);	
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
