/*
 * Fills the Audio492406 instance's track info fields from an AudioItem's title and description,
 * refreshes the views, marks track info as showing and shows dialog 2.
 */
package com.IxleRex;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio492406 outer;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio492406 audio492406, AudioItem item) {
        outer = audio492406;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // Fill in the details into the track info dialog box
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();

        // Only title and description come from the item; artist, album, year and Shoutcast text
        // are set blank here.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
