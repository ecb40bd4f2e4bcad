package com.dorvivia.IslamicDuaMp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a row of the four track arrays. uri is an asset file name under the
 * playlist's folder, or a URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track. code is the string that the track-types arrays use; the arrays take it
	 * from the track_type_* strings.
	 */
	public enum Type {
		ASSET("asset"),
		REMOTE_FILE("remote_file"),
		LIVE_STREAM("live_stream"),
		REMOTE_PLAYLIST("remote_playlist");

		public final String code;

		Type(String code) {
			this.code = code;
		}

		public boolean isLive() {
			return this == LIVE_STREAM;
		}

		/**
		 * The type that a track-types array entry names. An entry that names no type is taken as a
		 * bundled asset.
		 */
		public static Type fromCode(String code) {
			for (Type type : values()) {
				if (type.code.equals(code)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The shared "no item"; it is the same track as no other item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	public boolean isLocalAsset() {
		return type == Type.ASSET;
	}

	/**
	 * A remote file can be downloaded into the cache; assets and streams cannot.
	 */
	public boolean isCacheable() {
		return type == Type.REMOTE_FILE;
	}

	/**
	 * Whether the uri is a web address worth showing, as in share text.
	 */
	public boolean showsUri() {
		return type != Type.ASSET && uri != null && uri.length() > 0;
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = type != null ? Type.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
