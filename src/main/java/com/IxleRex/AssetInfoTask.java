package com.IxleRex;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a file packed in the app's assets. Parameter 0 is its AssetFileDescriptor,
 * which the task closes.
 */
public class AssetInfoTask extends TrackInfoTask
{
	public AssetInfoTask( com.IxleRex.TrackInfoCallback listener )
	{
		super( listener );
	}

	public AssetInfoTask( MetadataListener listener )
	{
		super( listener );
	}

	public AssetInfoTask( StreamInfoTask2.Callback listener )
	{
		super( listener );
	}

	public AssetInfoTask( TrackInfoCallback listener )
	{
		super( listener );
	}

	@Override
	protected Object doInBackground( Object... params )
	{
		AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
		try
		{
			return readTags( descriptor );
		}
		finally
		{
			try
			{
				descriptor.close();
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
		// An asset has no URL to report.
		deliverTags( (TrackInfo) result, null );
	}
}
