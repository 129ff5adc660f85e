package com.IxleRex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the tasks that fetch a track's information off the UI thread: StreamInfoTask2 (a
 * stream's status page), StreamInfoTask and AssetInfoTask (a file's tags). Results and errors are
 * delivered in onPostExecute, on the UI thread; a cancelled task delivers nothing.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object>
{
	public interface MetadataListener
	{
		void onMetadata( String title, String album, String artist, String year );
	}

	public interface TrackInfoCallback
	{
		void onTrackInfoErrorOccurred( String url, String errorMessage );

		void onTrackInfoPostExecute( TrackInfoTask task, ShoutcastInfo info );
	}

	/** One of the listener types the subclasses' constructors take. */
	final Object listener;

	/** Why the task has no result. */
	String errorMessage;

	protected TrackInfoTask( Object listener )
	{
		this.listener = listener;
	}

	/**
	 * Reads title, album, artist and year (else the date's first four characters) of source, a URL
	 * (StreamInfoTask) or an AssetFileDescriptor (AssetInfoTask). A missing tag stays null; null when
	 * the source cannot be read, errorMessage then says why.
	 */
	TrackInfo readTags( Object source )
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if ( source instanceof AssetFileDescriptor )
			{
				AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
				retriever.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(),
										descriptor.getLength() );
			}
			else
			{
				retriever.setDataSource( (String) source, new HashMap<String, String>() );
			}
			TrackInfo info = new TrackInfo();
			info.title = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE );
			info.album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM );
			info.artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST );
			info.year = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR );
			if ( info.year == null )
			{
				String date = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DATE );
				info.year = ( date != null && date.length() > 4 ) ? date.substring( 0, 4 ) : date;
			}
			return info;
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

	/**
	 * Hands the tags read by StreamInfoTask or AssetInfoTask (null when they could not be read) to
	 * whichever kind of listener the task was made with.
	 */
	void deliverTags( TrackInfo info, String url )
	{
		if ( listener instanceof com.IxleRex.TrackInfoCallback )
		{
			( (com.IxleRex.TrackInfoCallback) listener ).onTrackInfo( info );
		}
		else if ( listener instanceof MetadataListener )
		{
			if ( info != null )
			{
				( (MetadataListener) listener ).onMetadata( info.title, info.album, info.artist, info.year );
			}
			else
			{
				( (MetadataListener) listener ).onMetadata( null, null, null, null );
			}
		}
		else if ( listener instanceof StreamInfoTask2.Callback )
		{
			// A file has no stream figures: success is the shared empty instance.
			( (StreamInfoTask2.Callback) listener ).onInfo( ( info != null ) ? ShoutcastInfo.empty() : null );
		}
		else if ( listener instanceof TrackInfoCallback )
		{
			if ( info != null )
			{
				( (TrackInfoCallback) listener ).onTrackInfoPostExecute( this, ShoutcastInfo.empty() );
			}
			else
			{
				( (TrackInfoCallback) listener ).onTrackInfoErrorOccurred( url, errorMessage );
			}
		}
	}
}
