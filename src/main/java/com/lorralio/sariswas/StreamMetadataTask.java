package com.lorralio.sariswas;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags. */
public class StreamMetadataTask extends TrackInfoTask<String>
{
	private final TrackMetadataListener listener;

	public StreamMetadataTask(TrackMetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return fromTags(retriever);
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

	@Override
	protected void onPostExecute(TrackResult result)
	{
		if (error != null) {
			listener.onErrorDownloadingMetadata(error);
		}
		else {
			listener.onMetadataRetrieved(result);
		}
	}
}
