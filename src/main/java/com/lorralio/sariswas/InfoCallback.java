package com.lorralio.sariswas;

/** Receives the track info retrieved for an item; null when there is none. */
public interface InfoCallback
{
	/**
	 * A null info means nothing was found, so check it before reading any field.
	 */
	void onTrackInfoLoaded(TrackInfo info);
}
