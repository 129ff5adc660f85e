/*
 * Fills the track info fields of an Audio548043 instance for one item once track info arrives,
 * then removes dialog 3 and shows dialog 2. The title and description always come from the item.
 * The artist, album and year come from the TrackInfo, or are blank when it is null.
 */
package com.IxleRex;

final class Audio548043$17
        implements TrackInfoCallback
{
    final Audio548043 audio;
    final AudioItem item;

    Audio548043$17(Audio548043 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoView();
        audio.showDialog(2);
    }
}
