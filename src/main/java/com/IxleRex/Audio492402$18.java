package com.IxleRex;

/**
 * Shows Audio492402's track-info dialog with the item's own title and description when its asset
 * could not be opened: Audio492402$17 with no tags.
 */
final class Audio492402$18 implements Runnable
{
	final Audio492402 outer;
	final AudioItem item;

	Audio492402$18( Audio492402 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		new Audio492402$17( outer, item ).onTrackInfo( null );
	}
}
