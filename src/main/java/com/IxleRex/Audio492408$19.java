/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.IxleRex;

import android.widget.Toast;

final class Audio492408$19
	implements Runnable
{
	final Audio492408 outer;

	Audio492408$19(Audio492408 outerVar)
	{
		outer = outerVar;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
