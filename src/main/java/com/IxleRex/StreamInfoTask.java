package com.IxleRex;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. Parameter 0 is the file's URL.
 */
public class StreamInfoTask extends TrackInfoTask
{
	private String url;
	private String errorMessage;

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
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource( url, new HashMap<String, String>() );
			return readTags( retriever );
		}
		catch ( RuntimeException e )
		{
			// The retriever reports an unreadable or missing source with a runtime exception.
			errorMessage = e.toString();
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute( Object result )
	{
		deliverTags( (TrackInfo) result, url, errorMessage );
	}
}
