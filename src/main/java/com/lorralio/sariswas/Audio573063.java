/*
 * Runs a music-player screen that lists tracks and mirrors the state of a separately running
 * playback service. onCreate builds the controls and the track list, then gets the playlist in one
 * of two ways: it asks the playlist-manager service to load the saved JSON file, or it builds the
 * list straight from resource arrays. onStart binds the audio and cache services and registers
 * four local broadcast receivers, and onStop undoes both. The service connection and the receivers
 * hand the playlist to the service and keep the seek bar, title, buttons and mode indicators in
 * step with it. CacheSyncTask reconciles each row's cache status on a background thread.
 * Context-menu actions set ringtones, share, cache, delete, rewind or show track info, some of
 * them after a permission round trip.
 */
package com.lorralio.sariswas;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Passes itself as the click listener for the player buttons, and as both item listeners to the
 * PlaylistAdapter that refreshPlaylistAdapter creates.
 */
public class Audio573063 extends AndromoActivity implements View.OnClickListener,
										   						PlaylistAdapter.OnItemClickListener,
										   						PlaylistAdapter.OnItemContextListener {

	/**
	 * These codes are used both as the pending ringtone kind and as the permission request code,
	 * so onRequestPermissionsResult can tell which sound type to set once storage access is
	 * granted.
	 */
	private final static int PERMISSION_REQUEST_RINGTONE = 1;
	private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
	private final static int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings page; onActivityResult matches on it to resume
	 * the pending ringtone request.
	 */
	private final static int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Age limit handed to loadPlaylist: 86400000 ms is 24 hours. onCreate passes 0 instead when
	 * the track info dialog is shown or being fetched.
	 */
	private final static long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Context-menu group ids choose the action in onContextItemSelected, while each item id
	 * carries the track index the action applies to.
	 */
	private final static int MENU_GROUP_RINGTONE = 1;
	private final static int MENU_GROUP_NOTIFICATION = 2;
	private final static int MENU_GROUP_ALARM = 3;
	private final static int MENU_GROUP_SHARE = 4;

	private final static int MENU_GROUP_TRACK_INFO = 6;

	// cache functionality
	private final static int MENU_GROUP_CACHE_AND_PLAY = 11;
	private final static int MENU_GROUP_CACHE = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_DELETE = 19;

	// player control
	private final static int MENU_GROUP_PLAY = 14;
	/**
	 * Playback groups all act on the menu item id as a track index; pause, stop and rewind also
	 * check that this index is the current track of the list the service is playing.
	 */
	private final static int MENU_GROUP_PLAY_TRACK = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_REWIND = 18;

	/**
	 * START is the action of the bind intent built in onStart; PLAY is the action of the deferred
	 * intent that plays a track once cache-and-play finishes its download.
	 */
	private final static String AUDIO_SERVICE_START_ACTION = "com.example.sariswas.audio.action.START";
	private final static String AUDIO_SERVICE_PLAY_ACTION  = "com.example.sariswas.audio.action.PLAY";

	/**
	 * The first three keys live in the activity's own preferences (getPreferences(MODE_PRIVATE));
	 * the autoplay keys are read as extras from the launching intent.
	 */
	private final static String KEY_PENDING_LIST_SCROLL_INDEX = "listIndex";
	private final static String KEY_PLAYBACK_STATE = "playerState";
	private final static String KEY_CURRENT_TRACK = "currentTrack";
	private final static String KEY_PENDING_AUTOPLAY_TRACK = "AutoPlayTrack";
	private final static String KEY_PENDING_AUTOPLAY_FROM_NOTIFICATION = "fromNotification";

	/**
	 * These keys live in the named file returned by the no-argument getPreferences and store enum
	 * names, which getRepeatMode and getShuffleMode turn back with valueOf.
	 */
	private final static String KEY_REPEAT_MODE = "REPEAT_MODE";
	private final static String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Keys of the saved-instance bundle, written in onSaveInstanceState and read back in onCreate.
	 */
	private final static String KEY_STATUS_TEXT = "StatusText";
	private final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";


	/**
	 * Holds the item whose info was being fetched, as a Parcelable, so a recreated activity can
	 * restart the fetch.
	 */
	private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
	private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog flow; the fetch for a track
	 * starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;

	/**
	 * Static helper shared by every instance; only isParentReachable uses it here.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * Last toolbar swatch color; onToolbarSwatchReady stores it and paints the music controls
	 * background with it.
	 */
	private int toolbarColor;

	/**
	 * Mirrors the text last passed to setTrackTitle, even when the title view is missing. Other
	 * code compares it with the no_track string to decide whether a new title may replace the
	 * current one.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy, but not cleared on disconnect, so most
	 * callers test it for null before use.
	 */
	private AudioService audioService;

	// Broadcast Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Tracks whether cacheServiceConnection is bound; CacheSyncTask does nothing while
	 * audioCacheService is null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Local Broadcast Manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds at most one running cache sync; updateCacheStatus cancels the previous task before
	 * starting the next.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Text shown in the track info dialog. showTrackInfo fills it, the instance bundle carries it
	 * across recreation, and onPrepareDialog hides each section whose string is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata fetch for this item is requested or running. Every listener
	 * outcome clears it again, and onCreate treats a restored non-null value as the dialog still
	 * being shown.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written from the metadata listener's invalid-data callback and read by isNewHtml and
	 * onSaveInstanceState, so it is volatile for cross-thread visibility.
	 */
	volatile String lastBadHtml;
	/**
	 * True when a saved playlist existed at creation. onStop then saves the list, and onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the service and the playlist are available;
	 * onServiceConnected and refreshPlaylistAdapter clear it after acting.
	 */
	private boolean autoPlayPending;
	private boolean activityPaused;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Options-menu refresh item whose action view shows the progress spinner; it is null before
	 * the menu exists and after the item is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * show it once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private ServiceHolder serviceHolder;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Position of this class in the activity_000_classes array, or -1 when not found; the share
	 * actions use it for their fallback title.
	 */
	int activityIndex = -1;
	/**
	 * Pending ringtone kind (a PERMISSION_REQUEST_* code) and track index survive the permission
	 * and settings round trips; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so each showToast call replaces its text rather than creating a
	 * new toast.
	 */
	private Toast toast = null;


	/**
	 * Starting colors only: applyThemeColor replaces both in onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;


	// Service objects
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as a bind is started, so a second onStart before onServiceConnected does not
	 * bind twice; onStop clears it together with audioServiceBound.
	 */
	private boolean bindRequested = false;

	// Sharing flags
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;


	// Blinker
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so it posts to the UI thread; the metadata callbacks use it to
	 * touch dialogs and toasts.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/*
	 * If this is set to a number greater than or equal to 0, then this activity will
	 * automatically start playing that track once the audio service is connected.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Connection to the audio service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is unwrapped through ServiceBinder.serviceRef; the cast assumes the
			// service hands out that binder type.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			// Refreshes the controls first, so the seek bar and buttons reflect the service before
			// the playlist handoff below.
			refreshPlaybackUi();
			traceSeekBarState();

			/* If audio is playing but paused, then start blinking the current time */
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// A paused service playing this list makes the current time blink, matching what
				// AudioServiceReceiver does on a Paused broadcast.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					blinkRestart();
				}
			}

			/*
			 * Give the service our playlist if it has none, or take over the service's
			 * playlist if it is the same one.
			 */
			if (playlist != null && audioService != null) {
				// An empty service list is replaced with ours. updateCacheStatus starts a sync and
				// always returns false, so autoplay is switched off here.
				Playlist list = audioService.getPlaylist();
				if (list == null || list.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(updateCacheStatus());
				}
				else if (playlist.isSameAs(list)) {
					// For the same list, the activity adopts the service's instance, so the
					// current index and state are one shared object, and the adapter is re-pointed
					// at it.
					playlist = list;
					audioService.startIndex = 0;
					audioService.setAutoPlay(updateCacheStatus());
					updateCacheStatus();
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(list);
					}
				}
				// Each updateCacheStatus call cancels the previous sync, and onPostExecute skips
				// cancelled tasks, so only the last sync started here redraws the list.
				updateCacheStatus();

				// A track index from the launching intent wins over autoPlayPending; both are
				// cleared so the track plays only once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}

			}

			// Restore state
			updateModeIndicators();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};
	
	/**
	 * Connection to the cache service
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		    public void onServiceConnected(ComponentName name, IBinder service)
		    {
			// Same ServiceBinder unwrapping as the audio service; the flag lets onStop unbind.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			/* Switch the service over to the shared cache file. */
			// The shared cache file replaces any other file the service has loaded; a different
			// file is saved and unloaded first so its entries are not lost.
			if ("audio_cache.dat".length() > 0) {
				// With a map already loaded, the file is switched only when the name differs. With
				// no map, the shared file is simply set as current.
				if (audioCacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
							audioCacheService.setCurrentFile("audio_cache.dat", true);
						}
						else {
							audioCacheService.saveCache(audioCacheService.currentFilename);
							AudioCacheService.registerMap(audioCacheService.currentFilename, null);
							audioCacheService.setCurrentFile("audio_cache.dat", false);
						}
					}
				}
				else {
					audioCacheService.setCurrentFile("audio_cache.dat", false);
				}
			}

			/*
			 * If there was a cache file associated with the activity then
			 * make sure that it's merged 
			 */
			// The per-activity cache file is merged into the shared one and then deleted by the
			// loader, and only when it is neither loaded nor the active file.
			if ("Audio573063_cache.dat".length() > 0 && AudioCacheService.getRegisteredMap("Audio573063_cache.dat") == null
					&& !"Audio573063_cache.dat".equals(audioCacheService.currentFilename)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.example.sariswas.extra.FILENAME", "Audio573063_cache.dat");
				intent.putExtra("com.example.sariswas.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			// Statuses can be checked now that the cache service is available; before this,
			// CacheSyncTask skips all work.
			updateCacheStatus();
		    }

		@Override
		    public void onServiceDisconnected(ComponentName name)
		    {
			// Dropping the holder and resyncing leaves rows that still show cache states the
			// service can no longer confirm.
			cacheServiceBound = false;
			serviceHolder = null;
			updateCacheStatus();
		    }
	};

	/**
	 * Each run flips currentTimeView between visible and invisible. blinkRestart and
	 * stopSeekBlinking drive the timer through its handler, task, interval and running fields.
	 */
	private RepeatingBlinkTimer seekBlinker = new RepeatingBlinkTimer(new Runnable() {

		@Override
		public void run() {
			// blinkVisible is toggled only while the view exists, so the blink phase does not
			// advance before the view is found.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reposts itself only while the service reports playing. A
	 * pause, stop or finish ends the loop until refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the progress is still set to
					// -1, but the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
	
					// Rescheduling goes through the seek bar's own queue, which is tied to the
					// view rather than to the activity handler.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				traceSeekBarState();
			}
		}
	};


	/**
	 * Builds share text from the item's tags. For example, title Song with artist A and album B
	 * gives "Song (A, B)", and a year alone gives "Song (Y)". A remote item then gets a space and
	 * its URL, an item with no title falls back to its URL, and the result is passed through the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String track = item.title;
			if (track != null && track.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty, so a bare title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					track += " (";
					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", " + year;
						}
					}
					else if (hasAlbum) {
						track += album;
						if (hasYear) {
							track += ", " + year;
						}
					}
					else if (hasYear) {
						track += year;
					}
					track += ")";
				}
				text = track;
				// Remote items always end with their URL so the recipient can open the stream.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			}
			else {
				// An untitled item with an empty URL leaves the text empty before formatting.
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of the ringtone flow, run after write-settings access is settled. Without
	 * storage permission, it either explains first or asks straight away, using the ringtone kind
	 * as request code, and onRequestPermissionsResult finishes the job. With permission, it sets
	 * the sound now and clears the pending fields.
	 */
	private void requestRingtonePermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = index;
		// The type and index are stored first, because the dialog and the system permission prompt
		// both return asynchronously.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRingtoneType is read when the button is pressed, and it
							// equals the code stored at the start of this call.
							ActivityCompat.requestPermissions(
									Audio573063.this,
									new String[] { Manifest
											.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType
									);
							break;

						// Cancel shares this listener, since showConfirmDialog uses one listener
						// for both buttons; any button other than OK drops the pending request.
						default:
							pendingRingtoneType = -1;
							pendingRingtoneIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
					}
				});

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {
			// Maps each request code to its RingtoneManager type. An unknown code sets nothing,
			// but the pending fields are still cleared.
			switch (ringtoneType) {
			case PERMISSION_REQUEST_RINGTONE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_NOTIFICATION:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_ALARM:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			}
			pendingRingtoneType = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Asks the playlist-manager service to read the JSON file. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles, the
	 * latter by expanding from resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.example.sariswas.Audio573063.PlaylistManager.action.LOAD", null, this, Audio573063_PlaylistManager.class);
		intent.putExtra("com.example.sariswas.PlaylistManager.extra.FILENAME", "Audio573063_playlist.json");
		intent.putExtra("com.example.sariswas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from the item and the stream server result. Artist, album and year
	 * are always reset to empty, so onPrepareDialog hides those sections for every item shown
	 * through here.
	 */
	private void showTrackInfo(AudioItem item, TrackResult tresult) {
		String status;
		// TrackResult.empty() is compared by reference, so only that exact shared instance counts
		// as having no server data.
		if (tresult != null && tresult != TrackResult.empty()) {
			String eol = System.getProperty("line.separator");
			// When the server reports a song, it follows the item title after a blank line, so the
			// title section shows both.
			trackInfoTitle = (tresult.getSongTitle().length() > 0) ? item.title + eol + eol + tresult.getSongTitle() : item.title;
			// A serverStatus of 0 selects the offline text; the listener counts and bitrate lines
			// follow, each on a new line.
			status = getString((tresult.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ eol + getString(R.string.metadata_current_listeners, tresult.currentListeners, tresult.uniqueListeners)
					+ eol + getString(R.string.metadata_peak_listeners, tresult.peakListeners) + eol
					+ getString(R.string.metadata_max_listeners, tresult.maxListeners) + eol + getString(R.string.metadata_bitrate, tresult.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task fields at once, then does the dialog work on the UI thread through the
	 * handler, because the listeners that call this may run elsewhere.
	 */
	private void postTrackInfo(final AudioItem item, final TrackResult tresult) {
		// Cleared before posting, so a cancel on the progress dialog in between finds no task and
		// leaves the dialog to this runnable.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// The progress dialog is removed before the info dialog is shown, and the scroll
			// resets so new info starts at the top.
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, tresult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL tints the icon with indicatorColor; SHUFFLE keeps the current drawable and uses
	 * themeColor. Any other mode gets the plain icon and indicator tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// The shuffle case sets no drawable, so it relies on the icon the layout or an earlier
			// call already set.
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			case SHUFFLE:
				color = themeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this activity's list and to the service's list, then shows it and
	 * persists its name. Because getShuffleMode reads the preference first, the stored name is
	 * what later code sees.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The copy of our order is taken only when it exists and fits the service list.
				// For example, 10 entries fit a service list of 10 or an empty one; with 12 items,
				// the service shuffles on its own.
				boolean copied = false;
				// Reuse our shuffle order when it fits the service's list
				if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null
						|| servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					// A new list is made, so later reshuffles of either playlist do not change the
					// other's order.
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Written with commit, which finishes synchronously before the toast below.
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses indicatorColor with the plain icon, ONE_TRACK switches to the repeat-one icon, and
	 * both ONE_TRACK and ALL_TRACKS end up tinted with themeColor by the final setColorFilter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			// Unknown modes fall to default, which sets the plain icon and indicator tint and
			// returns before the shared tint call.
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = themeColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = themeColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setShuffleMode: service, local list, indicator, then the preference that
	 * getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The service is told directly, so repeat takes effect for the list it is playing even
			// when that is not this activity's list.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Stored in the named preference file, not the activity's own preferences.
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which must switch on which; back or touching outside goes
	 * to cancelListener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while playing and the service is on this activity's playlist;
	 * otherwise play shows. Exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Playing another screen's list therefore shows a play button here, even though audio is
		// running.
		boolean usePlay = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usePlay) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// No-op hook before the playback ui is refreshed.
	private static boolean shouldRefreshPlaybackUi() {
		return true;
	}

	/**
	 * Resolves the cache path through the cache service. It returns false with no service or an
	 * empty name, and it is called from the CacheSyncTask worker.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for a null URL or for the URL that last returned unreadable data. In that case the
	 * live-stream fetch is skipped and the dialog shows empty server info.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * First step of the ringtone flow on devices that require write-settings access. OK opens the
	 * system page for this package, and onActivityResult continues with requestRingtonePermission
	 * once access is granted.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = index;

		// The pending fields are set before the dialog, because the settings page returns through
		// onActivityResult rather than to this call.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						/* Open the WRITE_SETTINGS permissions page. */
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings page open on this app's own toggle.
						intent.setData(Uri.parse("package:" + getPackageName()));
						Audio573063.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;

					default:
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingRingtoneIndex = -1;
				}
			});
	}

	/*
	 * Hands a newly loaded playlist to the audio service, keeping the service's
	 * current track selected when the loaded list is the one being played.
	 */
	private void applyLoadedPlaylist(Playlist loaded) {
		// With no service or no loaded list, nothing changes. With no current service list, the
		// loaded list is handed over without any index matching.
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// The cache is invalidated before any isSameAs comparison in this method.
				Playlist.invalidateCache();
				Playlist own = playlist;
				// The two lists count as the same when they are one object, or when every listed
				// field is equal. A null local playlist never counts as the same.
				boolean same = true;
				if (own != current) {
					if (own != null) {
						if (!ObjectUtils.equal(current.name, own.name) || !ObjectUtils.equal(current.id, own.id)
								|| !ObjectUtils.equal(current.baseArrayName, own.baseArrayName) || !ObjectUtils.equal(current.folder, own.folder)
								|| !ObjectUtils.equal(current.shuffleMode, own.shuffleMode) || !ObjectUtils.equal(current.sourceType, own.sourceType)
								|| !ObjectUtils.equal(current.repeatMode, own.repeatMode) || !ObjectUtils.equal(current.activityClass, own.activityClass)
								|| !ObjectUtils.equal(current.items, own.items) || !ObjectUtils.equal(current.shuffleOrder, own.shuffleOrder)) {
							same = false;
						}
					}
					else {
						same = false;
					}
				}
				// Index matching runs only when our list differs from the service's. If the loaded
				// list is not even the same playlist as the service's, the method returns and the
				// service keeps its own.
				if (!same) {
					// This return also skips the handoff below, so a service playing another list
					// is left untouched.
					if (!current.isSameAs(loaded)) {
						return;
					}
					// The existing current index is trusted only if its item is the track the
					// service is playing; otherwise the track is searched for in the loaded items.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							// The first pass matches by equals on the whole item.
							if (loaded.items != null) {
								int size = loaded.items.size();
								for (int n = 0; n < size; n++) {
									if (currentItem.equals(loaded.items.get(n))) {
										index = n;
										break;
									}
								}
							}
							// The fallback pass matches URLs ignoring case. For example, a current
							// URL A.MP3 matches a loaded item with URL a.mp3 at index 3, giving
							// index 3.
							if (index == -1) {
								String url = currentItem.url;
								if (loaded.items != null && url != null) {
									int size = loaded.items.size();
									for (int n = 0; n < size; n++) {
										if (url.equalsIgnoreCase(loaded.items.get(n).url)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or one out of range leaves the loaded list's own current
					// index as it was.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded list takes the service's playback state, so the UI reads the right
				// state from it.
				loaded.state = audioService.getState();
			}
			// The service always ends up with the loaded list here; startIndex is reset as on
			// every other handoff in this class.
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored, so callers may pass a message that is left out.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// The Toast is created once with empty text, and later calls only change the text
			// before show.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// No-op hook for seek bar state changes.
	private static boolean traceSeekBarState() {
		return false;
	}

	/**
	 * A color of -1 means "take it from the toolbar theme". The indicator color is then the
	 * toolbar theme's accent, falling back to themeColor. Finally every control is tinted.
	 */
	private void applyThemeColor(int color) {
		int tid;

		// If the toolbar theme attribute is 0 and color is -1, themeColor keeps its previous
		// value.
		if (color == -1) {
			tid = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (tid != 0) {
				Context ctx = ThemeUtils.getThemedContext(this, tid);
				themeColor = ThemeUtils.getPrimaryColor(ctx);
			}
		}
		else {
			themeColor = color;
		}
		// indicatorColor starts equal to themeColor, so it stays that way when no toolbar theme is
		// set.
		indicatorColor = themeColor;

		// The theme lookup is repeated here, because the accent is needed even when an explicit
		// color was passed in.
		tid = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (tid != 0) {
			Context ctx = ThemeUtils.getThemedContext(this, tid);
			indicatorColor = ThemeUtils.getAccentColor(ctx, themeColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(themeColor);
		}

	}

	/**
	 * Checks, in order: storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony for the phone-ringtone type. The first failure shows a long toast; otherwise
	 * SetRingtoneService does the work and reports back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type) {
		// Only MEDIA_MOUNTED counts here, so read-only storage is refused, unlike in
		// CacheSyncTask.
		String state = Environment.getExternalStorageState();
		boolean external = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			external = true;
		}

		if (external) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item == null) {
					String errmsg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, errmsg, Toast.LENGTH_LONG).show();
				}
				else if (item.type.isLive()) {
					String errmsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, errmsg, Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					String errmsg = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, errmsg, Toast.LENGTH_LONG).show();
				}
				else {
					// The service gets the item, the folder and the RingtoneManager type, which
					// getRingtoneTypeName also recognizes.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.sariswas.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.example.sariswas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.sariswas.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else {
				String errmsg = getString(R.string.error_no_playlist);
				Toast.makeText(this, errmsg, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String errmsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, errmsg, Toast.LENGTH_LONG).show();
		}
	}


	private void setTotalTime(String ts) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(ts);
		}
	}

	// No-op hook for now playing text changes.
	private static boolean traceNowPlayingText() {
		return true;
	}

	/**
	 * Moves our current index, hands the playlist to the service and sends a play intent with the
	 * index. When not yet bound, it binds with the same intent, and onServiceConnected then
	 * refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is moved even when the play request below is skipped, so the list
			// highlight can change without playback.
			playlist.setCurrentIndex(index);
		}

		// The item is looked up through the adapter's playlist, so a missing adapter or list means
		// nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		// Without a connected service nothing is started; only the local index has changed.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.sariswas.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the cached view makes refreshPlaybackUi replace the title with the service's
			// new track title.
			trackTitleView = null;

			// This branch marks bindRequested, so onStart does not start a second bind.
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Redraws at once, since the connection callback will not fire again while already
			// bound.
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(String ts) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(ts);
		}
	}

	/**
	 * Refreshes the cache states of the list in the background; a sync still running is cancelled
	 * first. It starts no playback, so it returns false.
	 */
	private boolean updateCacheStatus() {
		// cancel(true) only requests cancellation; the worker loop checks isCancelled, and
		// onPostExecute is skipped for cancelled tasks.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads this activity's fields from its worker thread, so it must be set before
		// execute.
		cacheTask.activity = this;
		cacheTask.execute();
		return false;
	}

	/**
	 * Returns the string audio_event; callers here do not use the result.
	 */
	private static String sendPlaybackAnalytics() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Converts a RingtoneManager type into its display string, for error messages, and throws for
	 * any other value.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:	id = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION:	id = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM:	id = R.string.alarm_sound; break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * statusText is stored even if the view cannot be found, so the title still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Registers a track-less playlist with the current modes as the manager's current list, then
	 * asks the manager service to fill it from the resource arrays and save it. The spinner stays
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.sariswas.Audio573063.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573063_PlaylistManager.class);
		// Unlike onCreate, no tracks are set here; the service reads them from the resource ids
		// passed below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.baseArrayName = "Audio573063/playlist_1013062_796653_573063";
		expander.sourceType = Playlist.SourceType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClass = getClass().getName();

		// The static hand-off must happen before startService, because the manager works on this
		// current playlist.
		Audio573063_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.example.sariswas.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573063_track_files);
		intent.putExtra("com.example.sariswas.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573063_track_titles);
		intent.putExtra("com.example.sariswas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573063_track_descriptions);
		intent.putExtra("com.example.sariswas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573063_track_types);
		intent.putExtra("com.example.sariswas.PlaylistManager.extra.FILENAME", "Audio573063_playlist.json");
		// With saving after expansion, PLAYLIST_EXPANDED handling does not save the list again.
		intent.putExtra("com.example.sariswas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the spinner now, or marks it pending until the options menu is built.
		showRefreshAction();
	}


	/**
	 * Points the list at the current playlist, scrolls to the saved position and may start
	 * autoplay. It does nothing without a RecyclerView.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		// The first call creates the adapter with this activity as both item listeners; later
		// calls only swap the playlist.
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			playlistView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Reads the activity's own preferences, where savePlaybackState stores the scroll index;
		// the default is the top row.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(KEY_PENDING_LIST_SCROLL_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Autoplay starts only when the service is preparing, or paused on another list, so a
		// paused track of this same list is not restarted.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// autoPlayTrack is cleared whether or not it played, so it is tried once per
				// playlist refresh.
				if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Returning here leaves autoPlayPending as it was, which is already false.
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preference file, separate from getPreferences(MODE_PRIVATE), the activity's own file
	 * that holds the scroll index and playback state.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.example.sariswas.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins and defaults to OFF; the playlist or service value is used only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			// valueOf throws for a name that is not a RepeatMode constant and never returns null.
			String modeString = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		// Reached with null only when getPreferences returned null.
		if (mode == null) {
			mode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: preference, default SEQUENTIAL, and the playlist or service
	 * only when there are no preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			String modeString = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (mode == null) {
			mode = (playlist != null) ? playlist.shuffleMode
								: (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}


	/**
	 * Stores the first fully visible row plus the playlist state and current index in the
	 * activity's own preferences. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {

		int listIndex = 0;

		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list, is stored as 0 so the next scroll stays
			// in range.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			// commit writes synchronously, so the values are on disk before onPause returns or
			// expansion starts.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_PENDING_LIST_SCROLL_INDEX, listIndex);

					// Save whether or not we are playing
					if (playlist != null) {
						editor.putString(KEY_PLAYBACK_STATE, playlist.state.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}


	/**
	 * False whenever the service or the playlist is missing, which makes the controls treat this
	 * list as not playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null) {
			return (playlist.isSameAs(audioService.getPlaylist()));
		}
		return false;
	}

	/**
	 * Before API 23 (M), WRITE_SETTINGS has no runtime grant, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	
	/**
	 * A device without a telephony manager is treated as having telephony. Only PHONE_TYPE_NONE
	 * counts as no phone.
	 */
	private boolean hasTelephony() { 
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 
	}

	/**
	 * Before onCreateOptionsMenu has found the refresh item, the request is remembered in
	 * progressPending.
	 */
	private void showRefreshAction() {
		boolean needLater = true;

		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			needLater = false;
		}
		// progressPending ends up false when the spinner is shown now, and true when it must wait
		// for the menu.
		progressPending = needLater;
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then shows position zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Clears the spinner and any pending request, so a later menu build will not show it again.
	 */
	private void hideRefreshAction() {

		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}



	/**
	 * Rebuilds the controls from the service. Without a service, or when the service plays another
	 * list, it shows a disabled zero state; otherwise it shows the duration, position and title,
	 * starts the one-second updater and installs the seek listener.
	 */
	private void refreshPlaybackUi() {
		// Initialize a seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The disabled branch also redraws the list so row highlights drop the playing state.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopSeekBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				// setMax comes before setProgress so the position is not clipped to an old
				// duration.
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or it reads
					// no_track, so text from a NOW_PLAYING broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					String position = "0:00";
					// -1 from the service means no position, so the bar stays at 0 and the label
					// at 0:00.
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						position = TimeFormatter.format(seekPos);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(position);
					
					int dur = audioService.getDuration();
					String total = (dur != -1) ? TimeFormatter.format(dur) : "0:00";
					setTotalTime(total);

					// Starts the progressUpdater loop, which then keeps reposting itself while
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}


				// Seeks the service when the user drags the seek bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						
						// Only drags by the user seek; progress set by code also fires this
						// callback and must not seek.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(formatTime(progress));
							}
						}
					}
				});

				// Reached only when the service is playing this list, so the buttons follow its
				// playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Publishes the playlist as the manager's current list and asks the manager service to write
	 * it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.sariswas.Audio573063.PlaylistManager.action.SAVE", null, this, Audio573063_PlaylistManager.class);
		intent.putExtra("com.example.sariswas.PlaylistManager.extra.FILENAME", "Audio573063_playlist.json");
		// Set before startService, so the save writes this list and not one published earlier.
		Audio573063_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Posts the first blink after one interval. The running guard keeps repeated Paused events
	 * from queueing extra tasks.
	 */
	private void blinkRestart() {
		if (seekBlinker != null) {
			if (!seekBlinker.running) {
				seekBlinker.handler.postDelayed(seekBlinker.task, seekBlinker.interval);
				seekBlinker.running = true;
			}
		}
	}

	/**
	 * Does nothing until the time view is known, so the blinker can keep running if the view was
	 * never found.
	 */
	private void stopSeekBlinking() {
		if (seekBlinker != null && currentTimeView != null) {
			seekBlinker.handler.removeCallbacks(seekBlinker.task);
			seekBlinker.running = false;
			// Forces the label visible, since stopping mid-blink could otherwise leave it hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads both modes from preferences, so the indicators show the stored choice rather than the
	 * playlist's fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}


	/**
	 * Row tap plays that row's track.
	 */
	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		// Both analytics helpers only return strings here, and the results are discarded.
		sendPlaybackAnalytics();
		getActivityTitleForAnalytics();
	}
	
	
	/**
	 * Builds the row menu: group ids pick the action and item ids carry the row index. Track info
	 * is added only when the item exists, and ringtone only on phones.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// An invalid index produces an empty menu with no header.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The phone ringtone is offered only when hasTelephony is true, and setAsRingtone
			// checks again before use.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio573063_activity_title);
	}
	
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared helper with the fixed key material.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Continues a ringtone request after the write-settings page. If access is still missing, the
	 * request is dropped; if none is pending, nothing happens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			// Settings access is rechecked, because the page's result code does not say whether
			// the toggle was changed.
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingRingtoneIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player buttons. Play, pause and stop need the service; prev and next go to
	 * the service when it plays this list, or else move the local index; shuffle toggles and
	 * repeat cycles.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play sends the playlist's current index, or 0 with no playlist, after handing the list
		// to the service.
		if (id == R.id.play) {
			if (audioService != null) {
				// Play does nothing until the service is connected.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.example.sariswas.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.example.sariswas.extra.PLAYER_TYPE", 0);
				startService(intent);
				sendPlaybackAnalytics();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When another list is playing, prev only moves this list's current index and redraws,
			// without touching playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				// The local step uses the playlist's own previous logic; next uses MANUAL advance
				// the same way.
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle is a two-state toggle based on the stored mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
			// own toast.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, then gets the
	 * playlist: from the manager service when a saved one exists, or directly from resources. If
	 * the manager is already busy, it only recomputes flags. Theme colors are applied last.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		/*
		 * Force the toolbar title to be in place and not just a placeholder.
		 */
		setToolbarTitle(R.string.Audio573063_activity_title);

		// Setup player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated before any findViewById for the player buttons, which live in the
		// inflated layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID leaves the inflated view its own layout id, so music_controls
			// can be looked up again in onToolbarSwatchReady.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}


		// Get the play and pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
	
		// Get the prev and next buttons
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		// Get the shuffle and repeat buttons
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		// Set up the recyclerview
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// The list size is fixed, which lets the RecyclerView skip relayout of itself when rows
		// change.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// Get the index to our string array
		if (activityIndex == -1) {
			String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
			String activityName = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < activityNames.length; i++) {
				if (activityName.equals(prefix + activityNames[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		// The local flag also counts a pending fetch, while the field keeps only the saved "dialog
		// shown" value.
		boolean showingTrackInfo;
		if (icicle != null) {
			// Reconstruct
			showingTrackInfo = icicle.getBoolean(KEY_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = icicle.getString(KEY_LAST_BAD_HTML);

			// A restored pending item means the fetch was in flight; onPrepareDialog restarts it
			// when the dialog is shown again.
			pendingTrackInfoItem = icicle.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				showingTrackInfo = true;
			}
	
			trackInfoTitle = icicle.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
	
			statusText = icicle.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Spinner and refresh flags come back from the bundle, so the menu built next matches
			// the state before recreation.
			progressPending = icicle.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = icicle.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			showingTrackInfo = false;
		}

		// A launch extra picks a track to play once the service connects; the notification flag is
		// read but not kept.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(KEY_PENDING_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(KEY_PENDING_AUTOPLAY_FROM_NOTIFICATION, false);
		}
		// By default we don't autoplay
		autoPlayPending = false;

		// Load any saved playlist or create a new one
		if (!Audio573063_PlaylistManager.isLoading(this)) {
			// Only this branch decides between the saved file and the resource arrays; a saved
			// file makes the refresh item appear.
			playlistExpandable = Playlist.hasSaved(this);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Either flag set passes an age of 0 instead of the one-day limit.
				loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			}
			else {
				// Without a saved file, the list is built directly from the four parallel resource
				// arrays and marked as already expanded.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.baseArrayName = "Audio573063/playlist_1013062_796653_573063";
				expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDED;
				Resources res = getResources();
				String[] files = res.getStringArray(R.array.Audio573063_track_files);
				String[] titles = res.getStringArray(R.array.Audio573063_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio573063_track_descriptions);
				String[] types = res.getStringArray(R.array.Audio573063_track_types);
				expander.setTracks(files, titles, descriptions, types);
				expander.sourceType = Playlist.SourceType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClass = getClass().getName();
				// Modes come from preferences, so the new list starts with the user's stored
				// shuffle and repeat choice.
				playlist = expander.build();
				
				// Refresh the ui
				refreshPlaylistAdapter();
			}
		}
		else {
			// The manager is already loading. Flags are recomputed only on a fresh start, because
			// a restored bundle already carried them.
			if (icicle == null) {
				playlistExpandable = Playlist.hasSaved(this);
				needRefreshAction = playlistExpandable;
			}

			// The spinner is shown again when the manager is mid-expansion, for example after a
			// rotation.
			if (Audio573063_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Allow volume keys to control the music stream volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into its layout slot; onDelayedAdLoad repeats this.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


		// The rotation is read from the default display.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Called with -1 after inflation so the colors come from the toolbar theme and reach the
		// now-existing controls.
		applyThemeColor(-1);
	}
	
	

	/*
	 * Called for context menu selections on the track list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An id of -1 cannot be a track index, so those items go to the superclass.
		int menuId = item.getItemId();
		if (menuId == -1) {
			return super.onContextItemSelected(item);
		}

		// The group selects the action; sendAnalyticsBroadcast marks the actions that count as
		// playback events.
		int menuGroup = item.getGroupId();
		boolean sendAnalyticsBroadcast = false;

		// Unknown groups return the superclass result, skipping the analytics step at the end.
		switch (menuGroup) {
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuId);
				if (audioItem != null) {
					audioItem.type.isLive();
					// Storing the item and then calling showDialog leads to onPrepareDialog, which
					// starts the fetch for it.
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case MENU_GROUP_RINGTONE:
			if (ringtoneEnabled) {
				// Ringtone flow: write-settings access comes first, then storage permission, and
				// only then is the sound set.
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, menuId);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, menuId);
				}
			}
			break;

		case MENU_GROUP_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION, menuId);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, menuId);
				}
			}
			break;

		case MENU_GROUP_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_REQUEST_ALARM, menuId);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, menuId);
				}
			}
			break;

		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				// intent stays null on any failure, so no chooser is started after an error toast.
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuId);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);
						// Falls back to the activity title, formatted the same way, when the item
						// yields no text.
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case MENU_GROUP_CACHE_AND_PLAY:
			if (playlist != null) {
				// Cache the item and play it once it has been downloaded
				AudioItem audioItem = playlist.getItem(menuId);
				// Only cacheable, non-live items are downloaded; otherwise nothing happens and no
				// analytics are sent.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					// Fresh request codes keep each PendingIntent distinct, so a later
					// cache-and-play does not replace an earlier one waiting on its download.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;

					/*
					 * Pass the item title so that the audio service has one in case
					 * it is not provided by metadata retrieval.
					 */
					String title = audioItem.title;

					/* This is the intent that will play the item if caching is successful */
					Intent pendingPlayIntent = new Intent(AUDIO_SERVICE_PLAY_ACTION, null, this, AudioService.class);
					// The deferred play intent names the track index, playlist id and manager
					// prefix, so the service can find the track without this activity.
					pendingPlayIntent.putExtra("com.example.sariswas.extra.TRACK_INDEX", menuId);
					pendingPlayIntent.putExtra("com.example.sariswas.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						pendingPlayIntent.putExtra("com.example.sariswas.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					// The prefix tells the service which manager's actions belong to this list.
					pendingPlayIntent.putExtra("com.example.sariswas.extra.PLAYLIST_MANAGER_PREFIX", Audio573063_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						pendingPlayIntent.putExtra("com.example.sariswas.extra.TITLE", title);
					}

					// Lets the audio service load the playlist when it starts playing.
					Intent playlistIntent = Audio573063_PlaylistManager.createLoadIntent(this, "Audio573063_playlist.json");
					// A second pending intent, with its own request code, lets the service load
					// the saved playlist file when it plays.
					pendingPlayIntent.putExtra("com.example.sariswas.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

					// Flags 0 means the PendingIntent is created with default behavior.
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, pendingPlayIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// starts it, carrying the same autoplay pending intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
						}
						else {
							Intent intent = new Intent("com.example.sariswas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.sariswas.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.example.sariswas.extra.AUTOPLAY", true);
							intent.putExtra("com.example.sariswas.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						sendAnalyticsBroadcast = true;
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						// Returns early so no analytics are sent when the play intent could not be
						// wrapped.
						return true;
					}
				}
			}
			break;

		case MENU_GROUP_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuId);
				// Same cacheability check as cache-and-play, but without autoplay.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.url);
					}
					else {
						Intent intent = new Intent("com.example.sariswas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.example.sariswas.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.example.sariswas.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		case MENU_GROUP_CANCEL_DOWNLOAD:
			// Cancel needs a bound cache service to read the item's status.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(menuId);
				if (audioItem != null) {
					String url = audioItem.url;
					if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
						// Reads the status from the service's cache map by URL.
						CacheItem.Status state = audioCacheService.cacheMap.getItem(url).status;
						// Only queued or downloading items are cancelled; other states are left as
						// they are.
						if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
							Intent intent = new Intent("com.example.sariswas.FileDownloader.action.CANCEL", null,
									audioCacheService.getApplicationContext(), FileDownloader.class);
							intent.putExtra("com.example.sariswas.extra.FROM_URI", url);
							// The timestamp and the cache file name tell the downloader which
							// request and which cache file the cancel is for.
							intent.putExtra("com.example.sariswas.extra.TIMESTAMP", System.currentTimeMillis());
							intent.putExtra("com.example.sariswas.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
							audioCacheService.startService(intent);
						}
					}
				}
			}
			break;

		case MENU_GROUP_PLAY:
		case MENU_GROUP_PLAY_TRACK:
			// Both play groups share playTrack, which also binds the service if needed.
			playTrack(menuId);
			sendAnalyticsBroadcast = true;
			break;

		case MENU_GROUP_PAUSE:
			// Pause and stop act only on the current track of the list the service is playing;
			// other rows ignore them.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case MENU_GROUP_REWIND:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// The current track is seeked to 0 and its stored progress reset. Any other row
				// only has its stored progress reset, if the cache service is bound.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						// Progress is keyed by the playlist's track file name, not by the URL.
						audioCacheService.setItemProgress(playlist.getTrackFile(menuId), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					// Without a cache service, changed stays false and the list is not redrawn.
					audioCacheService.setItemProgress(playlist.getTrackFile(menuId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case MENU_GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuId);
				if (audioItem != null) {
					// A bound service deletes directly; otherwise a DELETE intent starts the cache
					// service.
					if (audioCacheService != null) {
						audioCacheService.delete(audioItem.url);
					}
					else {
						Intent intent = new Intent("com.example.sariswas.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.example.sariswas.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Analytics run only for the play and cache-and-play actions that set the flag.
		if (sendAnalyticsBroadcast) {
			sendPlaybackAnalytics();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates each dialog once; the fields are filled in onPrepareDialog every time it is
		// shown.
		switch (id) {
		/* Track info dialog. */
		case DIALOG_TRACK_INFO:
			// The inflated view is kept, because onPrepareDialog fills it and onSaveInstanceState
			// reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			return builder.setView(trackInfoView)
					   					 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Both OK and cancel clear the flag, so a recreated
												// activity does not reopen the dialog.
												showingTrackInfo = false;
											}
					   					 })
					   					 .setOnCancelListener(new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(DialogInterface dialog) {
												showingTrackInfo = false;
											}
					   					 }
					   					 ).create();
			
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running fetch and removes the dialog so it is built again next
			// time.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling while no task runs leaves the dialog for its own cancel handling.
					// The field is read once, as a worker callback may clear it meanwhile.
					TrackInfoTask task = trackInfoTask;
					// The task is read once into a local, because a listener may null the field at
					// the same time.
					if (task != null) {
						task.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The share action is pinned to the toolbar or removed, depending on showShareAction.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
	
		// Share is shown as an always-visible action with its icon.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while a saved playlist exists; refreshItem then points at
		// it for the spinner.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now.
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands off to the superclass with this inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad once the delayed load fires.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/*
	 * Called when the activity is destroyed.
	 */	
	@Override
	protected void onDestroy() {
		// Cancel our asynctask
		TrackInfoTask task = trackInfoTask;
		// The fetch task is cancelled so its listener does not post dialog work after destruction.
		if (task != null) {
			task.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		// Dropping the service reference makes later callbacks take their null paths.
		audioService = null;

		super.onDestroy();
	}



	/*
	 * Called when the user presses a button on the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// abort set to true marks the item as handled here; items left with abort false are
		// offered to the superclass.
		int id = item.getItemId();
		boolean abort = false;

		// The shuffle items leave abort false, so the superclass also sees them after the mode is
		// set.
		switch (id) {
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			// Scrolls so the current track is visible, or toasts when there is none.
			abort = true;
			break;

		case R.id.shuffle_mode_on:
			// From the menu, the mode is set without a toast.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat items are handled here only with a playlist; without one, they fall through
			// to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				abort = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				abort = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				abort = true;
			}
			break;

		case R.id.refresh:
			// The scroll position is saved before re-expanding, so refreshPlaylistAdapter can
			// scroll back to it.
			savePlaybackState();
			expandPlaylist();

			sendPlaybackAnalytics();
			getActivityTitleForAnalytics();
			abort = true;
			break;

		case R.id.share:
			/*
			 * Send the activity title, unless if a track list is playing, in
			 * which case send the currently playing track.
			 */
			String status = "";

			// The service's current track is preferred; its URL is appended for remote items even
			// when the title is missing.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += audioItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a service track, the playlist's current item is formatted by
				// buildNowPlayingText.
				status = buildNowPlayingText(playlist.getCurrentItem());
			}

			// An empty result falls back to the activity title in the listening_to format.
			if (status.length() == 0) {
				status = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(intent);
			abort = true;

			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			abort = true;
			break;

		default:
			break;
		}

		// Returns the superclass result for unhandled items.
		if (abort == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}
		else {
			return true;
		}
	}	

	@Override
	protected void onPause() {
		// Saving on pause keeps the scroll row and playback state for the next
		// refreshPlaylistAdapter.
		super.onPause();

		// Writes the scroll row and playback state to the activity's own preferences.
		savePlaybackState();

		activityPaused = false;
	}

	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. For the info dialog it fills the sections; for the progress
		// dialog it starts the fetch for pendingTrackInfoItem.
		super.onPrepareDialog(id, dialog);
		
		TextView tv;
		
		switch (id) {
		
		case DIALOG_TRACK_INFO:
			// Without the showing flag or the inflated view, the dialog is left as last filled.
			if (showingTrackInfo && trackInfoView != null) {
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(
					    (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text only when its string is
				// non-empty; otherwise all three are gone.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (tv != null) { tv.setText(trackInfoArtist); tv.setVisibility(View.VISIBLE); }
				}
				else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (tv != null) { tv.setText(trackInfoAlbum); tv.setVisibility(View.VISIBLE); }
				}
				else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (tv != null) { tv.setText(trackInfoYear); tv.setVisibility(View.VISIBLE); }
				}
				else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// The stream server status text is built by showTrackInfo and is empty for
				// non-live items.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (tv != null) { tv.setText(trackInfoShoutcast); tv.setVisibility(View.VISIBLE); }
				}
				else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied after layout through post, since
						// before layout the content height is not yet known.
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {

								@Override
								public void run() { scrollview.scrollTo(0, trackInfoScrollY); }
							});
						}
					}
				}
				else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// The pending item is copied to a final local for the listeners, which clear the field
			// on completion.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams query the stream server, while other items read the track's own
				// tags.
				if (item.type.isLive()) {
					String url = item.url;
					// A URL that returned bad data last time is not fetched again; the dialog
					// opens with empty server info.
					if (isNewHtml(url)) {
						pendingTrackInfoItem = item;
						ShoutcastMetadataListener listener = new ShoutcastMetadataListener() {

							@Override
							public void onMetadataRetrieved(TrackResult result) {
								// A null result counts as a failure: a toast on the UI thread, and
								// both fields are cleared.
								if (result == null) {
									if (handler != null) {
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												String msg = getString(R.string.error_retrieving_track_info);
												Toast.makeText(Audio573063.this, msg, Toast.LENGTH_LONG).show();
												removeDialog(DIALOG_GETTING_TRACK_INFO);
											}
										});
									}
									// Fields are cleared outside the posted runnable, so a cancel
									// in between sees no task.
									trackInfoTask = null;
									pendingTrackInfoItem = null;
								}
								else {
									postTrackInfo(item, result);
								}
							}

							@Override
							public void onInvalidDataReceived(String html) {
								// The URL that gave the bad response is remembered so isNewHtml skips
								// it next time; it is kept across recreation in the saved state.
								lastBadHtml = url;

								// The bad URL is remembered before the toast, so a retry goes
								// straight to the empty-info dialog.
								if (handler != null) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											String msg = getString(R.string.error_unknown_html_format);
											Toast.makeText(Audio573063.this, msg, Toast.LENGTH_LONG).show();

											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
								trackInfoTask = null;
								pendingTrackInfoItem = null;
							}

							@Override
							public void onErrorDownloadingMetadata(final String errmsg) {
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											String msg = null;
											if (errmsg == null) {
												msg = getString(R.string.error_retrieving_track_info);
											}
											else {
												msg = getString(R.string.error_retrieving_track_info_with_message, errmsg);
											}
											Toast.makeText(Audio573063.this, msg, Toast.LENGTH_LONG).show();

											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
								trackInfoTask = null;
								pendingTrackInfoItem = null;
							}
						};
						// The field is set before execute, so a cancel from the progress dialog
						// can reach the task.
						MetadataLoaderTask task = new MetadataLoaderTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {url });
					}
					else {
						// Known-bad URLs go straight to the dialog with the shared empty result.
						postTrackInfo(item, TrackResult.empty());
					}
				}
				else {
					// Non-live items use a TrackMetadataListener with the same null and error
					// handling, but without an invalid-data case.
					pendingTrackInfoItem = item;
					TrackMetadataListener listener = new TrackMetadataListener() {

						@Override
						public void onMetadataRetrieved(TrackResult result) {
							if (result == null) {
								if (handler != null) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											String msg = getString(R.string.error_retrieving_track_info);
											Toast.makeText(Audio573063.this, msg, Toast.LENGTH_LONG).show();

											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
								trackInfoTask = null;
								pendingTrackInfoItem = null;
							}
							else {
								postTrackInfo(item, result);
							}
						}

						@Override
						public void onErrorDownloadingMetadata(final String errmsg) {
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										String msg = null;
										if (errmsg == null) {
											msg = getString(R.string.error_retrieving_track_info);
										}
										else {
											msg = getString(R.string.error_retrieving_track_info_with_message, errmsg);
										}

										Toast.makeText(Audio573063.this, msg, Toast.LENGTH_LONG).show();

										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
							trackInfoTask = null;
							pendingTrackInfoItem = null;
						}
					};
					// Asset items are read from the app's assets; anything else is treated as a
					// remote URL.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							/* Format the file name with the folder if there is one. */
							String fileName = item.url;
							// Example: folder audio and URL t1.mp3 give the asset path
							// audio/t1.mp3; an empty or null folder leaves the URL as it is.
							String folder = playlist.folder;
							if (folder != null && "".equals(folder) == false) {
								fileName = folder + '/' + fileName;
							}
							// openFd can throw before the task starts, which the catch below turns
							// into a toast.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						}
						catch (IOException e1) {
							// The failed task is cleared at once, so a cancel cannot reach a task
							// that never started.
							e1.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										String msg = getString(R.string.error_getting_track_info_for_file, item.url);
										Toast.makeText(Audio573063.this, msg, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}

					// It will be a URL to a remote file.
					else {
						// The stream task receives the item URL as its only parameter.
						StreamMetadataTask task = new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.url });
					}
				}
			}
			else {
				// No pending item, for example after recreation without a saved fetch, shows a
				// toast and removes the dialog.
				if (handler != null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							String msg = getString(R.string.could_not_get_track_info);
							Toast.makeText(Audio573063.this, msg, Toast.LENGTH_LONG).show();
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;	
		}
	}
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = null;
		SubMenu submenu = null;
		
		// Checks the radio item that matches the stored shuffle mode.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// SEQUENTIAL maps to shuffle_mode_off; any other mode maps to shuffle_mode_on.
				item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// Defaults to repeat_mode_off for any mode other than ONE_TRACK and ALL_TRACKS.
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				default: break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions_array[], int[] grantResults) {
		// The request code is the pending ringtone kind, and the stored index names the track.
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Now we can set the ringtone
				setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);

			}
			break;

		case PERMISSION_REQUEST_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Now we can set the notification sound
				setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_REQUEST_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Now we can set the alarm
				setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);

			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions_array, grantResults);
		}

		// The pending fields are cleared for every request code, including ones passed to the
		// superclass.
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	/*
	 * Called when activity returns from background. If the playlist is expandable, then
	 * re-expand or re-load it depending on the playlist manager's status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only lists backed by a saved file are refreshed on return; lists built from resources
		// stay as they are.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			// Statuses other than EXPANDED and SAVED start nothing.
			PlaylistStatus status = Audio573063_PlaylistManager.getStatus(this);
			// EXPANDED re-expands from the resource arrays, which also shows the spinner.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// SAVED reloads with the one-day age limit.
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retention before delegating.
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	 * Called when we need to save the activity's state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch is outstanding, which tells onCreate to
		// restart it.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		// The bad URL is kept so a recreated activity still skips it.
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view, and only while the dialog shows.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);

	}

	
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);
	
		/* Bind to the audio service if it hasn't already been done */
		if (!audioServiceBound && !bindRequested) {
			// Binding starts the service if needed, and the START action marks this as the
			// activity's own bind.
			bindRequested = true;
			// The same action constant is used wherever the activity binds without playing.
			Intent bindIntent = new Intent(AUDIO_SERVICE_START_ACTION, null, this, AudioService.class);
			bindIntent.putExtra("com.example.sariswas.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately; its connection checks the cache file and then
		// resyncs.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
	
		// Register for audio service events
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only once; onStop unregisters it and sets it
			// back to null.
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.example.sariswas.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.example.sariswas.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.example.sariswas.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.example.sariswas.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.example.sariswas.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
	
		// Register for audio set ringtone events
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.example.sariswas.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.example.sariswas.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
	
		// Register for audio playlist events
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.example.sariswas.Audio573063.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Register for audio cache events
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter();
			// Every cache event shares one prefix, and AudioCacheServiceReceiver reacts to all of
			// them the same way.
			for (String event : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR" }) {
				cacheIntentFilter.addAction("com.example.sariswas.AudioCache.broadcast." + event);
			}
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			// Registered with the local broadcast manager, like the other three receivers.
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
		}

		// Draws the zero state first; onServiceConnected redraws once the service is available.
		refreshPlaybackUi();
	}	

	@Override
	protected void onStop() {
		super.onStop();
		
		// Saving is skipped when the manager is already writing the file.
		if (playlistExpandable && !Audio573063_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The sync is cancelled before unbinding, since its worker reads the services.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both flags are cleared, so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
	
		// Unregister local receivers
		
		if (audioServiceReceiver != null) {
			// Unregistering stops broadcasts while stopped; onStart creates fresh receivers.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
	
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
	
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Views are looked up again after restart; a null title view also lets refreshPlaybackUi
		// replace the title.
		trackTitleView = null;
		seekBar = null;

		// The spinner is cleared; the options menu is built again when needed.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 means no swatch, so the controls background is left unchanged.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// The text color becomes the control tint; -1 here falls back to the toolbar theme.
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The layout must contain the music_controls stub and the recycler that onCreate looks up.
		setContentView(R.layout.audio_main);
	}


	/** Shows the track info dialog for metadata loaded for the item. */
	static void postMetadataTrackInfo(Audio573063 owner, AudioItem item, TrackMetadata metadata) {
		// The metadata argument is not used; the dialog gets the shared empty result, so it shows
		// only the title and description.
		owner.postTrackInfo(item, TrackResult.empty());
	}

	/** Clears the finished metadata task and its item. */
	static void clearTrackInfoTask(Audio573063 owner) {
		// Clears both fields together, as every listener outcome in onPrepareDialog does.
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
	}

	/** New track info starts at the top of the dialog. */
	static void resetTrackInfoScroll(Audio573063 owner) {
		// Resets the offset that onPrepareDialog applies through the scroll view.
		owner.trackInfoScrollY = 0;
	}

	/** Drops the track info dialog so that it is built again for the new info. */
	static void removeTrackInfoDialog(Audio573063 owner) {
		// Removing the dialog makes the next showDialog create it again.
		owner.removeDialog(DIALOG_TRACK_INFO);
	}


	/************************************************************************
	 * Inner classes
	 ************************************************************************/

	// Broadcast receivers
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone actions are matched, but neither branch does anything.
			String action = intent.getAction();
			
			if ("com.example.sariswas.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			}
			else if ("com.example.sariswas.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}


	/*
	 * Receives playlist manager broadcasts. In those cases where there is an error, then
	 * the information is passed out in the intent with a STATUS value enumerated by
	 * PlaylistStatus.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's current list;
			// PLAYLIST_NOT_LOADED falls back to expanding from resources; ERROR may hide the
			// spinner.
			String action = intent.getAction();

			if ("com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// If the service has no playlist or the same one, then we can update it with this one.
				boolean isSame = false;
				// isSame is computed against the old playlist before it is replaced, and it is
				// true only when a service exists.
				if (audioService != null) {
					isSame = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				}

				// The stored modes are read before the new list replaces playlist, because their
				// fallbacks read it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio573063_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					// A null current list from the manager leaves everything unchanged.
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service gets the loaded list, keeping its current track selected when
					// possible.
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// Saving writes the stored modes back into the file.
					savePlaylist();

					// This second handoff also covers a service with no list, which
					// applyLoadedPlaylist skips when it has no playlist at all.
					if (isSame) {	
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					shouldRefreshPlaybackUi();
					refreshPlaybackUi();
					traceSeekBarState();

					/* If audio is playing but paused, then start blinking the current time */
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							blinkRestart();
						}
					}
					updateCacheStatus();
				}
			}
			else if ("com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or outdated saved file is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same handling as PLAYLIST_LOADED, without the save, since the manager saves
				// after expanding, and without the UI refresh.
				boolean isSame = false;
				if (audioService != null) {
					isSame = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio573063_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (isSame) {	
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateCacheStatus();
				}

				// The spinner is hidden even when the manager returned no list.
				hideRefreshAction();
			}
			else if ("com.example.sariswas.Audio573063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.example.sariswas.Audio573063.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is sent as a PlaylistStatus name; valueOf throws for any other
				// string.
				String status = intent.getStringExtra("com.example.sariswas.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					// Only an expansion error ends the spinner; load and save errors are ignored
					// here.
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache event triggers a full resync of the list's statuses.
			updateCacheStatus();
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// All service broadcasts are ignored while the service plays another list.
			String action = intent.getAction();

			// Checked first, so another screen's track never changes these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			/* Start/Stop Playback, start/stop streaming */
			if ("com.example.sariswas.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.example.sariswas.extra.STATE");
				intent.getIntExtra("com.example.sariswas.extra.PLAYER_TYPE", 0);

				// The STATE extra holds a PlaybackState name; valueOf throws when it is missing or
				// unknown.
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

				switch (ps) {
				// Preparing shows the pause button and a zeroed position while the stream starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					updatePlayPauseButtons(true);

					stopSeekBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;

				// Stopped clears the title unless it already reads no_track.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopSeekBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing redraws everything, which also restarts the progress loop.
				case Playing:
					shouldRefreshPlaybackUi();
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopSeekBlinking();
					break;

				// Paused swaps the buttons and makes the time label blink.
				case Paused:
					updatePlayPauseButtons(false);
					blinkRestart();
					break;

				default:
					break;
				}

				// Rows are redrawn after any state change so the playing highlight follows.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			/* Playback progress */
			else if ("com.example.sariswas.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position broadcasts update the bar only while it is attached; a missing
					// extra shows 0.
					int position = intent.getIntExtra("com.example.sariswas.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
				else {
					traceSeekBarState();
				}
			}

			/* Status message */
			else if ("com.example.sariswas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				traceNowPlayingText();
				String status = intent.getStringExtra("com.example.sariswas.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
						  && !statusText.equals(getString(R.string.no_track))) {
					// While stopped, a new text blanks the title instead of showing stale
					// now-playing text.
					status = "";
				}
				setTrackTitle(status);
			}

			/* Audio service reports new track has been set */
			else if ("com.example.sariswas.broadcast.TRACK_CHANGED".equals(action)) {

			}

			/* Audio service reports an error */
			else if ("com.example.sariswas.broadcast.ERROR".equals(action)) {
				// Service errors replace the title with the message.
				String errmsg = intent.getStringExtra("com.example.sariswas.extra.ERROR_MESSAGE");
				if (errmsg != null) {
					setTrackTitle(errmsg);
				}
			}
		}

	}


	/**
	 * Brings the cache states of the playlist items in line with the files on
	 * storage and with what the audio service is playing.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by updateCacheStatus before execute; the worker reads services and the playlist
		 * through it.
		 */
		Audio573063 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// changed becomes true whenever any status or cached flag is written, which triggers
			// the redraw in onPostExecute.
			boolean changed = false;


			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean external = false;
				String state = Environment.getExternalStorageState();
				// Read-only storage also counts as available, since existence checks only read.
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					external = true;
				}
				// With storage unavailable, every cached file is treated as missing, so cached
				// flags are cleared and downloaded items go back to NONE.
				boolean checkFiles = external;
				// Checked once per sync; queued items are downloaded only when this is true.
				boolean download = StorageUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					// Get the current audio item, if there is one
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list plays, an empty item stands in for the current track, and
					// isPlayingThisPlaylist keeps any play state from being set.
					AudioItem currentItem = (isPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							// Tracks match by normalized URL, ignoring case; a null URL on either
							// side means no match.
							boolean isSameTrack = (currentItem != null && item.url != null && currentItem.url != null) ? 
									AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url)) : false;

									// Items unknown to the cache service skip the file checks, but
									// may still get a play state below.
									if (activity.audioCacheService.hasItem(uri)) {
										CacheItem cacheItem = activity.audioCacheService.getItem(uri);

										// Deal with flagged items, which do not have a state
										if (cacheItem.cached) {
											// A cached item whose file is missing loses its flag.
											boolean exists = (checkFiles && activity.cachedFileExists(uri));
											if (!exists) {
												activity.audioCacheService.setItemCached(uri, false);
												changed = true;
											}
										}
										else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
											// A downloaded item with its file present becomes
											// cached; without the file, it goes back to NONE.
											boolean exists = (checkFiles && activity.cachedFileExists(uri));
											if (exists) {
												activity.audioCacheService.setItemCached(uri, true);
											}
											else {
												activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
											}
											changed = true;
										}
										CacheItem.Status itemState = cacheItem.status;

										// Queued items start downloading only when downloads are
										// allowed and the item is cacheable and not live.
										if (download && itemState == CacheItem.Status.QUEUED) {
											if (item.isCacheable() && item.type.isLive() == false) {
												activity.audioCacheService.download(item.url);
											}
										}

										// A track marked as playing that is not the current one is reset to STOPPED.
										else if ((itemState == CacheItem.Status.PLAYING || itemState == CacheItem.Status.STREAMING) && (!isPlayingThisPlaylist || !isSameTrack)) {
											// Rows left marked as playing or streaming, when they
											// are not the current track of this list, are reset to
											// STOPPED.
											activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
											changed = true;
										}
									}

									// Set the item state directly to PLAYING, STREAMING or PAUSED if it is the same playlist, and
									// the same track.
									if (isPlayingThisPlaylist && isSameTrack) {
										// The current track of this list gets STREAMING or PLAYING
										// while playing, or PAUSED while paused; any other state
										// is left as it is.
										if (activity.audioService.isPlaying()) {
											// isStreaming chooses between the two playing
											// statuses.
											CacheItem.Status playState = (activity.audioService.isStreaming()) ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
											activity.audioCacheService.setItemStatus(uri, playState);
											changed = true;
										}
										else if (activity.audioService.isPaused()) {
											activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
											changed = true;
										}
									}
						}
					}
				}

				// Without the audio service only the downloaded files are checked. If the item is marked
				// as DOWNLOADED but the file doesn't exist, then set the state to NONE.
				else {
					// Without the service, only the cached-flag and DOWNLOADED checks run; play
					// states are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean exists;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// Deal with flagged items, which do not have a state
								if (cacheItem.cached) {
									// Same file check as above: a missing file clears the flag.
									exists = (checkFiles && activity.cachedFileExists(uri));
									if (!exists) {
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									exists = (checkFiles && activity.cachedFileExists(uri));
									if (exists) {
										activity.audioCacheService.setItemCached(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}


			// Autoboxed to Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is always a Boolean, because doInBackground returns a boolean.
			Boolean changed = (Boolean) result;
			// Redraws only when not cancelled, something changed and the list view still exists.
			if (isCancelled() == false && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
