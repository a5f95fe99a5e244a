/*
 * Fetches a Shoutcast server's stats page on a background thread, parses its seven comma-separated
 * fields into a TrackResult and, back on the main thread, hands the result to the listener.
 * doInBackground records failures in two fields: error for network and HTTP failures, and
 * invalidHtml for a body that does not parse. onPostExecute checks them in that order to choose
 * which listener method runs.
 */
package com.lorralio.sariswas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast stats page (/7.html on the stream's server), whose body is
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
public class MetadataLoaderTask extends TrackInfoTask<String>
{
	/** Receives metadata loaded for an item. */
	interface ResultListener
	{
		void onMetadataLoaded(TrackMetadata metadata);

		void onLoadError(String title, int errType);
	}

	private final ShoutcastMetadataListener listener;
	private String invalidHtml;

	public MetadataLoaderTask(ShoutcastMetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(String... urls)
	{
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// Shoutcast servers answer the stats page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				error = "HTTP " + code;
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					body.write(buffer, 0, n);
				}
			}
			String html = body.toString("UTF-8");
			// Tags are stripped first, and the limit of 7 keeps commas inside the song title, so
			// "12,1,40,100,30,128,Artist, Song" gives a seventh field of "Artist, Song".
			String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
			try {
				TrackResult result = new TrackResult();
				result.currentListeners = Integer.parseInt(fields[0].trim());
				result.serverStatus = Integer.parseInt(fields[1].trim());
				result.peakListeners = Integer.parseInt(fields[2].trim());
				result.maxListeners = Integer.parseInt(fields[3].trim());
				result.uniqueListeners = Integer.parseInt(fields[4].trim());
				result.bitrate = Integer.parseInt(fields[5].trim());
				result.songTitle = fields[6].trim();
				return result;
			}
			catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				invalidHtml = html;
				return null;
			}
		}
		catch (IOException e) {
			error = String.valueOf(e.getMessage());
			return null;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackResult result)
	{
		if (error != null) {
			listener.onErrorDownloadingMetadata(error);
		}
		else if (invalidHtml != null) {
			listener.onInvalidDataReceived(invalidHtml);
		}
		else {
			listener.onMetadataRetrieved(result);
		}
	}
}
