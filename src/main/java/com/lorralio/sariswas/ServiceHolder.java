package com.lorralio.sariswas;

/** A service that keeps cache items and reports their status changes. */
public interface ServiceHolder
{
	interface StatusListener
	{
		/**
		 * key names the cache item whose status changed.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
