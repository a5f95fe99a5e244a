package com.lorralio.sariswas;

/** Receives the result of MetadataLoaderTask. */
public interface ShoutcastMetadataListener
{
	/** The server's figures, or null when there are none. */
	void onMetadataRetrieved(TrackResult result);

	/** The server answered with a page that is not a Shoutcast stats page. */
	void onInvalidDataReceived(String html);

	/**
	 * errmsg is either an HTTP status such as "HTTP 404" or an exception message.
	 */
	void onErrorDownloadingMetadata(String errmsg);
}
