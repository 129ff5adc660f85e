package com.IxleRex;

/**
 * The tags of a track (title, album, artist, year) as read by StreamInfoTask and AssetInfoTask.
 */
public class TrackInfo extends AudioItem
{
}
