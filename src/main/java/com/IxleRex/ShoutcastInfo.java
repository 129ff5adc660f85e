package com.IxleRex;

/**
 * The figures of a SHOUTcast v1 server's status page (/7.html), read by StreamInfoTask2.
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo( 0, 0, 0, 0, 0, 0, "" );

	/** 1 when the server has a source online, 0 otherwise. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	private final String title;

	/** The arguments come in the order of the status page's fields. */
	ShoutcastInfo( int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String title )
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = ( title != null ) ? title : "";
	}

	/** The song title the server is sending, "" if none. */
	public String getTitle()
	{
		return title;
	}

	/** The one shared "no information" instance; callers compare with it by reference. */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}
}
