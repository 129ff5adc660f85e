/*
 * Holds one playlist entry as public mutable fields and carries it between components as a
 * Parcelable. Type.parse maps a configured type string to the enum, falling back on the file's
 * form. isSameTrack compares uri only, so two items with different titles but one uri count as the
 * same track.
 */
package com.IxleRex;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a remote file, a live stream, or (before the playlist is
 * built) a podcast feed.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		ASSET,
		URL,
		STREAM,
		PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Reads a *_track_types value; an empty or unknown value is inferred from the file.
		 */
		static Type parse(String value, String file) {
			// Null becomes empty, and case and surrounding spaces are ignored, so " Stream "
			// parses as STREAM.
			final String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
			switch (v) {
			case "asset":
				return ASSET;
			case "url":
				return URL;
			case "stream":
				return STREAM;
			case "podcast":
				return PODCAST;
			default:
				// A file containing "://", as a web address does, gives URL. Any other file, or a
				// null one, gives ASSET.
				return file != null && file.contains("://") ? URL : ASSET;
			}
		}
	}

	/**
	 * empty() hands out this one shared object, so a change to its fields is seen by every caller.
	 * Its uri stays null.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	static {
		EMPTY.title = "";
		EMPTY.description = "";
		EMPTY.album = "";
		EMPTY.artist = "";
		EMPTY.year = "";
		EMPTY.type = Type.ASSET;
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			final AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			final String type = in.readString();
			// The type travels as its name and comes back through valueOf. A null type is written
			// as null and read back as null.
			item.type = type == null ? null : Type.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public AudioItem() {
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isDownloadable() {
		return type == Type.URL;
	}

	public boolean isUrl() {
		// isUrl tests only the uri's scheme, independent of type: a STREAM with an https uri is a
		// URL here, while isDownloadable holds only for the URL type.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameTrack(AudioItem o) {
		return o != null && uri != null && uri.equals(o.uri);
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type == null ? null : type.name());
	}
}
