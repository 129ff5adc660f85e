/*
 * Fills the activity's track-info fields when a lookup finishes, then records web history, resets
 * play time and shows dialog 2; title and description always come from the item.
 */
package com.IxleRex;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
    final Audio492404 activity;
    final AudioItem url;

    TrackInfoReadyCallback(Audio492404 activity, AudioItem url)
    {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.dismissPlayControlErrorDialog();
        activity.trackInfoTitle = url.title;
        // A null result blanks artist, album and year rather than keeping values from a previous
        // track.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = url.description;

        activity.addToWebHistoryIfRequired();

        activity.showingTrackInfo = true;

        activity.resetPlayTime();
        activity.showDialog(2);
    }
}
