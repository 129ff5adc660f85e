/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string in a long toast.
 */
package com.IxleRex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio492412 activity;

    TrackInfoErrorRunnable(Audio492412 audio492412) {
        this.activity = audio492412;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
