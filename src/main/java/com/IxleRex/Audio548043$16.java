/*
 * Receives the result of a download started for one audio item. On success it hands the result and
 * the item to showTrackInfo; on failure it records the message only for codes -3 and -1.
 */
package com.IxleRex;

final class Audio548043$16
        implements Downloader.Callback
{
    final Audio548043 audio;
    final AudioItem item;

    Audio548043$16(Audio548043 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        audio.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }
}
