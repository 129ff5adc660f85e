/*
 * Holds tracks in display order with a current display index and a separate play order, so
 * shuffling changes what next and previous reach without reordering the list on screen. In
 * SEQUENTIAL mode the play position equals the display index; in SHUFFLE mode next and previous
 * look the current index up in the order array and step through it. PlaylistBuilder makes a
 * playlist from parallel string arrays, fetching and parsing an RSS feed for each podcast entry,
 * and PlaylistLoader writes a playlist to a JSON file in the app's files directory and reads it
 * back. Builder and loader each keep a volatile cancel flag or state that another thread may set
 * while they run.
 */
package com.IxleRex;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, a play order and the play modes. Identity is the
 * object's own: equals and hashCode are not overridden.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum BuildMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL,
		AUTOMATIC
	}

	/**
	 * One generator shared by every shuffle.
	 */
	private static final Random RANDOM = new Random();

	public String id;
	public String name;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public BuildMode buildMode = BuildMode.AUTOMATIC;
	public String activityClassName;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Display order; currentIndex and the values in order all index into this list.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Display indices in play order. */
	private int[] order = new int[0];
	/**
	 * -1 means no current item.
	 */
	private int currentIndex = -1;

	/**
	 * Instances come from PlaylistBuilder.build() or PlaylistLoader.getPlaylist().
	 */
	Playlist() {
	}

	public static void prepare() {
	}

	/**
	 * True when any entry parses as a podcast; a types array longer than the files array passes
	 * null as the file.
	 */
	public static boolean isExpandable(Context c, int typesResId, int filesResId) {
		final String[] types = c.getResources().getStringArray(typesResId);
		final String[] files = c.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length; i++) {
			if (AudioItem.Type.parse(types[i], i < files.length ? files[i] : null) == AudioItem.Type.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int i) {
		return i == currentIndex;
	}

	public String getUrl(int i) {
		return isValidIndex(i) ? items.get(i).uri : null;
	}

	/**
	 * First item for which isSameTrack holds, or -1.
	 */
	public int indexOf(AudioItem it) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(it)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Compares ids only; a playlist with a null id matches no playlist.
	 */
	public boolean isSamePlaylist(Playlist o) {
		return o != null && id != null && id.equals(o.id);
	}

	/**
	 * On an automatic advance ONE_TRACK returns true without moving, so the current track plays
	 * again; a manual advance skips on. Past the end only ALL_TRACKS wraps: with 3 sequential
	 * items and current 2, pos 3 becomes 0 and currentIndex 0. Otherwise it returns false and
	 * leaves currentIndex as it was. With no current item pos is 0, the head of the play order.
	 */
	public boolean next(AdvanceReason r) {
		if (items.isEmpty()) {
			return false;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && r != AdvanceReason.MANUAL) {
			return true;
		}
		int pos = playPosition() + 1;
		if (pos >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			pos = 0;
		}
		currentIndex = displayIndex(pos);
		return true;
	}

	/**
	 * Unlike next(), ONE_TRACK does not hold the position; before the start it wraps to the last
	 * play position only under ALL_TRACKS.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int pos = playPosition() - 1;
		if (pos < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			pos = items.size() - 1;
		}
		currentIndex = displayIndex(pos);
		return true;
	}

	/**
	 * New random play order that starts with the current item; the display order is unchanged.
	 */
	public void shuffle() {
		// Every display index except the current one; when there is no valid current index all are
		// shuffled and none leads.
		final List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest, RANDOM);
		if (isValidIndex(currentIndex)) {
			// With 4 items and current 2, a shuffled rest of [3, 0, 1] gives the order [2, 3, 0,
			// 1], so playback continues from the current track.
			rest.add(0, currentIndex);
		}
		order = new int[rest.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = rest.get(i);
		}
	}

	/** Position of the current item in the play order; -1 when there is none. */
	private int playPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return isValidIndex(currentIndex) ? currentIndex : -1;
		}
		// Returns -1 when the current index is not in the order array, and next() then starts at
		// play position 0.
		for (int pos = 0; pos < order.length; pos++) {
			if (order[pos] == currentIndex) {
				return pos;
			}
		}
		return -1;
	}

	private int displayIndex(int pos) {
		// A position beyond the order array is used as a display index itself.
		return shuffleMode == ShuffleMode.SHUFFLE && pos < order.length ? order[pos] : pos;
	}

	/**
	 * Identity order, so save() writes a full order even for a sequential playlist.
	 */
	private void setSequentialOrder() {
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * Collects track entries and builds a playlist from them, expanding podcast feeds over HTTP.
	 */
	public static class PlaylistBuilder {
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;
		private static final int CONNECT_TIMEOUT_MILLIS = 15000;
		private static final int READ_TIMEOUT_MILLIS = 30000;
		/**
		 * First run of exactly four digits standing as a whole word.
		 */
		private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");
		private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

		public String name;
		public String activityClassName;
		public BuildMode buildMode = BuildMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Null for the Context constructor, in which case build() uses the name as the id.
		 */
		private final String id;
		/**
		 * Each entry is {file, title, description, type}; only the file is sure to be non-null.
		 */
		private final List<String[]> entries = new ArrayList<String[]>();
		private volatile boolean cancelled;
		private volatile int phase = PENDING;

		public PlaylistBuilder(Context c) {
			this.id = null;
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context c, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			return addTracks(c.getResources().getStringArray(filesResId),
					c.getResources().getStringArray(titlesResId),
					c.getResources().getStringArray(descriptionsResId),
					c.getResources().getStringArray(typesResId));
		}

		/**
		 * The files array sets the count; shorter or null titles, descriptions or types give null
		 * through at().
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			for (int i = 0; i < files.length; i++) {
				entries.add(new String[] { files[i], at(titles, i), at(descriptions, i), at(types, i) });
			}
			return this;
		}

		private static String at(String[] a, int i) {
			return a != null && i < a.length ? a[i] : null;
		}

		public Playlist build() {
			phase = RUNNING;
			final Playlist p = new Playlist();
			boolean failed = false;
			for (String[] e : entries) {
				if (cancelled) {
					break;
				}
				final AudioItem.Type type = AudioItem.Type.parse(e[3], e[0]);
				if (type == AudioItem.Type.PODCAST) {
					// A failing feed only marks the build failed; the remaining entries are still
					// read.
					try {
						p.items.addAll(readFeed(e[0]));
					} catch (IOException | XmlPullParserException ex) {
						failed = true;
					}
				} else {
					final AudioItem item = new AudioItem();
					item.uri = e[0];
					item.title = e[1];
					item.description = e[2];
					item.type = type;
					p.items.add(item);
				}
			}
			phase = DONE;
			// A failed feed still yields a playlist when other entries produced items; entries
			// that produced nothing without any failure give an empty playlist whose current index
			// is -1.
			if (cancelled || (failed && p.items.isEmpty())) {
				return null;
			}
			p.id = id != null ? id : name;
			p.name = name;
			p.activityClassName = activityClassName;
			p.buildMode = buildMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.currentIndex = p.items.isEmpty() ? -1 : 0;
			// Runs after currentIndex is set, so item 0 leads the shuffled order.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			} else {
				p.setSequentialOrder();
			}
			return p;
		}

		/**
		 * One URL item per RSS item with an enclosure, in feed order. Returns what was read so far
		 * when cancelled (build() then drops it).
		 */
		private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
			final List<AudioItem> result = new ArrayList<AudioItem>();
			final HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			conn.setReadTimeout(READ_TIMEOUT_MILLIS);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
				}
				final InputStream in = conn.getInputStream();
				final XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the document.
				parser.setInput(in, null);
				String album = null;
				AudioItem item = null;
				String summary = null;
				for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT && !cancelled; ev = parser.next()) {
					if (ev == XmlPullParser.START_TAG) {
						// The parser resolves namespaces: iTunes tags are named by their namespace,
						// whatever prefix the feed gives it; tags of other namespaces are ignored.
						final String ns = parser.getNamespace();
						// Tags of other namespaces become null and match none of the names below.
						final String tag = ITUNES_NAMESPACE.equals(ns) ? "itunes:" + parser.getName()
								: ns.isEmpty() ? parser.getName() : null;
						// Depth counts from 1 at the root, so 3 is a direct child of the channel
						// element when the feed root is rss.
						final int depth = parser.getDepth();
						if ("item".equals(tag)) {
							item = new AudioItem();
							item.type = AudioItem.Type.URL;
							summary = null;
						} else if (item == null) {
							if (depth == 3 && "title".equals(tag)) {
								album = parser.nextText();
							}
						} else if ("enclosure".equals(tag)) {
							// Items without an enclosure URL are dropped when they close.
							item.uri = parser.getAttributeValue(null, "url");
						} else if ("title".equals(tag)) {
							item.title = parser.nextText();
						} else if ("description".equals(tag)) {
							item.description = parser.nextText();
						} else if ("itunes:summary".equals(tag)) {
							summary = parser.nextText();
						} else if ("itunes:author".equals(tag)) {
							item.artist = parser.nextText();
						} else if ("pubDate".equals(tag)) {
							final Matcher m = YEAR.matcher(parser.nextText());
							if (m.find()) {
								item.year = m.group(1);
							}
						}
					} else if (ev == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
						if (item.uri != null) {
							// The summary fills in only a missing or empty description.
							if (item.description == null || item.description.isEmpty()) {
								item.description = summary;
							}
							item.album = album;
							result.add(item);
						}
						item = null;
					}
				}
			} finally {
				conn.disconnect();
			}
			return result;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return phase == PENDING;
		}

		public boolean isRunning() {
			return phase == RUNNING;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files directory.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Written into each file as "version".
		 */
		private static final int VERSION = 1;

		/**
		 * Volatile because another thread may set CANCELLED while load() runs; load() never
		 * overwrites CANCELLED.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * Save time read from the file; 0 when it has none.
		 */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * Set only by a successful parse in load() and read by getPlaylist().
		 */
		private JSONObject json;

		public PlaylistLoader() {
			this.playlist = null;
		}

		public PlaylistLoader(Playlist p) {
			this.playlist = p;
		}

		/**
		 * Reads the whole file into memory, checking for cancellation after each read of up to
		 * 8192 bytes; a cancel leaves json unset.
		 */
		public void load(Context c, String filename) throws IOException {
			if (state == LoadState.CANCELLED) {
				return;
			}
			state = LoadState.RUNNING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final InputStream in = c.openFileInput(filename);
			try {
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (state == LoadState.CANCELLED) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			try {
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = json.optLong("timestamp", 0L);
				if (state != LoadState.CANCELLED) {
					state = LoadState.DONE;
				}
			} catch (JSONException e) {
				if (state != LoadState.CANCELLED) {
					state = LoadState.FAILED;
				}
			}
		}

		/**
		 * Required fields (modes, item types, items, order, currentIndex) use get and throw;
		 * optional strings become null. The saved order and current index are restored as they
		 * were, not rebuilt. Unknown enum names throw IllegalArgumentException, which is wrapped
		 * like JSON errors.
		 */
		public Playlist getPlaylist(Context c) throws IOException {
			if (json == null) {
				throw new IOException("No playlist was read");
			}
			try {
				final Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				p.activityClassName = json.optString("activityClassName", null);
				p.buildMode = BuildMode.valueOf(json.getString("buildMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				final JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					final JSONObject o = items.getJSONObject(i);
					final AudioItem item = new AudioItem();
					item.uri = o.optString("uri", null);
					item.title = o.optString("title", null);
					item.description = o.optString("description", null);
					item.type = AudioItem.Type.valueOf(o.getString("type"));
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.year = o.optString("year", null);
					p.items.add(item);
				}
				final JSONArray order = json.getJSONArray("order");
				p.order = new int[order.length()];
				for (int i = 0; i < p.order.length; i++) {
					p.order[i] = order.getInt(i);
				}
				p.currentIndex = json.getInt("currentIndex");
				// A restored playlist always starts stopped, whatever state it was saved in.
				p.playerState = AudioService.PlaybackState.Stopped;
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist file", e);
			}
		}

		public void save(Context c, String filename) throws IOException {
			state = LoadState.RUNNING;
			final File dir = c.getFilesDir();
			// The JSON goes to a temporary file first and replaces filename only by rename, so a
			// write that fails leaves the previous file untouched.
			final File temp = new File(dir, filename + ".tmp");
			try {
				final JSONObject o = new JSONObject();
				o.put("version", VERSION);
				// Read back by load() into timestamp.
				o.put("timestamp", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("name", playlist.name);
				o.put("folder", playlist.folder);
				o.put("activityClassName", playlist.activityClassName);
				o.put("buildMode", playlist.buildMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentIndex", playlist.currentIndex);
				final JSONArray order = new JSONArray();
				for (int i : playlist.order) {
					order.put(i);
				}
				o.put("order", order);
				final JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					// With org.json, putting a null value removes the key, so null fields are left
					// out and load() reads them back as null.
					items.put(new JSONObject()
							.put("uri", item.uri)
							.put("title", item.title)
							.put("description", item.description)
							.put("type", item.type.name())
							.put("album", item.album)
							.put("artist", item.artist)
							.put("year", item.year));
				}
				o.put("items", items);
				final OutputStream out = new FileOutputStream(temp);
				try {
					out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				if (!temp.renameTo(new File(dir, filename))) {
					throw new IOException("Cannot rename " + temp + " to " + filename);
				}
				state = LoadState.DONE;
			} catch (JSONException | IOException e) {
				// The temporary file is removed and JSON errors are rethrown wrapped in an
				// IOException, so callers catch a single type.
				temp.delete();
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}
	}
}
