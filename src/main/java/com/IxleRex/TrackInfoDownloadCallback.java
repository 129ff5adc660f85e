/*
 * StreamInfoTask2 callback for one owner and item. Ready Shoutcast data goes to access$3300 with
 * the item. For error types -3 and -1 the returned text is kept in lastBadHtml, and other error
 * types are ignored.
 */
package com.IxleRex;

final class TrackInfoDownloadCallback implements StreamInfoTask2.Callback
{
    TrackInfoDownloadCallback(Audio492405 audio492405, AudioItem audioItem)
    {
        owner = audio492405;
        item = audioItem;
    }

    @Override
    public final void onInfoReady(ShoutcastInfo shoutcastData)
    {
        Audio492405.access$3300(owner, item, shoutcastData);
    }

    @Override
    public final void onError(String data, int type)
    {
        if(type == -3 || type == -1)
        {
            owner.lastBadHtml = data;
        }
    }

    final Audio492405 owner;
    final AudioItem item;
}
