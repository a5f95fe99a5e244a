package com.lorralio.sariswas;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled file's tags. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor>
{
	private final TrackMetadataListener listener;

	public AssetMetadataTask(TrackMetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return fromTags(retriever);
		}
		catch (RuntimeException e) {
			error = String.valueOf(e.getMessage());
			return null;
		}
		finally {
			try {
				retriever.release();
				files[0].close();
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
