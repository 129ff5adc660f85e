/*
 * Tests the info tasks by running each one for real and checking what its callbacks receive.
 * StreamInfoTask2 reads a status page from a loopback HttpServer that each test starts.
 * AssetInfoTask reads tags from a file descriptor whose metadata is seeded in
 * ShadowMediaMetadataRetriever, and StreamInfoTask meets a seeded exception. Every task goes
 * through run(), which waits for the background work and then idles the main looper, so the
 * callbacks fire on the test thread before the assertions. The listeners only collect what they
 * are given into lists.
 */
package com.IxleRex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds the most recent server only. stopServer stops that one, so the test that starts
	 * several stops the earlier one itself.
	 */
	private HttpServer server;

	/** Records what a StreamInfoTask2.Callback receives. */
	static class StreamListener implements StreamInfoTask2.Callback
	{
		/**
		 * Receives one entry per onInfo call, nulls included.
		 */
		final List<ShoutcastInfo> infos = new ArrayList<>();
		/**
		 * Collects the error codes in the order they arrive.
		 */
		final List<Integer> codes = new ArrayList<>();
		/**
		 * Keeps only the URL of the latest error.
		 */
		String errorUrl;

		@Override
		public void onInfo(ShoutcastInfo info)
		{
			infos.add(info);
		}

		@Override
		public void onError(String url, int code)
		{
			errorUrl = url;
			codes.add(code);
		}
	}

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	/** Serves /7.html with the given status and body; returns the URL of a stream on that server. */
	private String serveStatusPage(int status, String body) throws Exception
	{
		// Port 0 lets the system pick a free loopback port, and a backlog of 0 uses the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only /7.html is served while the returned URL names /stream. The tests therefore pass
		// only if the task fetches /7.html from the stream's host and port.
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Declares the exact UTF-8 byte length of the body before writing it.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** Runs the task on its background thread, then delivers its result on the main looper. */
	private static void run(TrackInfoTask task, Object param) throws Exception
	{
		task.execute(param);
		// Waits up to 20 seconds for the background work, and a timeout fails the test. The result
		// is then posted to the main looper, which idle() runs.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void streamStatusPageIsParsed() throws Exception
	{
		// The fields are read in the order current, status, peak, max, unique, bitrate: here 3, 1,
		// 9, 32, 5 and 128. The title is the remainder, its own comma included.
		String url = serveStatusPage(200, "<html><body>3,1,9,32,5,128,Artist - Song, Live</body></html>");
		StreamListener listener = new StreamListener();

		run(new StreamInfoTask2(listener), url);

		assertEquals(1, listener.infos.size());
		ShoutcastInfo info = listener.infos.get(0);
		assertEquals(1, info.status);
		assertEquals(3, info.currentListeners);
		assertEquals(5, info.uniqueListeners);
		assertEquals(9, info.peakListeners);
		assertEquals(32, info.maxListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Live", info.getTitle());
		assertTrue(listener.codes.isEmpty());
	}

	@Test
	public void statusPageFailuresReportTheirCodeAndNoInfo() throws Exception
	{
		String missing = serveStatusPage(404, "Not found");
		StreamListener listener = new StreamListener();
		run(new StreamInfoTask2(listener), missing);
		// An HTTP 404 is reported as code -1, with the URL that was asked for.
		assertEquals(List.of(-1), listener.codes);
		assertEquals(missing, listener.errorUrl);
		// Stops the first server before a later call puts a new one in the field.
		server.stop(0);

		// A server that takes the connection but never answers.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			run(new StreamInfoTask2(listener), "http://127.0.0.1:" + silent.getLocalPort() + "/stream");
		}
		assertEquals(List.of(-1, -2), listener.codes);

		// A 200 page without the comma fields is reported as -3.
		String garbled = serveStatusPage(200, "<html><body>Welcome to the radio</body></html>");
		run(new StreamInfoTask2(listener), garbled);
		assertEquals(List.of(-1, -2, -3), listener.codes);
		// onInfo is still called once with null for each failure, so the three codes come with
		// three null infos.
		assertEquals(3, listener.infos.size());
		for (ShoutcastInfo info : listener.infos)
		{
			assertNull(info);
		}

		// A TrackInfoTask.TrackInfoCallback hears of the failure once, with the stream's URL.
		List<String> failedUrls = new ArrayList<>();
		// With a TrackInfoCallback, a failure reaches onTrackInfoErrorOccurred once and never
		// reaches onTrackInfoPostExecute, so the list holds only the URL.
		run(new StreamInfoTask2(new TrackInfoTask.TrackInfoCallback()
		{
			@Override
			public void onTrackInfoErrorOccurred(String url, String errorMessage)
			{
				failedUrls.add(url);
			}

			@Override
			public void onTrackInfoPostExecute(TrackInfoTask task, ShoutcastInfo info)
			{
				failedUrls.add("info");
			}
		}), garbled);
		assertEquals(List.of(garbled), failedUrls);
	}

	/** A file standing for an asset, opened as the screens' getAssets().openFd() would give it. */
	private AssetFileDescriptor openTrack() throws Exception
	{
		// Sixty-four zero bytes are enough, since the shadow retriever answers from the metadata
		// seeded for the descriptor, not from the content.
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[64]);
		}
		// The offset 0 and length 64 must match the DataSource keys the test builds from this
		// descriptor.
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
	}

	@Test
	public void assetTagsReachTheListeners() throws Exception
	{
		AssetFileDescriptor track = openTrack();
		// The seeded tags are found only when the task sets its data source with this same
		// descriptor, offset and length.
		DataSource source = DataSource.toDataSource(track.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Weather");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Clouds");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
		List<TrackInfo> infos = new ArrayList<>();

		run(new AssetInfoTask(new TrackInfoCallback()
		{
			@Override
			public void onTrackInfo(TrackInfo info)
			{
				infos.add(info);
			}
		}), track);

		assertEquals(1, infos.size());
		assertEquals("Rain", infos.get(0).title);
		assertEquals("Weather", infos.get(0).album);
		assertEquals("Clouds", infos.get(0).artist);
		assertEquals("2011", infos.get(0).year);

		// Without a year tag the year comes from the date tag.
		AssetFileDescriptor dated = openTrack();
		DataSource datedSource = DataSource.toDataSource(dated.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(datedSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Snow");
		// There is no YEAR tag here, so the year is taken from the DATE value:
		// "20090301T000000.000Z" gives "2009". The album and artist are unset and arrive as null.
		ShadowMediaMetadataRetriever.addMetadata(datedSource, MediaMetadataRetriever.METADATA_KEY_DATE, "20090301T000000.000Z");
		List<String> tags = new ArrayList<>();

		run(new AssetInfoTask(new TrackInfoTask.MetadataListener()
		{
			@Override
			public void onMetadata(String title, String album, String artist, String year)
			{
				tags.add(title + "|" + album + "|" + artist + "|" + year);
			}
		}), dated);

		// String concatenation turns the null album and artist into the text "null".
		assertEquals(List.of("Snow|null|null|2009"), tags);
	}

	@Test
	public void missingFileDeliversNull() throws Exception
	{
		// The URI of a file that is never created.
		String url = new File(folder.getRoot(), "missing.mp3").toURI().toString();
		// The exception is keyed by this URL with an empty header map, and a setDataSource call
		// with a matching source throws it.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
				new IllegalArgumentException("setDataSource failed: status = 0x80000000"));
		List<TrackInfo> infos = new ArrayList<>();

		run(new StreamInfoTask(new TrackInfoCallback()
		{
			@Override
			public void onTrackInfo(TrackInfo info)
			{
				infos.add(info);
			}
		}), url);

		assertEquals(1, infos.size());
		// A failure still produces exactly one callback, carrying null.
		assertNull(infos.get(0));
	}
}
