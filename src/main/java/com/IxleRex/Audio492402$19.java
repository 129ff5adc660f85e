package com.IxleRex;

import android.widget.Toast;

/**
 * Closes Audio492402's progress dialog when there is no track to get information for.
 */
final class Audio492402$19 implements Runnable
{
	final Audio492402 outer;

	Audio492402$19( Audio492402 outer )
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
