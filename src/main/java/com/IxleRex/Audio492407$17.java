/*
 * Track-info callback for one AudioItem that closes dialog 3, fills the outer object's trackInfo
 * fields from the result and the item, marks track info as showing, then opens dialog 2.
 */
package com.IxleRex;

final class Audio492407$17
implements TrackInfoCallback
{

    final Audio492407 outer;
    final AudioItem item;

    Audio492407$17(Audio492407 audio492407, AudioItem audioitem)
    {
        outer = audio492407;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio492407.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so none of an earlier
        // track's values are left in them.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio492407.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio492407.access$5500(outer);
        outer.showDialog(2);
    }
}
