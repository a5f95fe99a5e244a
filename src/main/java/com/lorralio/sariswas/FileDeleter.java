/*
 * Deletes a list of files on a background thread and reports one combined result to an optional
 * listener on the main thread.
 */
package com.lorralio.sariswas;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells its listener whether every file went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	interface Listener
	{
		void onFinished(boolean success);
	}

	private final Listener listener;

	public FileDeleter(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that is already gone counts as deleted, and one failure does not stop the
			// remaining deletions.
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (listener != null) {
			listener.onFinished(success);
		}
	}
}
