/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.IxleRex;

import android.widget.Toast;

final class Audio492407$19
implements Runnable
{
    final Audio492407 outer;

    Audio492407$19(Audio492407 audio492407)
    {
        outer = audio492407;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
