package com.lorralio.sariswas;

/** What a track's metadata says: a Shoutcast server's live figures, or a file's tags. */
public class TrackResult
{
	private static final TrackResult EMPTY = new TrackResult();

	int serverStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	/**
	 * readTags may store a null title, so this always returns a string.
	 */
	String getSongTitle()
	{
		return (songTitle == null) ? "" : songTitle;
	}

	/** The one result that means "no data"; callers compare it by reference. */
	static TrackResult empty()
	{
		return EMPTY;
	}
}
