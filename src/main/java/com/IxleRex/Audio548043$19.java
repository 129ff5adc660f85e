/*
 * Removes dialog 3 from the Audio548043 instance it holds and shows a long toast saying track info
 * could not be fetched.
 */
package com.IxleRex;

import android.widget.Toast;

final class Audio548043$19
        implements Runnable
{
    final Audio548043 audio;

    Audio548043$19(Audio548043 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
