/*
 * doInBackground keeps the URL and reads the tags with the inherited readTags off the UI thread.
 * onPostExecute hands the result, null on failure, and that URL to deliverTags.
 */
package com.IxleRex;

/**
 * Reads the tags of a remote audio file. Parameter 0 is the file's URL.
 */
public class StreamInfoTask extends TrackInfoTask
{
	private String url;

	public StreamInfoTask( com.IxleRex.TrackInfoCallback listener )
	{
		super( listener );
	}

	public StreamInfoTask( MetadataListener listener )
	{
		super( listener );
	}

	public StreamInfoTask( StreamInfoTask2.Callback listener )
	{
		super( listener );
	}

	public StreamInfoTask( TrackInfoCallback listener )
	{
		super( listener );
	}

	@Override
	protected Object doInBackground( Object... params )
	{
		url = (String) params[0];
		return readTags( url );
	}

	@Override
	protected void onPostExecute( Object result )
	{
		deliverTags( (TrackInfo) result, url );
	}
}
