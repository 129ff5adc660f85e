/*
 * Removes dialog 3 and shows dialog 2 for one item, with only the item's title and description
 * filled in and every other track info field blank.
 */
package com.IxleRex;

final class Audio548043$18
        implements Runnable
{
    final Audio548043 audio;
    final AudioItem item;

    Audio548043$18(Audio548043 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.refreshTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
