/*
 * Checks how Playlist is built and how it is navigated, under Robolectric. Builds go through
 * PlaylistBuilder.addTracks with parallel arrays of files, titles, descriptions and types. Podcast
 * entries are fetched from a local HttpServer that sends FEED_HEAD then FEED_TAIL, or from a port
 * with no listener so that the fetch fails. The navigation tests build plain asset lists with
 * tracks, move through them with next, previous and setCurrentIndex under each repeat and shuffle
 * mode, and read the order back through uris.
 */
package com.IxleRex;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The channel title plus one item with an enclosure. The image's title "Logo" comes before the
	 * item, and the test expects the album to be "Show", the channel's own title.
	 */
	static final String FEED_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Show</title><image><title>Logo</title></image>"
			+ "<item><title>Ep 1</title><description>First</description><itunes:author>Ann</itunes:author>"
			+ "<pubDate>Tue, 03 Jun 2008 09:39:21 GMT</pubDate><enclosure url=\"http://h/e1.mp3\" type=\"audio/mpeg\"/></item>";
	/**
	 * An item with no enclosure, which the build drops, and an item whose description comes only
	 * from the summary element.
	 */
	static final String FEED_TAIL = "<item><title>No audio</title></item>"
			+ "<item><title>Ep 2</title><itunes:summary>Second</itunes:summary><enclosure url=\"http://h/e2.mp3\"/></item>"
			+ "</channel></rss>";

	/** Serves the feed on a free port; the tail waits for {@code release} when given. */
	static HttpServer serveFeed(CountDownLatch headSent, CountDownLatch release) throws IOException {
		// Port 0 lets the system pick a free port, which the tests read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of 0 sends a chunked body of unknown length, so the head can be flushed on
			// its own before the tail.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(FEED_HEAD.getBytes(StandardCharsets.UTF_8));
			out.flush();
			// With latches given, the handler reports that the head went out, then holds back the
			// tail for up to 10 s, so a build can be caught in the middle of a read. Without
			// latches the whole feed is sent at once.
			if (headSent != null) {
				headSent.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			out.write(FEED_TAIL.getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Binds a free port and closes the socket on return, so no one listens on the number handed
	 * back and a connect to it is refused.
	 */
	static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static List<String> uris(Playlist p) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < p.size(); i++) {
			result.add(p.getItem(i).uri);
		}
		return result;
	}

	/**
	 * The same n names serve as files, titles and descriptions, with no types given, e.g. n = 2
	 * gives A/t0.mp3 and A/t1.mp3.
	 */
	private static Playlist tracks(int n) {
		String[] files = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "A/t" + i + ".mp3";
		}
		return new Playlist.PlaylistBuilder("x", "x").addTracks(files, files, files, new String[0]).build();
	}

	@Test
	public void buildExpandsAPodcastFeedIntoOneItemPerEnclosure() throws Exception {
		HttpServer server = serveFeed(null, null);
		try {
			String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
			// The types show that matching ignores case and surrounding spaces: " PODCAST "
			// expands the feed, "stream" marks a stream and "" leaves an asset. There are only two
			// titles for the three files.
			Playlist p = new Playlist.PlaylistBuilder("id", "Audio492403/playlist_3")
					.addTracks(new String[] { "A/t1.mp3", feed, "http://h/live" },
							new String[] { "One", "Feed" }, new String[] { "", "", "" },
							new String[] { "", " PODCAST ", "stream" })
					.build();
			// The feed entry is replaced in place by its two enclosures, in feed order, and the
			// item without audio is gone.
			assertEquals(Arrays.asList("A/t1.mp3", "http://h/e1.mp3", "http://h/e2.mp3", "http://h/live"), uris(p));
			assertEquals(Arrays.asList(AudioItem.Type.ASSET, AudioItem.Type.URL, AudioItem.Type.URL, AudioItem.Type.STREAM),
					Arrays.asList(p.getItem(0).type, p.getItem(1).type, p.getItem(2).type, p.getItem(3).type));
			AudioItem e1 = p.getItem(1);
			// The episode takes the item title, the description, the author as artist, the channel
			// title as album, and the year from the publication date.
			assertEquals(Arrays.asList("Ep 1", "First", "Ann", "Show", "2008"),
					Arrays.asList(e1.title, e1.description, e1.artist, e1.album, e1.year));
			assertEquals("Second", p.getItem(2).description);
			assertEquals("id", p.id);
			assertEquals(0, p.getCurrentIndex());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aFailedFeedIsSkippedAndNothingLeftGivesNull() throws Exception {
		String dead = "http://127.0.0.1:" + closedPort() + "/feed.xml";
		String[] none = new String[0];
		Playlist p = new Playlist.PlaylistBuilder("x", "x")
				.addTracks(new String[] { "A/t1.mp3", dead }, none, none, new String[] { "asset", "podcast" }).build();
		// The unreachable feed is dropped without failing the build. With nothing left, build
		// returns null instead of an empty playlist.
		assertEquals(Arrays.asList("A/t1.mp3"), uris(p));
		assertNull(new Playlist.PlaylistBuilder("x", "x")
				.addTracks(new String[] { dead }, none, none, new String[] { "podcast" }).build());
	}

	@Test
	public void cancelWhileAFeedIsReadDiscardsTheBuild() throws Exception {
		CountDownLatch headSent = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = serveFeed(headSent, release);
		try {
			String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("x", "x")
					.addTracks(new String[] { "A/t1.mp3", feed }, new String[0], new String[0],
							new String[] { "asset", "podcast" });
			FutureTask<Playlist> build = new FutureTask<>(builder::build);
			new Thread(build).start();
			// Waits until the head has been flushed, so cancel lands while the builder is still
			// reading the feed. Release then lets the read finish so that build can return.
			assertTrue(headSent.await(10, TimeUnit.SECONDS));
			builder.cancel();
			release.countDown();
			assertNull(build.get(10, TimeUnit.SECONDS));
		} finally {
			// Released again in case an assertion failed first, so the handler thread is not left
			// waiting while the server stops.
			release.countDown();
			server.stop(0);
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = tracks(3);
		// With the default repeat mode, next goes 0→1 by hand and 1→2 automatically. Automatic
		// advance at the end returns false and stays on 2.
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertFalse(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		// Repeat one replays index 1 on automatic advance. A manual next still moves on, and fails
		// at the end.
		assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Repeat all wraps both ways: forward from 2 to 0, back from 0 to 2.
		assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffleStartsWithTheCurrentItemAndKeepsTheDisplayOrder() {
		Playlist p = tracks(6);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(3);
		// Shuffling from index 3 keeps 3 first in the shuffled order, so the walk below starts
		// there.
		p.shuffle();
		List<Integer> played = new ArrayList<>(Arrays.asList(3));
		while (p.next(Playlist.AdvanceReason.MANUAL)) {
			played.add(p.getCurrentIndex());
		}
		// Every index is visited exactly once: the set and the list both have six entries.
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(played));
		assertEquals(6, played.size());
		assertTrue(p.previous());
		// previous steps back through the shuffled order to the fifth index played, not to the
		// current index minus one.
		assertEquals(played.get(4).intValue(), p.getCurrentIndex());
		// getItem still follows the built order, so shuffling changes only the playing order.
		assertEquals(Arrays.asList("A/t0.mp3", "A/t1.mp3", "A/t2.mp3", "A/t3.mp3", "A/t4.mp3", "A/t5.mp3"), uris(p));
	}

	@Test
	public void onlyAPodcastEntryMakesAPlaylistExpandable() {
		Context c = RuntimeEnvironment.getApplication();
		// Checked against the type and file arrays shipped with two screens: Audio492403's arrays
		// can expand, Audio492402's cannot.
		assertTrue(Playlist.isExpandable(c, R.array.Audio492403_track_types, R.array.Audio492403_track_files));
		assertFalse(Playlist.isExpandable(c, R.array.Audio492402_track_types, R.array.Audio492402_track_files));
	}
}
