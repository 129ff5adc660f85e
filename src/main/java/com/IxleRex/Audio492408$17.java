/*
 * Receives a track-info lookup result for one AudioItem, removes dialog 3 and clears the
 * activity's track fields. It then fills them from the result, or with blanks when the result is
 * null, and shows dialog 2. Title and description always come from the item.
 */
package com.IxleRex;

final class Audio492408$17
	implements TrackInfoCallback
{
	final Audio492408 outer;
	final AudioItem item;

	Audio492408$17(Audio492408 outerVar, AudioItem itemArg)
	{
		outer = outerVar;
		item = itemArg;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();

		// The title comes from the item, not from the lookup, so it is set even when trackInfo is
		// null.
		outer.trackInfoTitle_ = item.title;

		if (trackInfo != null)
		{
			outer.trackInfoArtist_ = trackInfo.artist;
			outer.trackInfoAlbum_ = trackInfo.album;
			outer.trackInfoYear_ = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist_ = "";
			outer.trackInfoAlbum_ = "";
			outer.trackInfoYear_ = "";
		}

		outer.trackInfoShoutcast_ = "";
		outer.trackInfoDescription_ = item.description;
		outer.makeTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showTrackInfoInAudioList();
		outer.showDialog(2);
	}
}
