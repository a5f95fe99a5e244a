package com.lorralio.sariswas;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		AUDIO, LIVE;

		boolean isLive()
		{
			return this == LIVE;
		}

		/** "live" names a live stream; any other name a file. */
		static Type fromName(String name)
		{
			return "live".equalsIgnoreCase(name) ? LIVE : AUDIO;
		}
	}

	String title = "";
	String description = "";
	String url = "";
	String artist = "";
	String album = "";
	String year = "";
	Type type = Type.AUDIO;

	AudioItem(String url, String title, String description, Type type)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty()
	{
		return new AudioItem("", "", "", Type.AUDIO);
	}

	boolean isRemote()
	{
		// Only http and https count as remote. Another scheme contains "://", so it is neither
		// remote nor an asset.
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/** A bundled file, named relative to the playlist's folder in the assets. */
	boolean isAsset()
	{
		return url != null && url.length() > 0 && !url.contains("://");
	}

	/** The bundled file's path in the assets, under the playlist's folder when there is one. */
	String getAssetPath(String folder)
	{
		// Example: folder "album1" and url "a.mp3" give "album1/a.mp3". A null or empty folder
		// gives the url alone.
		return (folder != null && folder.length() > 0) ? folder + '/' + url : url;
	}

	boolean isCacheable()
	{
		return isRemote() && !type.isLive();
	}

	static String normalizeUrl(String url)
	{
		String normalized = (url == null) ? "" : url.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		// Tracks match by URL only, ignoring case and trailing slashes. A null item never matches,
		// not even another null.
		return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Artist, album and year are left out of equals. hashCode uses only the URL, which keeps
		// it consistent, since equal items have equal URLs.
		return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode()
	{
		return (url == null) ? 0 : url.hashCode();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The array order must match the indexes in createFromParcel. Type travels last, as its
		// constant name.
		out.writeStringArray(new String[] { url, title, description, artist, album, year, type.name() });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] values = in.createStringArray();
			AudioItem item = new AudioItem(values[0], values[1], values[2], Type.valueOf(values[6]));
			item.artist = values[3];
			item.album = values[4];
			item.year = values[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
