/*
 * Forwards stream info for the item to the activity; on failure it records the URL only for
 * statuses -3 and -1 and ignores any other status.
 */
package com.IxleRex;

final class StreamInfoCallback implements StreamInfoTask2.Callback
{
    final Audio492404 activity;
    final AudioItem url;

    StreamInfoCallback(Audio492404 activity, AudioItem url)
    {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onInfo(ShoutcastInfo info)
    {
        activity.showStreamInfo(url, info);
    }

    @Override
    public final void onError(String url, int status)
    {
        switch (status)
        {
            case -3:
            case -1:
                {
                    activity.lastFailedUrl = url;
                }
                break;
        }
    }
}
