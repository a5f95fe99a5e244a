/*
 * Reads a bundled audio file's tags off the main thread and hands the result to the listener on
 * the main thread.
 */
package com.lorralio.sariswas;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads a bundled file's tags. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor>
{
	private final TrackMetadataListener listener;

	public AssetMetadataTask(TrackMetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(final AssetFileDescriptor... files)
	{
		try {
			// Only the first descriptor is read, within its start offset and length.
			return readTags(retriever -> retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength()));
		}
		finally {
			try {
				// Closed whether reading succeeds or throws; a failed close is ignored.
				files[0].close();
			}
			catch (IOException ignore) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackResult result)
	{
		report(listener, result);
	}
}
