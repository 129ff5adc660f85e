/*
 * Takes the result of a tag read for one item: it closes dialog 3, clears the pending task and
 * item, and copies the tags with the item's own title and description into Audio492402's
 * track-info fields.
 */
package com.IxleRex;

/**
 * Audio492402's listener for a file's tags: fills the track-info fields and shows the dialog.
 */
final class Audio492402$17 implements TrackInfoCallback
{
	final Audio492402 outer;
	final AudioItem item;

	Audio492402$17( Audio492402 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		outer.removeDialog( 3 );
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null info, as Audio492402$18 passes, still opens dialog 2, with empty artist, album
		// and year.
		if ( info != null )
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
