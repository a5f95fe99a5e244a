/*
 * Reads a remote track's title and bitrate tags in the background by pointing the readTags helper
 * at the URL, then reports the result or the failure to the listener.
 */
package com.lorralio.sariswas;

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
	protected TrackResult doInBackground(final String... urls)
	{
		return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
	}

	@Override
	protected void onPostExecute(TrackResult result)
	{
		report(listener, result);
	}
}
