package com.lorralio.sariswas;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache entries of one cache file, keyed by the track's URL. */
public class AudioCacheMap
{
	interface DeleteListener
	{
		void onDeleted(String key, String path, boolean deleted);
	}

	/**
	 * This is one shared instance, so a setter called on it changes it for every holder.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * ConcurrentHashMap rejects null keys. That is why hasItem and every setter check the key
	 * before touching the map.
	 */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	DeleteListener deleteListener;
	ServiceHolder.StatusListener statusListener;

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	boolean hasItem(String key)
	{
		return key != null && items.containsKey(key);
	}

	boolean isCached(String key)
	{
		return hasItem(key) && items.get(key).cached;
	}

	String getPath(String key)
	{
		return hasItem(key) ? items.get(key).path : "";
	}

	CacheItem getItem(String key)
	{
		// A missing key returns the one shared empty item. Writing to it would change what every
		// later miss returns.
		return hasItem(key) ? items.get(key) : CacheItem.empty();
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Setting the status an item already has changes nothing and tells no one. */
	void setStatus(String key, CacheItem.Status status)
	{
		if (key == null || (hasItem(key) && items.get(key).status == status)) {
			return;
		}
		// A new key counts as a change even for NONE, since hasItem was false. The item is created
		// and the listener is told.
		obtain(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	void setCached(String key, boolean cached)
	{
		if (key != null) {
			obtain(key).cached = cached;
		}
	}

	void setProgress(String key, int progress)
	{
		if (key != null) {
			obtain(key).progress = progress;
		}
	}

	void setPath(String key, String path)
	{
		if (key != null) {
			obtain(key).path = path;
		}
	}

	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorralio.sariswas/cache/audio").getAbsolutePath();
	}

	/** A file name in the cache directory from the key's hash, keeping the URL's extension. */
	String generatePath(String key)
	{
		// Example: ".../song.mp3" gives "song.mp3", and its dot is 4 from the end, so ".mp3" is
		// kept. ".backup" is 7 characters and is dropped.
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = (dot >= 0 && name.length() - dot <= 5) ? name.substring(dot) : "";
		return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + extension;
	}

	/** Adds the other map's entries that this one does not hold. */
	void merge(AudioCacheMap other)
	{
		// Entries already here win. The other map's items are shared, not copied, and
		// statusListener is not told of them.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			if (!items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
