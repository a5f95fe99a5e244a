/*
 * Saves an in-memory audio cache map to app-private storage while running as a foreground service.
 * A caller first registers the map with AudioCacheService under a file name and then starts this
 * service with that name. The service looks the map up and writes it in the binary layout that
 * AudioCacheLoader.read expects. It then sends a local broadcast ending in SAVED or ERROR that
 * carries the file name.
 */
package com.lorralio.sariswas;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/** Writes the cache map registered under a file name to that file. */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The notification goes up in onCreate, before the first intent is handled.
		showSavingNotification(this);
	}

	/** A cache service started as a foreground service shows the cache's notification while it works. */
	static void showSavingNotification(Service service)
	{
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.saving_cache)).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.sariswas.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
		// ERROR is the default, so both a name with no registered map and a failed write report
		// ERROR.
		String result = "ERROR";
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.example.sariswas.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.sariswas.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Writes the map's entries: their count, then key, path, cached flag, status and progress. */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE replaces any earlier content of the file, so each save holds the whole map
		// and not an append.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)))) {
			out.writeInt(map.items.size());
			for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
				CacheItem item = entry.getValue();
				// writeUTF throws an IOException for a string longer than 65535 encoded bytes,
				// which onHandleIntent reports as ERROR.
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
	}
}
