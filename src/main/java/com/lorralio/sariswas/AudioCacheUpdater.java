/*
 * Marks one key as downloaded in a named cache file and rewrites that file, on a worker thread
 * while the saving notification is shown. It uses the map already registered with
 * AudioCacheService when there is one, so the in-memory copy sees the change too. Otherwise it
 * reads the file, and it starts an empty map when the file does not exist yet.
 */
package com.lorralio.sariswas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download in a cache file that is not the current one, and saves that file. */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showSavingNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents with any other action are dropped without a broadcast.
		if (!"com.example.sariswas.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.example.sariswas.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.sariswas.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra("com.example.sariswas.extra.PATH"));
			map.setCached(key, true);
			// Through setStatus, a status listener on a registered map is told of the change
			// unless the key was already DOWNLOADED.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		}
		catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.sariswas.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request, including the key and path, is copied so receivers can tell
		// which download was recorded.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
