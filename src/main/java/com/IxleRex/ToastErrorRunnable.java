/*
 * Closes dialog 3 on the Audio492406 instance and shows a long toast saying track info could not
 * be fetched.
 */
package com.IxleRex;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Audio492406 outer;

    ToastErrorRunnable(Audio492406 audio492406) {
        this.outer = audio492406;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
