/*
 * Runnable for one AudioItem that shows track info from the item's title and description alone,
 * blanking the artist, album, year and shoutcast fields before opening dialog 2.
 */
package com.IxleRex;

final class Audio492407$18
implements Runnable
{
    final Audio492407 outer;
    final AudioItem item;
    
    Audio492407$18(Audio492407 audio492407, AudioItem audioitem)
    {
        outer = audio492407;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the fields are filled, in the same order the track-info
        // callback uses.
        outer.removeDialog(3);
        Audio492407.access$5300(outer);
        Audio492407.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio492407.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
