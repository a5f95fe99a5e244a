package com.lorralio.sariswas;

import android.os.Environment;

public class StorageUtils
{
	/** True when external storage is mounted and readable. */
	static boolean isStorageAvailable()
	{
		String state = Environment.getExternalStorageState();
		// A read-only mount counts as available here, but isDownloadAllowed rejects it.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** True when external storage can be written to. */
	static boolean isDownloadAllowed()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
