package com.IxleRex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file packed in the app's assets. Parameter 0 is its AssetFileDescriptor,
 * which the task closes.
 */
public class AssetInfoTask extends TrackInfoTask
{
	private String errorMessage;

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
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(),
									descriptor.getLength() );
			return readTags( retriever );
		}
		catch ( RuntimeException e )
		{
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
		deliverTags( (TrackInfo) result, null, errorMessage );
	}
}
