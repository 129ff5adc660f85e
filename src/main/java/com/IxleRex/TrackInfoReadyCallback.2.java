/*
 * Fills the owner's track-info fields from a TrackInfo result and the item's title and
 * description, clears the Shoutcast field, marks track info as showing and replaces dialog 3 with
 * dialog 2.
 */
package com.IxleRex;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
    TrackInfoReadyCallback(Audio492405 audio492405, AudioItem audioItem)
    {
        owner = audio492405;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio492405.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio492405.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio492405.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio492405 owner;
    final AudioItem item;
}
