/*
 * Closes dialog 3 and fills the activity's track-info fields from the stored item alone: title and
 * description come from the item and the other fields are blanked. It clears and hides the panel
 * before refreshing it, then sets showingTrackInfo and opens dialog 2.
 */
package com.IxleRex;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio492412 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio492412 audio492412, AudioItem audioItem) {
        this.activity = audio492412;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio492412.clearTrackInfo(this.activity);
        Audio492412.hideTrackInfoPanel(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio492412.refreshTrackInfoPanel(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
