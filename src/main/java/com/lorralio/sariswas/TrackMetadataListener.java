package com.lorralio.sariswas;

/** Receives the result of AssetMetadataTask or StreamMetadataTask. */
public interface TrackMetadataListener
{
	/**
	 * Called only when the task recorded no error.
	 */
	void onMetadataRetrieved(TrackResult result);

	void onErrorDownloadingMetadata(String errmsg);
}
