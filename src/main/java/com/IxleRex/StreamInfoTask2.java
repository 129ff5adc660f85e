package com.IxleRex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast v1 server's status page, scheme://host[:port]/7.html, for a stream. Parameter 0
 * is the stream's URL. The page's body is "current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title".
 * Error codes: -1 HTTP error (no status page), -2 I/O error or timeout, -3 a page that does not parse.
 */
public class StreamInfoTask2 extends TrackInfoTask
{
	public interface Callback
	{
		/** The server's figures, or null when they could not be read (after onError). */
		void onInfo( ShoutcastInfo info );

		default void onError( String url, int code )
		{
		}
	}

	private static final int TIMEOUT_MILLIS = 5000;

	// Servers send the status page to browsers; other clients get the stream itself.
	private static final String USER_AGENT =
		"Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

	private String url;
	private int errorCode;

	public StreamInfoTask2( Callback listener )
	{
		super( listener );
	}

	public StreamInfoTask2( TrackInfoCallback listener )
	{
		super( listener );
	}

	@Override
	protected Object doInBackground( Object... params )
	{
		url = (String) params[0];
		String body;
		try
		{
			URL streamUrl = new URL( url );
			URL statusUrl = new URL( streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html" );
			HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			try
			{
				connection.setConnectTimeout( TIMEOUT_MILLIS );
				connection.setReadTimeout( TIMEOUT_MILLIS );
				connection.setRequestProperty( "User-Agent", USER_AGENT );
				int status = connection.getResponseCode();
				if ( status != HttpURLConnection.HTTP_OK )
				{
					return fail( -1, "HTTP " + status + " for " + statusUrl );
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				AppUtils.copy( connection.getInputStream(), bytes );
				body = bytes.toString( "UTF-8" );
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch ( IOException e )
		{
			return fail( -2, e.toString() );
		}

		// Strip the tags, then split into at most 7 fields: the song title may hold commas.
		String[] fields = body.replaceAll( "<[^>]*>", "" ).trim().split( ",", 7 );
		if ( fields.length < 6 )
		{
			return fail( -3, "Unreadable status page: " + body );
		}
		try
		{
			return new ShoutcastInfo( Integer.parseInt( fields[0].trim() ), Integer.parseInt( fields[1].trim() ),
									Integer.parseInt( fields[2].trim() ), Integer.parseInt( fields[3].trim() ),
									Integer.parseInt( fields[4].trim() ), Integer.parseInt( fields[5].trim() ),
									( fields.length > 6 ) ? fields[6] : "" );
		}
		catch ( NumberFormatException e )
		{
			return fail( -3, "Unreadable status page: " + body );
		}
	}

	private Object fail( int code, String message )
	{
		errorCode = code;
		errorMessage = message;
		return null;
	}

	@Override
	protected void onPostExecute( Object result )
	{
		ShoutcastInfo info = (ShoutcastInfo) result;
		if ( listener instanceof Callback )
		{
			if ( info == null )
			{
				( (Callback) listener ).onError( url, errorCode );
			}
			( (Callback) listener ).onInfo( info );
		}
		else if ( listener instanceof TrackInfoCallback )
		{
			if ( info != null )
			{
				( (TrackInfoCallback) listener ).onTrackInfoPostExecute( this, info );
			}
			else
			{
				( (TrackInfoCallback) listener ).onTrackInfoErrorOccurred( url, errorMessage );
			}
		}
	}
}
