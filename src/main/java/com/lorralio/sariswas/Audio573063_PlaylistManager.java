package com.lorralio.sariswas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 * The current playlist is cached in memory, so it does not need to be reloaded on every call.
 */
public class Audio573063_PlaylistManager extends IntentService
{
	////////////////
	//  Constants //
	////////////////

	/** The LOAD action tells the API to load the specified playlist. */
	private static final String ACTION_LOAD = "com.example.sariswas.Audio573063.PlaylistManager.action.LOAD";

	/** The EXPAND action tells the API to expand the currently cached playlist. */
	private static final String ACTION_EXPAND = "com.example.sariswas.Audio573063.PlaylistManager.action.EXPAND";

	/** The SAVE action tells the API to save the currently cached playlist. */
	private static final String ACTION_SAVE = "com.example.sariswas.Audio573063.PlaylistManager.action.SAVE";

	/** Tells the API to cancel what it is currently doing. */
	private static final String ACTION_CANCEL = "com.example.sariswas.Audio573063.PlaylistManager.action.CANCEL";

	/** A playlist has been loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** A playlist has been saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** A playlist has been expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** A playlist failed to load. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Some error occured. */
	private static final String BROADCAST_ERROR = "com.example.sariswas.Audio573063.PlaylistManager.broadcast.ERROR";

	/** Bundle extra key for the status. */
	private static final String EXTRA_STATUS = "com.example.sariswas.PlaylistManager.extra.STATUS";

	/** Bundle extra key for the filename to be loaded/saved. */
	private static final String EXTRA_FILENAME = "com.example.sariswas.PlaylistManager.extra.FILENAME";

	/** Bundle extra key for the playlist ID. */
	private static final String EXTRA_PLAYLIST_ID = "com.example.sariswas.PlaylistManager.extra.PLAYLIST_ID";

	/** Bundle extra key for a resource ID pointing to the files to be expanded. */
	private static final String EXTRA_FILES_RES_ID = "com.example.sariswas.PlaylistManager.extra.FILES_RES_ID";

	/** Bundle extra key for a resource ID pointing to the titles to be expanded. */
	private static final String EXTRA_TITLES_RES_ID = "com.example.sariswas.PlaylistManager.extra.TITLES_RES_ID";

	/** Bundle extra key for a resource ID pointing to the descriptions to be expanded. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.sariswas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Bundle extra key for a resource ID pointing to the track types to be expanded. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.sariswas.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Bundle extra key for determining if a playlist should be saved after it is expanded. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.sariswas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Bundle extra key for the maximum age (in milliseconds) of a playlist. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.sariswas.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Default maximum age (one day in msecs) for stale playlists. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = Audio573063_PlaylistManager.ONE_DAY_IN_MILLISECS;

	/** One day in milliseconds. */
	private static final long ONE_DAY_IN_MILLISECS = 60 * 60 * 24 * 1000;

	/** Shared preferences for playlist manager status. */
	private static final String SHARED_PREFS_NAME = "com.lorralio.sariswas.Audio573063.PlaylistManager";

	/** Preference key of the status. */
	private static final String PREF_STATUS = "STATUS";


	//////////////////////////
	//  Component Structure //
	//////////////////////////

	/** Base Action Prefix. */
	public static String getActionPrefix()
	{
		// This prefix matches the start of every ACTION_ and BROADCAST_ string in this class.
		return "com.example.sariswas.Audio573063.PlaylistManager.";
	}


	///////////////////////
	//  Member Variables //
	///////////////////////

	/**
	 * Playlist manager status.
	 * The status is also stored in SharedPreferences, so that other components can read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The playlist that is presently in memory. This is what is used by other classes.
	 * It is cached, so it does not need to be reloaded on every call.
	 */
	private static Playlist currentPlaylist;


	/** Set when a cancel request has been received. */
	private volatile boolean cancelled;

	/** Local broadcaster. */
	private LocalBroadcastManager broadcaster;


	////////////////
	//  Realizers //
	////////////////

	public Audio573063_PlaylistManager()
	{
		// The name is used for the IntentService worker thread.
		super("Audio573063_PlaylistManager");
	}

