/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description: artist,
 * album, year and Shoutcast fields are left blank. It follows the same dialog steps as the
 * track-info callback, but it calls showTrackInfoInAudioList before the fields are filled.
 */
package com.IxleRex;

final class Audio492408$18
	implements Runnable
{
	final Audio492408 outer;
	final AudioItem item;

	Audio492408$18(Audio492408 outerVar, AudioItem itemArg)
	{
		outer = outerVar;
		item = itemArg;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.showTrackInfoInAudioList();
		outer.trackInfoTitle_ = item.title;
		outer.trackInfoArtist_ = "";
		outer.trackInfoAlbum_ = "";
		outer.trackInfoYear_ = "";
		outer.trackInfoShoutcast_ = "";
		outer.trackInfoDescription_ = item.description;
		outer.makeTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
