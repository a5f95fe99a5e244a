package com.lorralio.sariswas;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared folder for ringtones, notification or alarm sounds, registers it
 * with the media store as that kind of sound and makes it the default one.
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
			String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
			try (InputStream in = item.isAsset() ? getAssets().open((folder != null && folder.length() > 0) ? folder + '/' + item.url : item.url)
					: new URL(item.url).openStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, file.getName().endsWith(".mp3") ? "audio/mpeg" : "audio/x-wav");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) {
				throw new IOException(getString(R.string.unable_to_write_file, file.getAbsolutePath()));
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException | RuntimeException e) {
			broadcast = new Intent(PREFIX + "ERROR");
			broadcast.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
