/*
 * Drives one MediaPlayer through the Preparing, Playing, Paused and Stopped states, and copies
 * each state change into the current playlist and a STATE_CHANGED broadcast. Each new track
 * releases the old player and builds a fresh one that prepares asynchronously. onPrepared starts
 * it, and onCompletion asks the playlist whether to advance. A static reference to the running
 * instance lets the playlist reload callbacks swap in a new copy of the playlist on the main
 * thread while keeping the current track.
 */
package com.lorralio.sariswas;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: bundled assets from the playlist's folder, or URLs.
 * Clients bind to it and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions, and follow
 * it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.example.sariswas.audio.action.";
	private static final String BROADCAST_PREFIX = "com.example.sariswas.broadcast.";
	private static final String EXTRA_PREFIX = "com.example.sariswas.extra.";

	/** The running service, which takes over a reloaded copy of its playlist. */
	private static AudioService instance;

	/**
	 * Index that setAutoPlay starts from; nothing in this class assigns it.
	 */
	int startIndex;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * Kept apart from the playlist so that the service still has a repeat mode when the playlist
	 * carries none.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// The latest created instance, which takeOver reads to find the service.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		stop();
		// The reference is cleared only while it still points here, so a reference set by another
		// instance stays.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			// Resumes instead of restarting when the player is paused and PLAY has no index or the
			// current one. Example: paused on track 2, PLAY with index 2 or with no index resumes,
			// while PLAY with index 3 starts track 3.
			if (state == PlaybackState.Paused && playlist != null && (index < 0 || playlist.isCurrentIndex(index))) {
				player.start();
				setState(PlaybackState.Playing);
			}
			else {
				// A missing index (-1) starts the first track.
				play(Math.max(index, 0));
			}
		}
		else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getPrevAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		// With START_NOT_STICKY, the service is not recreated with a null intent after the process
		// is killed; a null intent is still tolerated above.
		return START_NOT_STICKY;
	}

	String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

	String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

	String getStopAction() { return ACTION_PREFIX + "STOP"; }

	String getPrevAction() { return ACTION_PREFIX + "PREV"; }

	String getNextAction() { return ACTION_PREFIX + "NEXT"; }

	/** Plays the playlist's track at the index. */
	private void play(int index)
	{
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// The old player is released before a new one is created, so at most one player exists at
		// a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Sent before the source is set, so listeners learn of the new track even when opening it
		// fails.
		broadcast("TRACK_CHANGED", null, null);
		try {
			if (item.isAsset()) {
				// An asset is played through its descriptor's range inside the package, and the
				// descriptor is closed once setDataSource returns.
				try (AssetFileDescriptor file = getAssets().openFd(item.getAssetPath(playlist.folder))) {
					player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				}
			}
			else {
				player.setDataSource(item.url);
			}
			setState(PlaybackState.Preparing);
			broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getTrackTitle());
			// Preparation ends in onPrepared, or in onError if the source cannot be played.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			// A missing asset, a bad URL and an illegal player state all end here, leaving the
			// service Stopped and sending an ERROR broadcast.
			fail(getString(R.string.error_playing_track, item.title));
		}
	}

	private void stop()
	{
		releasePlayer();
		// Stopping twice sends only one STATE_CHANGED.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	private void fail(String message)
	{
		releasePlayer();
		// Unlike stop, fail always broadcasts Stopped, even when already stopped, before the ERROR
		// message.
		setState(PlaybackState.Stopped);
		broadcast("ERROR", "ERROR_MESSAGE", message);
	}

	private void releasePlayer()
	{
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null) {
			// Keeps playlist.state in step, so anything else holding the playlist sees the
			// playback state.
			playlist.state = newState;
		}
		broadcast("STATE_CHANGED", "STATE", newState.name());
	}

	private void broadcast(String what, String extra, String value)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extra != null) {
			intent.putExtra(EXTRA_PREFIX + extra, value);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end the playlist's repeat mode says whether and what plays next. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// AUTOMATIC lets the playlist apply its repeat mode. When the playlist reports no next
		// track, playback stops and the player is released.
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail(getString(R.string.error_playing_track, (currentItem != null) ? currentItem.title : ""));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and advance the playlist.
		return true;
	}

	void setAutoPlay(boolean autoPlay)
	{
		// Only a stopped service with a playlist starts playing; a paused or playing one is left
		// alone.
		if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
			play(startIndex);
		}
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null) {
			// The service keeps its current repeat mode when the new playlist has none.
			if (playlist.repeatMode != null) {
				repeatMode = playlist.repeatMode;
			}
			playlist.state = state;
		}
	}

	PlaybackState getState()
	{
		return state;
	}

	boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	boolean isStreaming()
	{
		return isPlaying() && currentItem != null && currentItem.isRemote();
	}

	boolean hasTrack()
	{
		return currentItem != null && state != PlaybackState.Stopped;
	}

	/** The position in milliseconds, or -1 when no track is ready. */
	int getPosition()
	{
		// While the player is Preparing or Stopped its position is not read, and -1 is returned.
		return (player != null && (isPlaying() || isPaused())) ? player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, or -1 when no track is ready. */
	int getDuration()
	{
		return (player != null && (isPlaying() || isPaused())) ? player.getDuration() : -1;
	}

	void seekTo(int position)
	{
		// Seeks are ignored until the track has been prepared.
		if (player != null && (isPlaying() || isPaused())) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			broadcaster.sendBroadcast(intent);
		}
	}

	String getTrackTitle()
	{
		return (currentItem != null) ? currentItem.title : "";
	}

	AudioItem getCurrentItem()
	{
		return currentItem;
	}

	void setRepeatMode(Playlist.RepeatMode mode)
	{
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	static void onPlaylistLoaded(Playlist loaded)
	{
		takeOver(loaded);
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		takeOver(expanded);
	}

	/** A running service playing the same playlist takes the new copy, on the main thread. */
	private static void takeOver(final Playlist list)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only a different object that describes the same playlist is taken; the identical
				// object and any other playlist are ignored.
				if (service != null && list != null && list.isSameAs(service.playlist) && list != service.playlist) {
					int index = service.playlist.getCurrentIndex();
					// If the old index no longer points at the playing track in the new copy, the
					// track is looked up with AudioItem.equals, which compares URL, title,
					// description and type.
					if (!AudioItem.isSameTrack(list.getItem(index), service.currentItem)) {
						index = list.items.indexOf(service.currentItem);
					}
					list.setCurrentIndex(index);
					// setPlaylist copies the service's state into the new copy and adopts the
					// copy's repeat mode if it has one.
					service.setPlaylist(list);
				}
			}
		});
	}
}
