/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.IxleRex;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
    implements Runnable
{
    UnableToGetTrackInfoRunnable(Audio492405 audio492405)
    {
        owner = audio492405;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio492405 owner;
}