	/** Called when the playlist manager service is created. */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every result is sent through this in-process local broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** Called when the playlist manager service is about to be destroyed. */
	@Override
	public void onDestroy()
	{
		// While saving, the loader is the one writing the file, so it is not cancelled here.
		if(status != PlaylistStatus.SAVING && loader != null)
		{
			if(loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if(expander != null)
		{
			if(expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Called by the system to start the service.
	 * Do not call this method directly.
	 * 
	 * @param intent The Intent supplied to startService(Intent)
	 * @param flags Additional data about this start request.
	 * Currently either 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
	 * @param startId A unique integer representing this specific request to start.
	 * Use with stopSelfResult(int).
	 * 
	 * @return The return value indicates what semantics the system should use for the service's current started state.
	 * It may be one of the constants associated with the android.app.Service#START_CONTINUATION_MASK bits.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued. Handling cancel here
		// lets it take effect while onHandleIntent is still busy with an earlier intent.
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		// The cancel intent is still queued by super, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called after the start request has been processed.
	 * Subclasses should handle commands on their own thread.
	 * This method is invoked sequentially, not concurrently.
	 * 
	 * @param intent The Intent supplied to startService(Intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents arrive one at a time on the single worker thread, so actions never overlap each
		// other.
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Record the current status so that other components can see it.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the maximum age defaults to one day. createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// If the filename is not valid, we cannot load
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					// An empty filename produces the generic error broadcast, not
					// PLAYLIST_NOT_LOADED.
					return;
				}

				// Load the playlist.
				Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading and takes precedence over any playlist
				// that was returned.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(loadedPlaylist != null)
				{
					// At this point, the playlist is completely loaded. We shall broadcast this fact.
					if(loadedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is updated before the broadcast, so receivers can read it with
						// getCurrentPlaylist.
						currentPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					// The playlist could not be loaded, so broadcast the error message
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carries the reason for the failure, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// This command takes the currently cached playlist and expands it.
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist current = currentPlaylist;

				// We cannot expand a missing playlist
				if(current == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist newPlaylist = null;
				String playlistId = current.id;
				int newFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int newTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int newDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int newTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still reads the flag here. savePlaylist then rejects the null
				// name and reports ERROR_SAVING.
				if(!"".equals(filename))
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if(this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
				}
				else if(current != null)
				{
					Resources resources = this.getResources();
					if(resources != null)
					{
						this.expander = new Playlist.PlaylistExpander(current.id, current.name);
						if(this.expander != null)
						{
							// All four resource ID extras must name string arrays. A missing extra
							// defaults to 0, and getStringArray rejects that with
							// Resources.NotFoundException.
							String[] newFiles = resources.getStringArray(newFilesResId);
							String[] newTitles = resources.getStringArray(newTitlesResId);
							String[] newDescriptions = resources.getStringArray(newDescriptionsResId);
							String[] newTrackTypes = resources.getStringArray(newTrackTypesResId);
							// The expanded playlist takes its settings, metadata, source and
							// extras from the cached one.
							this.expander.settings = current.settings;
							this.expander.metadata = current.metadata;
							this.expander.source = current.source;
							this.expander.extras = current.extras;
							newPlaylist = this.expander.expand(newFiles, newTitles, newDescriptions,
								newTrackTypes).build();
						}
					}
				}

				// If we have been cancelled, then nothing else matters...
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// If the expansion succeeded, publish the new playlist.
				if(newPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);

					// At this point, the playlist is completely expanded. Broadcast the fact.
					if(newPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is replaced before the broadcast, so receivers see the
						// expanded playlist.
						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}

					// If the new playlist needs to be saved, then...
					if(saveAfterExpanding)
					{
						// The save runs only after the expanded broadcast has been sent.
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					// An error occured
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// This command takes the currently cached playlist and saves it.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist current = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is cached, savePlaylist reports ERROR_SAVING.
				savePlaylist(current, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}

	/** Broadcasts an error message on behalf of ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE. */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure kind from the status name, because the filename and ID are
		// optional.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Saves a playlist to the specified filename.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The filename to save the playlist as.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Only a valid playlist with a valid filename can be saved
		if(playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Storing the writer in loader lets onDestroy and cancel see that a save is in
			// progress.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}
			try
			{
				loader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
				DataOutputStream output = null;
				try
				{
					output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					loader.write(output);
					loader.state = Playlist.PlaylistLoader.LoadState.FINISHED;
				}
				catch(IOException ex)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
					throw ex;
				}
				finally
				{
					// Flush and close run even when writing fails, and close even when flushing
					// fails. An IOException from either also reaches the outer catch.
					if(output != null)
					{
						try
						{
							output.flush();
						}
						finally
						{
							output.close();
						}
					}
				}

				// The playlist was written, so signal the fact
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			catch(IOException ioex)
			{
				ioex.printStackTrace();
			}
		}

		// This is reached on invalid input or on an IOException. A successful save returns
		// earlier.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Creates a load intent with the specified filename. */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio573063_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/** Loads a playlist with the specified max age (which is enforced only if it is positive) and returns it. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The current time is taken before loading, so time spent loading is not counted
				// in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled())
				{
				}
				else if(loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long ageMillis = (now - loader.timestamp);

					// Reject the playlist if it is older than allowed
					if(maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}

					// At this point, the playlist has been freshly loaded, now turn it into the main playlist
					loadedPlaylist = new Playlist(loader, this);
					this.setStatus(PlaylistStatus.FRESH);

					// Hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			}
			catch(FileNotFoundException fnfex)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioex)
			{
				ioex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Sets the status.
	 * The status is recorded to SharedPreferences so that it can be read without this service running.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is written first and then committed synchronously, so getStatus in other
		// components sees the change at once.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit;
		if(prefs != null)
		{
			edit = prefs.edit();
			if(edit != null)
			{
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Gets the status from SharedPreferences without having to rely on this intent service being created, especially when the intent service may be about to be created and we would like
	 * to see it before then.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Loads or saves the playlist file. */
	private volatile Playlist.PlaylistLoader loader;

	/** Expands the cached playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/** Gets the current playlist. */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/** Sees if the manager is expanding */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/** Sees if the manager is loading */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here, and isSaving also treats it as saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Sees if the manager is saving */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
