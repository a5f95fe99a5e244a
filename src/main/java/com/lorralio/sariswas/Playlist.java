/*
 * Keeps tracks, a current index and repeat and shuffle settings, and works out which track comes
 * next or before. next and previous walk a play order that is either the list's own order or a
 * shuffled permutation of its indices. PlaylistExpander builds a playlist from parallel arrays of
 * track fields, and PlaylistLoader reads it from and writes it to a JSON file in app storage. Each
 * has a volatile state that, once CANCELLED, stops its work between steps. hasSaved caches whether
 * the file exists, and write clears that cache.
 */
package com.lorralio.sariswas;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list of tracks with a current index, a shuffle order and repeat and shuffle modes. */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum SourceType { AUTOMATIC }

	/** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** The file the screen's playlist is saved in. */
	static final String FILENAME = "Audio573063_playlist.json";

	/**
	 * Null means not yet checked; hasSaved fills it and invalidateCache clears it.
	 */
	private static Boolean saved;

	String name;
	String id;
	String baseArrayName;
	String folder = "";
	List<AudioItem> items = new ArrayList<>();
	List<Integer> shuffleOrder;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	SourceType sourceType = SourceType.AUTOMATIC;
	String activityClass;
	AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	String settings;
	String metadata;
	String source;
	String extras;
	/**
	 * -1 means no track is chosen; next from here starts at the first track of the play order.
	 */
	private int currentIndex = -1;

	Playlist()
	{
	}

	/** The playlist a loader has read. */
	Playlist(PlaylistLoader loader, Context context)
	{
		// The loaded item list is shared, not copied. The shuffle order is not saved, so SHUFFLE
		// gets a new one.
		Playlist read = loader.playlist;
		name = read.name;
		id = read.id;
		baseArrayName = read.baseArrayName;
		folder = read.folder;
		items = read.items;
		shuffleMode = read.shuffleMode;
		repeatMode = read.repeatMode;
		activityClass = read.activityClass;
		settings = read.settings;
		metadata = read.metadata;
		source = read.source;
		extras = read.extras;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
	}

	/** Whether the screen's playlist file exists; the answer is kept until invalidateCache. */
	static boolean hasSaved(Context context)
	{
		if (saved == null) {
			saved = context.getFileStreamPath(FILENAME).exists();
		}
		return saved;
	}

	static void invalidateCache()
	{
		saved = null;
	}

	int size()
	{
		return items.size();
	}

	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		// An out-of-range index is ignored and the current track stays as it was.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index)
	{
		return index == currentIndex && isValidIndex(index);
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** The track's file or URL, which is also its cache key. */
	String getTrackFile(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	boolean isSameAs(Playlist other)
	{
		// Playlists without an id never count as the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** Makes a new random shuffle order. */
	void shuffle()
	{
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	/** The order tracks play in: the shuffle order when shuffling, else the list's. */
	private List<Integer> order()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A missing order, or one built for another number of tracks, is rebuilt so every
			// index in it is in range.
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track and returns whether there is one. When a track ends, ONE_TRACK stays
	 * on it; after the last track only ALL_TRACKS goes back to the first.
	 */
	boolean next(AdvanceMode mode)
	{
		if (items.isEmpty()) {
			return false;
		}
		// Only an automatic advance repeats the track; a manual skip under ONE_TRACK moves on as
		// usual.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = order();
		// indexOf gives -1 when there is no current track, making position 0. With order [2,0,1]
		// and currentIndex 0, position is 2 and track 1 is next. Past the end only ALL_TRACKS
		// wraps; otherwise currentIndex is left as it was.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track; before the first only ALL_TRACKS goes round to the last. */
	boolean previous()
	{
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> order = order();
		// With no current track, indexOf gives -1 and position -2, so the branch below goes to the
		// last track of the order. From the first track under OFF it returns false.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Builds a playlist from the resource arrays of its tracks. */
	public static class PlaylistExpander
	{
		public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

		String id;
		String name;
		String baseArrayName;
		SourceType sourceType = SourceType.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String activityClass;
		String settings;
		String metadata;
		String source;
		String extras;
		/**
		 * Volatile so a cancel from another thread is seen by setTracks and expand.
		 */
		volatile ExpandState state = ExpandState.PENDING;
		private final List<AudioItem> items = new ArrayList<>();

		PlaylistExpander(Context context)
		{
			name = context.getString(R.string.Audio573063_activity_title);
		}

		PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			items.clear();
			// The files array sets the count, and the loop stops at a cancel, leaving a partial
			// list. Shorter titles, descriptions or types arrays give empty text or a null type
			// name for the missing entries.
			for (int i = 0; i < files.length && state != ExpandState.CANCELLED; i++) {
				items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
						(i < descriptions.length) ? descriptions[i] : "", AudioItem.Type.fromName((i < types.length) ? types[i] : null)));
			}
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = ExpandState.RUNNING;
			setTracks(files, titles, descriptions, types);
			// A cancel that arrived during setTracks stays CANCELLED instead of being overwritten.
			if (state == ExpandState.RUNNING) {
				state = ExpandState.EXPANDED;
			}
			return this;
		}

		/** The id defaults to the base array name; its folder part names the tracks' asset folder. */
		Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = (id != null) ? id : baseArrayName;
			playlist.name = name;
			playlist.baseArrayName = baseArrayName;
			// The folder is the id up to its last slash: "a/b/c" gives "a/b", and an id without a
			// slash gives "".
			playlist.folder = (playlist.id != null && playlist.id.contains("/")) ? playlist.id.substring(0, playlist.id.lastIndexOf('/')) : "";
			// Copied so later setTracks calls on this expander leave built playlists alone.
			playlist.items = new ArrayList<>(items);
			playlist.sourceType = sourceType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClass = activityClass;
			playlist.settings = settings;
			playlist.metadata = metadata;
			playlist.source = source;
			playlist.extras = extras;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		void cancel()
		{
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}
	}

	/** Reads and writes a playlist file (JSON). */
	public static class PlaylistLoader
	{
		public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		volatile LoadState state = LoadState.PENDING;
		long timestamp;
		Playlist playlist;

		PlaylistLoader()
		{
		}

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		void load(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			StringBuilder text = new StringBuilder();
			try (FileInputStream in = context.openFileInput(filename); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				char[] buffer = new char[4096];
				int n;
				// Cancel is checked after each read of up to 4096 chars and makes load return with
				// playlist unchanged.
				while ((n = reader.read(buffer)) > 0 && state != LoadState.CANCELLED) {
					text.append(buffer, 0, n);
				}
			}
			if (state == LoadState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				Playlist read = new Playlist();
				// timestamp, items and each track's url are required, and reading them throws when
				// they are missing. Other fields fall back to defaults, and an unknown mode name
				// makes valueOf throw IllegalArgumentException.
				timestamp = json.getLong("timestamp");
				read.name = json.optString("name", null);
				read.id = json.optString("id", null);
				read.baseArrayName = json.optString("baseArrayName", null);
				read.folder = json.optString("folder", "");
				read.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				read.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				read.activityClass = json.optString("activityClass", null);
				read.settings = json.optString("settings", null);
				read.metadata = json.optString("metadata", null);
				read.source = json.optString("source", null);
				read.extras = json.optString("extras", null);
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					read.items.add(new AudioItem(track.getString("url"), track.optString("title"),
							track.optString("description"), AudioItem.Type.fromName(track.optString("type"))));
				}
				// Published only after every field has parsed, so a failure leaves the previous
				// playlist in place.
				playlist = read;
				state = LoadState.FINISHED;
			}
			catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		void write(DataOutputStream output) throws IOException
		{
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				// org.json drops a key whose value is null, so null fields are left out of the
				// file and load's defaults read them back as null.
				json.put("name", playlist.name);
				json.put("id", playlist.id);
				json.put("baseArrayName", playlist.baseArrayName);
				json.put("folder", playlist.folder);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("activityClass", playlist.activityClass);
				json.put("settings", playlist.settings);
				json.put("metadata", playlist.metadata);
				json.put("source", playlist.source);
				json.put("extras", playlist.extras);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("url", item.url);
					track.put("description", item.description);
					// Stored as the lower-case enum name, which load passes to
					// AudioItem.Type.fromName.
					track.put("type", item.type.name().toLowerCase());
					tracks.put(track);
				}
				json.put("items", tracks);
				output.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
			// Reached only after a successful write, so the next hasSaved looks at the file again.
			invalidateCache();
		}

		boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}
	}
}
