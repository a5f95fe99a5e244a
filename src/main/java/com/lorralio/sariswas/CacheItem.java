package com.lorralio.sariswas;

/** An entry of the audio cache: where a track's file is, whether it is cached, and its status. */
public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * This instance is returned for every miss in AudioCacheMap.getItem, so it has to stay at its
	 * defaults.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	Status status = Status.NONE;
	boolean cached;
	String path = "";
	int progress;

	static CacheItem empty()
	{
		return EMPTY;
	}
}
