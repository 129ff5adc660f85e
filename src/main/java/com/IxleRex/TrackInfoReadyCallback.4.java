/*
 * Closes dialog 3 and fills the activity's track-info fields from the stored item plus the
 * delivered TrackInfo, then refreshes the panel and opens dialog 2.
 */
package com.IxleRex;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio492412 activity;
    final AudioItem item;

    TrackInfoReadyCallback(Audio492412 audio492412, AudioItem audioItem) {
        this.activity = audio492412;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo audioTrackInfo) {
        this.activity.removeDialog(3);
        Audio492412.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if (audioTrackInfo != null) {
            this.activity.trackInfoArtist = audioTrackInfo.artist;
            this.activity.trackInfoAlbum = audioTrackInfo.album;
            this.activity.trackInfoYear = audioTrackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio492412.refreshTrackInfoPanel(this.activity);
        this.activity.showingTrackInfo = true;
        // Unlike the fallback runnable, the panel is hidden after the refresh rather than before
        // it.
        Audio492412.hideTrackInfoPanel(this.activity);
        this.activity.showDialog(2);
    }
}
