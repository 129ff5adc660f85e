package com.IxleRex;

/**
 * Shows Audio492402's track-info dialog with the item's own title and description when its asset
 * could not be opened.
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
		outer.removeDialog( 3 );
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
