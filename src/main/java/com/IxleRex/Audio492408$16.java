/*
 * Callback for a stream-info lookup on one AudioItem. Info is handed to the activity's
 * showTrackInfo; only error reasons -3 and -1 keep the message in lastBadHtml.
 */
package com.IxleRex;

final class Audio492408$16
	implements StreamInfoTask2.Callback
{
	final Audio492408 outer;
	final AudioItem item;

	Audio492408$16(Audio492408 outerVar, AudioItem itemArg)
	{
		outer = outerVar;
		item = itemArg;
	}

	@Override
	public final void onInfo(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorMsg, int errorReason)
	{
		if ((errorReason == -3) ||
			(errorReason == -1))
		{
			outer.lastBadHtml = errorMsg;
		}
	}
}
