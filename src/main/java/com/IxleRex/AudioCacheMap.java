package com.IxleRex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: URL key to {@link CacheItem}, least recently used first. Thread-safe; the
 * listeners are called outside the lock. Beyond maxItems the least recently used entries are
 * dropped and their downloaded files deleted.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int VERSION = 1;

	public volatile AudioCacheStatus.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final int maxItems;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
	}

	/** Takes the other map's items: a downloaded item wins, then the newer one. */
	public void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> theirs = other.snapshot();
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : theirs) {
				CacheItem mine = items.get(e.getKey());
				CacheItem o = e.getValue();
				boolean take = mine == null
						|| (o.downloaded != mine.downloaded ? o.downloaded : o.timestamp > mine.timestamp);
				if (take) {
					items.put(e.getKey(), o);
					evict(e.getKey(), evicted);
				}
			}
		}
		deleteEvicted(evicted);
	}

	public String getCachePath() {
		File dir = CacheSettings.getCacheDir();
		return dir != null ? dir.getAbsolutePath() : "";
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/** A copy of the item, or a blank item when the key is unknown. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public void setState(String key, CacheItem.CacheState state) {
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		synchronized (this) {
			edit(key, evicted).state = state;
		}
		changed(key, state, evicted);
	}

	/** As setState: nothing reads a status code, so none is kept. */
	public void setStatusAt(String key, int status, CacheItem.CacheState state) {
		setState(key, state);
	}

	private void changed(String key, CacheItem.CacheState state, List<Map.Entry<String, CacheItem>> evicted) {
		AudioCacheStatus.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, state);
		deleteEvicted(evicted);
	}

	/** {@code <last path segment>_<hash of key>.<extension>} */
	public String makeFileName(String key) {
		String path = key;
		int end = path.indexOf('?');
		if (end >= 0)
			path = path.substring(0, end);
		end = path.indexOf('#');
		if (end >= 0)
			path = path.substring(0, end);
		String segment = path.substring(path.lastIndexOf('/') + 1);
		if (segment.length() == 0)
			segment = "audio";
		int dot = segment.lastIndexOf('.');
		String base = dot > 0 ? segment.substring(0, dot) : segment;
		String extension = dot > 0 ? segment.substring(dot) : "";
		return base + "_" + Integer.toHexString(key.hashCode()) + extension;
	}

	public void setFileName(String key, String fileName) {
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		synchronized (this) {
			edit(key, evicted).fileName = fileName != null ? fileName : "";
		}
		deleteEvicted(evicted);
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	/** The cache file of a known key, else the argument taken as a name in the cache folder. */
	public String getFilePath(String keyOrFileName) {
		String name;
		synchronized (this) {
			CacheItem item = items.get(keyOrFileName);
			name = item != null && item.fileName.length() > 0 ? item.fileName : keyOrFileName;
		}
		return new File(getCachePath(), name).getPath();
	}

	public void setDownloaded(String key, boolean downloaded) {
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		synchronized (this) {
			edit(key, evicted).downloaded = downloaded;
		}
		deleteEvicted(evicted);
	}

	/** Stamps the item of key as changed (creating it); nothing reads a progress, so none is kept. */
	public void setProgress(String key, int percent) {
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		synchronized (this) {
			edit(key, evicted);
		}
		deleteEvicted(evicted);
	}

	/** Writes the index as versioned JSON, least recently used first. */
	void writeTo(OutputStream out) throws IOException {
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> e : snapshot()) {
				CacheItem item = e.getValue();
				array.put(new JSONObject()
						.put("key", e.getKey())
						.put("state", item.state.name())
						.put("fileName", item.fileName)
						.put("downloaded", item.downloaded)
						.put("timestamp", item.timestamp));
			}
			JSONObject json = new JSONObject().put("version", VERSION).put("maxItems", maxItems).put("items", array);
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads the index written by writeTo to filename in filesDir (FileNotFoundException when there is
	 * none); a download or playback in progress becomes QUEUED / STOPPED.
	 */
	static AudioCacheMap readFrom(Context context, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AppUtils.copy(context.openFileInput(filename), bytes);
		try {
			JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			if (json.getInt("version") > VERSION)
				throw new IOException("unsupported cache index version " + json.getInt("version"));
			AudioCacheMap map = new AudioCacheMap(json.getInt("maxItems"), null);
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
				switch (item.state) {
				case DOWNLOADING:
					item.state = CacheItem.CacheState.QUEUED;
					break;
				case PLAYING:
				case STREAMING:
				case PAUSED:
					item.state = CacheItem.CacheState.STOPPED;
					break;
				default:
					break;
				}
				item.fileName = o.optString("fileName", "");
				item.downloaded = o.optBoolean("downloaded");
				item.timestamp = o.optLong("timestamp");
				map.items.put(o.getString("key"), item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
		List<Map.Entry<String, CacheItem>> list = new ArrayList<Map.Entry<String, CacheItem>>();
		for (Map.Entry<String, CacheItem> e : items.entrySet())
			list.add(new AbstractMap.SimpleEntry<String, CacheItem>(e.getKey(), new CacheItem(e.getValue())));
		return list;
	}

	/** The item of key (created when absent), stamped as changed now. Caller holds the lock. */
	private CacheItem edit(String key, List<Map.Entry<String, CacheItem>> evicted) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			evict(key, evicted);
		}
		item.timestamp = System.currentTimeMillis();
		return item;
	}

	/** Drops least recently used entries beyond maxItems (never keep). Caller holds the lock. */
	private void evict(String keep, List<Map.Entry<String, CacheItem>> evicted) {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		while (maxItems > 0 && items.size() > maxItems && it.hasNext()) {
			Map.Entry<String, CacheItem> e = it.next();
			if (keep == null ? e.getKey() == null : keep.equals(e.getKey()))
				continue;
			evicted.add(new AbstractMap.SimpleEntry<String, CacheItem>(e.getKey(), e.getValue()));
			it.remove();
		}
	}

	private void deleteEvicted(List<Map.Entry<String, CacheItem>> evicted) {
		for (Map.Entry<String, CacheItem> e : evicted) {
			CacheItem item = e.getValue();
			if (!item.downloaded || item.fileName.length() == 0)
				continue;
			File file = new File(getCachePath(), item.fileName);
			boolean success = !file.exists() || file.delete();
			DeleteListener listener = deleteListener;
			if (listener != null)
				listener.onDeleted(e.getKey(), file.getPath(), success);
		}
	}
}
