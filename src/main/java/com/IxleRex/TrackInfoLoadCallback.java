/*
 * Fills the Audio492406 instance's track info fields once track info has loaded, then shows dialog
 * 2; here the dialog is prepared only after the fields and views are set.
 */
package com.IxleRex;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio492406 outer;

    final AudioItem item;

    TrackInfoLoadCallback(Audio492406 audio492406, AudioItem item2) {
        outer = audio492406;
        item = item2;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.resetTrackInfo(); // always make sure empty
        outer.trackInfoTitle = item.title;
        // A null trackInfo is accepted: artist, album and year fall back to empty strings, so only
        // the title and description are filled.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;

        // Prepare the dialog box for later, and show it
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);

    }
}
