package com.lorralio.sariswas;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A background task that gets a track's metadata from its source P. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackResult>
{
	/** The message of a failure, reported once the task ends. */
	String error;

	/** Reads the title and bitrate tags from a retriever that has its data source. */
	static TrackResult fromTags(MediaMetadataRetriever retriever)
	{
		TrackResult result = new TrackResult();
		result.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null) {
			result.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
		}
		return result;
	}
}
