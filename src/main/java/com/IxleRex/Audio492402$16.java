package com.IxleRex;

/**
 * Audio492402's listener for a stream's status page: shows the result, and remembers the stream
 * whose status page is missing or unreadable so it is not asked again.
 */
final class Audio492402$16 implements StreamInfoTask2.Callback
{
	final Audio492402 outer;
	final AudioItem item;

	Audio492402$16( Audio492402 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfo( ShoutcastInfo info )
	{
		outer.showTrackInfo( item, info );
	}

	@Override
	public final void onError( String url, int code )
	{
		if ( code == -3 || code == -1 )
		{
			outer.lastBadHtml = url;
		}
	}
}
