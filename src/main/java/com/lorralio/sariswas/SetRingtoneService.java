/*
 * Runs on the IntentService worker thread. It reads the track, folder and sound type from the
 * intent's extras and inserts a media-store row flagged for that type. It then streams the track
 * from the app's assets or its URL into the row and makes it the default. The outcome goes out as
 * a local broadcast: RINGTONE_SET on success, or ERROR with a message.
 */
package com.lorralio.sariswas;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Registers a track with the media store as a ringtone, notification or alarm sound in that shared
 * folder, copies the track into it and makes it the default sound of that kind.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.example.sariswas.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
		try {
			// The display name is the part of the URL after its last slash, and an .mp3 ending
			// picks audio/mpeg over audio/x-wav.
			String name = item.url.substring(item.url.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".mp3") ? "audio/mpeg" : "audio/x-wav");
			// Notification and alarm types go to their own shared folders; any other type goes to
			// the ringtones folder.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException(getString(R.string.unable_to_write_file, name));
			}
			try (InputStream in = item.isAsset() ? getAssets().open(item.getAssetPath(folder))
					: new URL(item.url).openStream(); OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			}
			catch (IOException e) {
				// A failed copy removes the inserted row so no empty entry is left in the media
				// store, then rethrows to the handler below.
				getContentResolver().delete(uri, null, null);
				throw e;
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException | RuntimeException e) {
			broadcast = new Intent(PREFIX + "ERROR");
			broadcast.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		// Receivers must list CATEGORY_DEFAULT in their filter to get this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
