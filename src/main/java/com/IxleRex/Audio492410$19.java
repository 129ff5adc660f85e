/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.IxleRex;

import android.widget.Toast;

final class Audio492410$19 implements Runnable {
	final /* synthetic */ Audio492410 this$0;

	Audio492410$19(Audio492410 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
