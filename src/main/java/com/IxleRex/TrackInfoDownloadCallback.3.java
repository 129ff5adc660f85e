/*
 * Relays results of a StreamInfoTask2 run to an Audio492412 activity: shoutcast info is shown for
 * the stored item, and the raw response text is kept on the activity for certain result codes.
 */
package com.IxleRex;

final class TrackInfoDownloadCallback implements StreamInfoTask2.Callback {

    final Audio492412 activity;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio492412 audio492412, AudioItem audioItem) {
        this.activity = audio492412;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        Audio492412.showTrackInfo(this.activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onResponse(String result, int resultCode) {
        // keep the response text only for the result codes -3 and -1
        if (resultCode == -3 || resultCode == -1) {
            this.activity.lastHtml = result;
        }
    }
}
