package com.IxleRex;

/**
 * Receives the tags read by StreamInfoTask or AssetInfoTask, or null when they could not be read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo( TrackInfo info );
}
