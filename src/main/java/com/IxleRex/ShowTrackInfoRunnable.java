/*
 * Shows the track-info dialog for an item without fetching more metadata: title and description
 * come from the item, and the other fields are blanked.
 */
package com.IxleRex;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio492404 activity;
    final AudioItem url;

    ShowTrackInfoRunnable(Audio492404 activity, AudioItem url)
    {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and the error dialog first, and sets showingTrackInfo before
        // showDialog(2).
        activity.removeDialog(3);
        activity.dismissPlayControlErrorDialog();
        activity.resetPlayTime();
        activity.trackInfoTitle = url.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = url.description;
        activity.addToWebHistoryIfRequired();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
