/*
 * Downloader callback tied to one AudioItem, which passes the finished result with that item to
 * Audio492407 and records failing URLs.
 */
package com.IxleRex;

final class Audio492407$16
implements Downloader.Callback
{
    final Audio492407 outer;
    final AudioItem item;
    
    Audio492407$16(Audio492407 audio492407, AudioItem audioitem)
    {
        outer = audio492407;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        Audio492407.access$3300(outer, item, downloadresult);
    }

    @Override
    public final void onStatusChanged(String s, int i)
    {
        // Only codes -3 and -1 overwrite lastBadUrl; other statuses keep its earlier value.
        if (i == -3 || i == -1)
        {
         	outer.lastBadUrl = s;
        }
    }
}
