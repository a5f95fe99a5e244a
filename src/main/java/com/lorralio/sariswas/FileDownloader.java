/*
 * Copies an HTTP resource to a file on a worker thread, handling queued requests one at a time. It
 * reports each step as a local broadcast that carries the request's extras. A cancel skips the
 * queue: onStartCommand records a cancel time for the URL on the main thread. The worker checks
 * that time before starting a download and between chunks, so a queued or running download of that
 * URL stops. Data goes to a .part file that is renamed into place only after the whole body has
 * been read.
 */
package com.lorralio.sariswas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL into a file, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops downloads of that URL requested before it.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.example.sariswas.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.example.sariswas.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.example.sariswas.extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = "com.example.sariswas.extra.TIMESTAMP";

	/** Cancel times by URL. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel is taken here, on the main thread, so it reaches a download that is running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
			// A cancel without a timestamp uses the current time, so it stops every request for
			// that URL that was stamped earlier.
			cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		// The cancel intent still enters the queue, where onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
		// A request stamped at or before the cancel time is cancelled, and a later one is not. A
		// request with no timestamp counts as 0, so any cancel for its URL cancels it. Example:
		// with a cancel at 1500, a request stamped 1000 is cancelled and one stamped 2000 runs.
		return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
	}

	private void broadcast(Intent request, String what, String errorMessage)
	{
		Intent broadcast = new Intent("com.example.sariswas.FileDownloader.broadcast." + what);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		if (errorMessage != null) {
			broadcast.putExtra("com.example.sariswas.extra.ERROR_MESSAGE", errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String from = request.getStringExtra(EXTRA_FROM_URI);
		String to = request.getStringExtra(EXTRA_TO_PATH);
		if (ACTION_CANCEL.equals(request.getAction()) || from == null || to == null) {
			return;
		}
		if (isCancelled(request)) {
			broadcast(request, "CANCELLED", null);
			return;
		}
		File file = new File(to);
		// An existing file is reported as DOWNLOADED without opening a connection, unless
		// OVERWRITE is set.
		if (file.exists() && !request.getBooleanExtra("com.example.sariswas.extra.OVERWRITE", false)) {
			broadcast(request, "DOWNLOADED", null);
			return;
		}
		broadcast(request, "DOWNLOADING", null);
		// The file is written under a temporary name, so a file at the path is always complete.
		File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = request.getStringExtra("com.example.sariswas.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status of 400 or above ends the request with the code as its error message; the
			// finally block still disconnects.
			if (code >= 400) {
				broadcast(request, "ERROR", "HTTP " + code);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra("com.example.sariswas.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lowercased, so
			// "Audio/MPEG; charset=x" is checked as "audio/mpeg".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
				broadcast(request, "ERROR", getString(R.string.error_unacceptable_type, type));
				return;
			}
			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) > 0) {
					// Checked before each chunk is written, so a cancel stops a running download
					// within one 16 KB read. The partial file is closed before it is deleted.
					if (isCancelled(request)) {
						out.close();
						part.delete();
						broadcast(request, "CANCELLED", null);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					Intent progress = new Intent(request);
					progress.putExtra("com.example.sariswas.extra.PROGRESS_BYTES", done);
					progress.putExtra("com.example.sariswas.extra.TOTAL_BYTES", total);
					// A PROGRESS broadcast follows every chunk and carries the running byte count.
					broadcast(progress, "PROGRESS", null);
				}
			}
			// The complete file appears at the target path only through this rename. If the rename
			// fails, the catch below removes the .part file.
			if (!part.renameTo(file)) {
				throw new IOException(getString(R.string.unable_to_write_file, to));
			}
			broadcast(request, "DOWNLOADED", null);
		}
		catch (IOException e) {
			part.delete();
			broadcast(request, "ERROR", e.getMessage());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
