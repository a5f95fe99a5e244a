package com.lorralio.sariswas;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.function.Consumer;

/** A background task that gets a track's metadata from its source P. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackResult>
{
	/** The message of a failure, reported once the task ends. */
	String error;

	/**
	 * Reads the title and bitrate tags from a retriever that open gives its data source. A failure
	 * is kept in error and gives null.
	 */
	TrackResult readTags(Consumer<MediaMetadataRetriever> open)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			open.accept(retriever);
			TrackResult result = new TrackResult();
			result.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (bitrate != null) {
				// The retriever gives bits per second, and /1000 gives kbit/s, so 128000 becomes
				// 128.
				result.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
			}
			return result;
		}
		catch (RuntimeException e) {
			error = String.valueOf(e.getMessage());
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (Exception ignore) {
			}
		}
	}

	/** Hands the result, or the failure, to the listener. */
	void report(TrackMetadataListener listener, TrackResult result)
	{
		if (error != null) {
			listener.onErrorDownloadingMetadata(error);
		}
		else {
			listener.onMetadataRetrieved(result);
		}
	}
}
