/*
 * Forwards StreamInfoTask2 results to the Audio492406 instance, pairing loaded Shoutcast info with
 * the stored item.
 */
package com.IxleRex;

final class TrackDownloadCallback implements StreamInfoTask2.Callback {
    final Audio492406 outer;

    final AudioItem item;

    TrackDownloadCallback(Audio492406 audio492406, AudioItem item) {
        this.outer = audio492406;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo si) {
        outer.showTrackInfo(item, si);
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only statuses -3 and -1 overwrite lastBadHtml; any other status leaves it as it was.
        if (status == -3
            || status == -1) {
            outer.lastBadHtml = html;
        }
    }
}
