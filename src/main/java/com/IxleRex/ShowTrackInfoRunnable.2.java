/*
 * Runnable bound to an Audio492405 and an AudioItem that removes dialog 3 and shows dialog 2. The
 * owner's track-info fields are set to the item's title and description, with artist, album, year
 * and Shoutcast cleared.
 */
package com.IxleRex;

final class ShowTrackInfoRunnable
    implements Runnable
{
    ShowTrackInfoRunnable(Audio492405 audio492405, AudioItem audioItem)
    {
        owner = audio492405;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio492405.access$5300(owner);
        Audio492405.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio492405.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio492405 owner;
    final AudioItem item;
}
