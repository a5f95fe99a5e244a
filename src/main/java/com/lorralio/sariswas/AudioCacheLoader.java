/*
 * Loads a saved audio cache file on a worker thread and registers the resulting map with
 * AudioCacheService under the file's name. It then sends a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and passes on the request's
 * MERGE_AND_DELETE flag, which defaults to false.
 */
package com.lorralio.sariswas;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache file into a map and registers it under the file's name. */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.sariswas.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerMap(filename, read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			// This catch comes before the general one because a missing file is also an
			// IOException, so a missing file is reported as FILE_NOT_FOUND and not as ERROR.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.sariswas.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.sariswas.extra.FILENAME", filename);
		broadcast.putExtra("com.example.sariswas.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.sariswas.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Reads what AudioCacheSaver.write wrote. */
	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// Fields are read in the exact order AudioCacheSaver.write writes them, so any change
			// to that order there must be made here too.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String key = in.readUTF();
				map.setPath(key, in.readUTF());
				map.setCached(key, in.readBoolean());
				// An unknown status name makes valueOf throw IllegalArgumentException, which
				// onHandleIntent reports as ERROR.
				map.setStatus(key, CacheItem.Status.valueOf(in.readUTF()));
				map.setProgress(key, in.readInt());
			}
		}
		return map;
	}
}
