/*
 * Keeps the audio cache map for the current playlist file and drives the helper services that
 * download, save, load and update cache entries through intents and local broadcasts. Four inner
 * receivers take broadcasts from FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, update the map's statuses and send AudioCache broadcasts back to the UI. A
 * static registry ties cache filenames to maps, and setCurrentFile chooses which one cacheMap
 * points to. Started downloads are counted in activeDownloads and tracked in pendingDownloads. The
 * service stays in the foreground while that count is positive, and saves unsaved changes when the
 * count reaches zero. A load asked for during a save is held in pendingLoadFilename until the
 * saver reports an outcome.
 */
package com.lorralio.sariswas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients bind to get a ServiceBinder wrapping this instance, or start it with an action intent
 * that onStartCommand dispatches. All receiver and listener callbacks read and write the same
 * fields shown below, with no locking.
 */
public class AudioCacheService extends Service
        implements ServiceHolder
{
    /**
     * Static registry shared by every instance and by the static helpers. It is created lazily by
     * registerMap, so it stays null until the first registration, and getRegisteredMap treats null
     * as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys of downloads started here or reported as DOWNLOADING. It is kept null rather than
     * empty: every removal path sets it back to null once it empties, so each reader tests for
     * null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Downloads holding the foreground notification. Only startDownload increments it, just before
     * calling startForeground. Completion, cancel and error paths decrement it and clamp it at
     * zero, and reaching zero triggers the save and stopForeground. A DOWNLOADING broadcast adds
     * its key to pendingDownloads but leaves this count unchanged.
     */
    private int activeDownloads;
    /**
     * hasUnsavedChanges compares this stamp with lastSavedTime. For example, a change at 1000, a
     * save starting at 1200, another change at 1300 and SAVED arriving at 1500 leave lastSavedTime
     * at 1200, so the 1300 change still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /** When the running save started; a change after it may be missing from the saved file. */
    private long savingStartTime;

    /**
     * Non-empty while a save of that file is in flight; startLoad defers while it is set.
     */
    private String savingFilename;
    /**
     * Non-empty while a load of that file is in flight; a second startLoad for the same name is
     * ignored.
     */
    private String loadingFilename;
    /**
     * Holds at most one deferred load, so a later request made during the same save replaces an
     * earlier one.
     */
    private String pendingLoadFilename = "";

    /**
     * Name of the file whose map is cacheMap. startDownload stamps it on each request, so the
     * downloader receiver can tell whether a broadcast belongs to this playlist.
     */
    String currentFilename = "";

    /**
     * When non-null, it receives each status change after the local STATUS_CHANGE broadcast has
     * been sent.
     */
    private ServiceHolder.StatusListener externalListener;
    @SuppressWarnings("CanBeFinal")
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(final String key, final String path, final boolean deleted)
        {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    @SuppressWarnings("CanBeFinal")
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    @SuppressWarnings("CanBeFinal")
    private ServiceHolder.StatusListener broadcastListener = new ServiceHolder.StatusListener()
    {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.example.sariswas.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.sariswas.extra.STATUS", status.name());
            intent.putExtra("com.example.sariswas.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Handles FileDownloader broadcasts. Each one carries the AUDIO_CACHE_FILENAME that
     * startDownload set to currentFilename at request time. A broadcast for another file, or with
     * none, is still acted on when the current map has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent i)
        {
            final String action = i.getAction();
            final String filename = i.getStringExtra("com.example.sariswas.extra.AUDIO_CACHE_FILENAME");
            // For example, a download requested while playlist "a" was current, finishing after
            // switching to "b", gives "a" != "b", so notMyBusiness is true.
            final boolean notMyBusiness = filename == null || !filename.equals(currentFilename);
            String key, path, errorMessage;
            long progress, total;

            if ("com.example.sariswas.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                key = i.getStringExtra("com.example.sariswas.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                // A foreign DOWNLOADING broadcast is ignored unless the current map knows the key.
                if (notMyBusiness && !cacheMap.hasItem(key))
                    return;
                path = i.getStringExtra("com.example.sariswas.extra.TO_PATH");
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                // Adding the key here lets later completion broadcasts for a foreign playlist
                // still release counters through isPending. ArraySet ignores a key startDownload
                // already added.
                addPendingDownload(key);

                final Intent intent = new Intent();
                intent.setAction("com.example.sariswas.AudioCache.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.sariswas.extra.FROM_URI", key);
                intent.putExtra("com.example.sariswas.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
            }
            if ("com.example.sariswas.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                key = i.getStringExtra("com.example.sariswas.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                // The map is updated for the current file, or for a foreign file whose key the
                // current map also has. The notMyBusiness block below can run in the same call.
                if (!notMyBusiness || cacheMap.hasItem(key))
                {
                    // Update the map
                    //
                    path = i.getStringExtra("com.example.sariswas.extra.TO_PATH");
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                    // AutoPlay the loaded file
                    //
                    if (i.getBooleanExtra("com.example.sariswas.extra.AUTOPLAY", false))
                    {
                        final PendingIntent pendingIntent = i.getParcelableExtra("com.example.sariswas.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore)
                            {
                            }
                        }
                    }

                    // Decrease the number of active downloads
                    //
                    boolean onNotificationBar = !notMyBusiness || isPending(key);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);

                    // Only a download that counted toward the foreground slot gives it back. The
                    // last one clamps the count to zero, saves pending changes and drops the
                    // notification with stopForeground(true).
                    if (onNotificationBar)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfUnsaved();
                            stopForeground(true);
                        }
                    }
                }

                // Handle a case in which a file being downloaded in the background is completed
                // after the playlist being currently played has already changed
                //
                if (notMyBusiness)
                {
                    path = i.getStringExtra("com.example.sariswas.extra.TO_PATH");
                    // All three values must be non-empty; otherwise the update is skipped and the
                    // foreign file is not told about the download.
                    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
                    {
                        Intent actionSetDownloadedIntent = new Intent("com.example.sariswas.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (i != null)
                            actionSetDownloadedIntent.putExtras(i.getExtras());
                        actionSetDownloadedIntent.putExtra("com.example.sariswas.extra.AUDIO_CACHE_FILENAME", filename);
                        actionSetDownloadedIntent.putExtra("com.example.sariswas.extra.KEY", key);
                        actionSetDownloadedIntent.putExtra("com.example.sariswas.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, actionSetDownloadedIntent);
                    }
                }
            }
            if ("com.example.sariswas.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                key = i.getStringExtra("com.example.sariswas.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (notMyBusiness && !cacheMap.hasItem(key))
                    return;
                progress = i.getLongExtra("com.example.sariswas.extra.PROGRESS_BYTES", 0);
                total = i.getLongExtra("com.example.sariswas.extra.TOTAL_BYTES", 0);
                path = i.getStringExtra("com.example.sariswas.extra.TO_PATH");
                // Keeps the part after the last '/' or, if there is none, after the last '\\'. For
                // example, "/cache/a/x.mp3" becomes "x.mp3", a path with no separator stays whole,
                // and a null path shows "".
                String filenameOnly = "";
                if (path != null)
                {
                    filenameOnly = path;
                    int p = filenameOnly.lastIndexOf('/');
                    if (p < 0)
                        p = filenameOnly.lastIndexOf('\\');
                    if (p >= 0)
                        filenameOnly = filenameOnly.substring(p + 1);
                }
                // Casting narrows the long byte counts to the int arguments setProgress takes. The
                // shared builder keeps this text and progress for any later build.
                final Notification notification = getNotificationBuilder().setContentText(filenameOnly).setProgress((int) total, (int) progress, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.example.sariswas.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                key = i.getStringExtra("com.example.sariswas.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (notMyBusiness && !cacheMap.hasItem(key))
                    return;

                // The status is recorded for any key the current map has. The counters below are
                // touched only for the current file or for a key still pending.
                cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                if (notMyBusiness && !isPending(key))
                    return;
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                // Same release as on completion: the last active download saves and leaves the
                // foreground.
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfUnsaved();
                    stopForeground(true);
                }
            }
            if ("com.example.sariswas.FileDownloader.broadcast.ERROR".equals(action))
            {
                key = i.getStringExtra("com.example.sariswas.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (notMyBusiness && !cacheMap.hasItem(key))
                    return;

                cacheMap.setStatus(key, CacheItem.Status.ERROR);
                // A non-empty message is sent in the FILE extra of the ERROR broadcast; otherwise
                // broadcastError sends an empty FILE.
                errorMessage = i.getStringExtra("com.example.sariswas.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    final Intent intent = new Intent();
                    intent.setAction("com.example.sariswas.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.sariswas.extra.FILE", errorMessage);
                    localBroadcastManager.sendBroadcast(intent);
                }
                else
                    broadcastError();
                // A foreign, non-pending key only gets its status and error report; the counters
                // stay as they are.
                if (notMyBusiness && !isPending(key))
                    return;
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfUnsaved();
                    stopForeground(true);
                }
            }
        }
    }
    /**
     * Handles outcomes of AudioCacheUpdater runs started for downloads that finished after the
     * playlist changed. Each outcome releases the key's pending slot and its count when the key is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent i)
        {
            final String action = i.getAction();
            String key, path;

            if ("com.example.sariswas.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                key = i.getStringExtra("com.example.sariswas.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                path = i.getStringExtra("com.example.sariswas.extra.PATH");

                // AutoPlay the loaded file
                //
                if (i.getBooleanExtra("com.example.sariswas.extra.AUTOPLAY", false))
                {
                    final PendingIntent pendingIntent = i.getParcelableExtra("com.example.sariswas.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null)
                    {
                        try
                        {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignore)
                        {
                        }
                    }
                }

                // Decrease the number of active downloads
                //
                if (!isPending(key)) {
                    broadcastDownloaded(key, path);
                    return;
                }
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                broadcastDownloaded(key, path);

                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfUnsaved();
                    stopForeground(true);
                }
            }
            else if ("com.example.sariswas.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                key = i.getStringExtra("com.example.sariswas.extra.KEY");
                // Cancel and error outcomes send no UI broadcast; they only release a pending
                // key's slot and count.
                if (key == null || key.length() <= 0 || !isPending(key))
                    return;
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfUnsaved();
                    stopForeground(true);
                }
            }
            else if ("com.example.sariswas.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                key = i.getStringExtra("com.example.sariswas.extra.KEY");
                if (key == null || key.length() <= 0 || !isPending(key))
                    return;
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfUnsaved();
                    stopForeground(true);
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader outcomes in two modes chosen by MERGE_AND_DELETE. An ordinary load
     * is accepted only for the current file. A merge load folds another cache file into the
     * current one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent i)
        {
            final String action = i.getAction();
            String filename;

            if ("com.example.sariswas.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = i.getStringExtra("com.example.sariswas.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (i.getBooleanExtra("com.example.sariswas.extra.MERGE_AND_DELETE", false))
                    {
                        // A merge of the current file into itself is ignored.
                        if (!filename.equals(currentFilename))
                        {
                            // The loader is expected to have registered the loaded map under
                            // filename; with no registered map, nothing is merged or deleted.
                            final AudioCacheMap map = getRegisteredMap(filename);
                            if (map != null)
                            {
                                if (map != null)
                                {
                                    map.deleteListener = mapListener;
                                    map.statusListener = broadcastListener;
                                    // map.merge is given the previous current map, but not when
                                    // both are the same object or there is no current map.
                                    if (map != cacheMap && cacheMap != null)
                                        map.merge(cacheMap);
                                    cacheMap = map;
                                    // The adopted map now stands for the current file; the entry
                                    // under the merged filename is removed below.
                                    registerMap(currentFilename, cacheMap);
                                }

                                final File file = getFileStreamPath(filename);
                                final String file_name = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // The delete result is not used; the not-found flag below is
                                    // set whether or not the file is removed.
                                    final FileDeleter deleter = new FileDeleter(new FileDeleter.Listener()
                                    {
                                        @Override
                                        public final void onFinished(final boolean success)
                                        {
                                        }
                                    });

                                    deleter.execute(file_name);
                                }
                                // After this, isNotFound returns true for the merged filename.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Marks the merge as a change, so the next saveIfUnsaved writes
                                // the merged map under the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        if (filename.equals(currentFilename))
                        {
                            // Adopts the map the loader registered, merging the previous one in
                            // when they differ. If none is registered and loadingFilename still
                            // equals filename, the fallback startLoad inside setCurrentFile
                            // returns early. This is why loadingFilename is cleared only
                            // afterwards.
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.example.sariswas.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = i.getStringExtra("com.example.sariswas.extra.FILENAME");
                // Only the load in flight is reported as cancelled; stale results for other files
                // are ignored.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.sariswas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = i.getStringExtra("com.example.sariswas.extra.FILENAME");
                // For a merge load, a missing file is only flagged as not found and no error is
                // broadcast.
                if (i.getBooleanExtra("com.example.sariswas.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.sariswas.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = i.getStringExtra("com.example.sariswas.extra.FILENAME");
                // Errors from merge loads are ignored; only the load in flight reports an error.
                if (!i.getBooleanExtra("com.example.sariswas.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver outcomes for the file named in savingFilename. All three outcomes
     * clear it and start any deferred load. Only SAVED advances lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent i)
        {
            final String action = i.getAction();
            String filename;

            if ("com.example.sariswas.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = i.getStringExtra("com.example.sariswas.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Marking the save's start time makes hasUnsavedChanges false until a status
                    // change made after the save started.
                    lastSavedTime = savingStartTime;

                    final Intent intent = new Intent();
                    intent.setAction("com.example.sariswas.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.sariswas.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent);
                    // Must be cleared before startLoad, or startLoad would see a save in flight
                    // and defer the load again.
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.sariswas.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                filename = i.getStringExtra("com.example.sariswas.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.sariswas.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                filename = i.getStringExtra("com.example.sariswas.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The same id names the channel created in onCreate and the channel used by the notification
     * builder.
     */
    private final static String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    /*
     * Set the current AudioCacheMap for this service for a corresponding cache file
     * */
    public static void registerMap(final String filename, final AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null)
        {
            if (map == null)
                cacheMaps.remove(filename);
            else
                cacheMaps.put(filename, map);
        }
    }
    /**
     * SharedPreferences file holding one boolean per cache file, keyed by AUDIO_CACHE_NOT_FOUND
     * plus the filename, for example "notfound_" + "list1".
     */
    final static protected String AUDIO_CACHE_SHARED_PREFERENCES = "AudioCacheService";
    final static protected String AUDIO_CACHE_NOT_FOUND = "notfound_";
    /**
     * filename must not be null, since its length is read first. An empty name, or a name never
     * marked, gives false.
     */
    static boolean isNotFound(final Context context, final String filename)
    {
        if (filename.length() > 0)
        {
            final SharedPreferences sharedPref = context.getSharedPreferences(AUDIO_CACHE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (sharedPref != null)
                return sharedPref.getBoolean(AUDIO_CACHE_NOT_FOUND + filename, false);
        }
        return false;
    }
    /**
     * Saves under currentFilename; an empty currentFilename makes startSaving return without doing
     * anything.
     */
    private void saveIfUnsaved()
    {
        if (hasUnsavedChanges())
            saveCache(currentFilename);
    }
    /**
     * Registers the map under filename before starting the saver, so the map can be reached by
     * filename through the static registry. A request for a file already being saved is skipped
     * whole, so changes made after that save started stay unsaved until another save.
     */
    private void startSaving(final String filename, final AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0 || map == null)
            return;
        // Skip if this file is already being saved
        if (!filename.equals(savingFilename))
        {
            final Intent i = new Intent(this, AudioCacheSaver.class);

            registerMap(filename, map);
            i.putExtra("com.example.sariswas.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }
    /*
     * Get the current AudioCacheMap for this service for a corresponding cache file
     * */
    public static AudioCacheMap getRegisteredMap(final String filename)
    {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }
    /**
     * apply() writes asynchronously, but the flag is visible to isNotFound right after the call.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            final SharedPreferences sharedPref = context.getSharedPreferences(AUDIO_CACHE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (sharedPref != null)
            {
                final SharedPreferences.Editor editor = sharedPref.edit();

                if (editor != null)
                {
                    editor.putBoolean(AUDIO_CACHE_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////
    /////                           Service maintenance
    //////////////////////////////////////////////////////////////////////////////////////////
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSavedTime;
    }
    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so each
     * build carries the last values set; startDownload resets the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }
    /**
     * Recreates the set after it was nulled on empty; adding a key already present changes
     * nothing.
     */
    private void addPendingDownload(final String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    /**
     * Always saves the current cacheMap, even under a filename other than currentFilename.
     */
    final void saveCache(final String filename)
    {
        startSaving(filename, cacheMap);
    }
    public final void setItemProgress(final String key, final int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }
    public final void setItemCached(final String key, final boolean value)
    {
        if (cacheMap != null)
            cacheMap.setCached(key, value);
    }
    public final void setItemStatus(final String key, final CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }
    /**
     * False whenever the set is null, which is the empty state.
     */
    final boolean isPending(final String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    /**
     * A load of the file already loading is ignored, and one asked for during a save waits for it
     * in pendingLoadFilename. Starting the load also clears a matching queued pendingLoadFilename.
     */
    final void startLoad(final String filename)
    {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;
        if (savingFilename != null && savingFilename.length() > 0)
        {
            pendingLoadFilename = filename;
            return;
        }
        // Create an intent that will load the cache
        final Intent i = new Intent(this, AudioCacheLoader.class);

        i.putExtra("com.example.sariswas.extra.FILENAME", filename);
        loadingFilename = filename;
        // loadingFilename is set first, so LOADED, CANCELLED and error broadcasts for this file
        // are recognised as the load in flight.
        startService(i);
        if (filename.equals(pendingLoadFilename))
            pendingLoadFilename = "";
    }
    final void broadcastDeleted(final String key, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.sariswas.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sariswas.extra.FROM_URI", key);
        intent.putExtra("com.example.sariswas.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(final String key, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.sariswas.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sariswas.extra.FROM_URI", key);
        intent.putExtra("com.example.sariswas.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.sariswas.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sariswas.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.sariswas.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sariswas.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The item key travels in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String filename, final String errorMessage)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.sariswas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sariswas.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.sariswas.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends ERROR with an empty FILE extra and no message.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.sariswas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sariswas.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * With no registered map, a fresh empty map is registered and a load started, so lookups
     * return nothing until LOADED arrives. Otherwise the registered map is adopted with this
     * service's listeners, and with pruneFirst the previous map is merged into it. currentFilename
     * is set last in both cases.
     */
    final void setCurrentFile(final String filename, final boolean pruneFirst)
    {
        AudioCacheMap map = getRegisteredMap(filename);

        if (map == null)
        {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = broadcastListener;
            registerMap(filename, cacheMap);
            startLoad(filename);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = broadcastListener;
            if (pruneFirst && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFilename = filename;
    }
    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }
    /**
     * On Android O and later it creates a low-importance channel hidden from the lock screen,
     * without badge, lights or vibration. Each receiver is registered once and guarded by its
     * field, and that is also when the saving and loading names are reset.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
        // A fresh map replaces AudioCacheMap.EMPTY, so the status listener is never attached to
        // the static EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = broadcastListener;

        if (downloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.example.sariswas.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.sariswas.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.sariswas.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.sariswas.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.sariswas.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.example.sariswas.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.sariswas.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.sariswas.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.example.sariswas.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.sariswas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.sariswas.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.sariswas.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.example.sariswas.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.sariswas.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.sariswas.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * Receivers are unregistered first, so no broadcast changes state during teardown. Because
     * savingFilename was just reset, saveIfUnsaved can start a new save, but its outcome is no
     * longer received here. The listeners are detached so callbacks from the map no longer reach
     * this instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfUnsaved();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action must be non-null, since getAction's result is dereferenced
        // directly.
        final String action = intent.getAction();

        if (action.equals("com.example.sariswas.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.example.sariswas.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.sariswas.extra.FILENAME");

            // SAVE_CACHE and LOAD_CACHE without a filename fall back to currentFilename; if both
            // are empty, the call does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
            // completed save.
            if (!intent.getBooleanExtra("com.example.sariswas.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.example.sariswas.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.sariswas.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoad(filename);
        }
        else if (action.equals("com.example.sariswas.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.example.sariswas.AudioCache.action.DOWNLOAD"))
        {
            final String key = intent.getStringExtra("com.example.sariswas.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.sariswas.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.example.sariswas.extra.AUTOPLAY", false);
            final PendingIntent pi = intent.getParcelableExtra("com.example.sariswas.extra.AUTOPLAY_INTENT");

            startDownload(key, overwrite, autoPlay, pi);
        }
        else if (action.equals("com.example.sariswas.AudioCache.action.DELETE"))
        {
            final String key = intent.getStringExtra("com.example.sariswas.extra.FROM_URI");
            delete(key);
        }
        // START_NOT_STICKY: once killed, the service is not recreated until a new start request.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////                       Function provided to the UI binder
    ///////////////////////////////////////////////////////////////////////////////////////////

    /*
     * Check if a played file exists in cache
     * */
    public final boolean hasItem(final String key)
    {
        if (cacheMap == null)
            return false;
        return cacheMap.hasItem(key);
    }
    /*
     * Check if a played file is cached
     * */
    public final boolean isCached(final String key)
    {
        if (cacheMap == null)
            return false;
        return cacheMap.isCached(key);
    }
    /*
     * Get the path of a played file in the cache, or an empty string if there is no map
     * */
    public final String getFilePath(final String key)
    {
        if (cacheMap == null)
            return "";
        return cacheMap.getPath(key);
    }
    /*
     * Get a map item for a given played file, or an empty item if there is no map
     * */
    public final CacheItem getItem(final String key)
    {
        if (cacheMap == null)
            return CacheItem.empty();
        return cacheMap.getItem(key);
    }
    /*
     * Start downloading a file into the cache, or report it if it is already cached
     * */
    public final boolean startDownload(final String key, final boolean overwrite, final boolean autoPlay, final PendingIntent pendingIntent)
    {
        // The pending check comes before the null checks, so a pending key returns true even if
        // cacheMap has since become null.
        if (isPending(key))
            return true;

        if (cacheMap == null || key == null || key.length() <= 0)
            return false;
        String filePath;
        if (!overwrite && cacheMap.isCached(key))
        {
            filePath = cacheMap.getPath(key);
            if (new File(filePath).exists())
            {
                // An already cached file is marked READY and announced with ALREADY_IN_CACHE,
                // without touching activeDownloads or the notification.
                cacheMap.setStatus(key, CacheItem.Status.READY);

                final Intent intent = new Intent();
                intent.setAction("com.example.sariswas.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.sariswas.extra.FROM_URI", key);
                intent.putExtra("com.example.sariswas.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (StorageUtils.isStorageAvailable())
        {
            // Only a request that goes to FileDownloader takes and counts the foreground slot.
            final Notification notification = getNotificationBuilder().setContentText("").build();
            // The count goes up before startForeground, so each request sent here is matched by
            // exactly one decrement on its completion, cancel or error path.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            cacheMap.setStatus(key, CacheItem.Status.QUEUED);
            // Creates the map's cache directory; if it already exists, nothing changes.
            new File(cacheMap.getDirectory()).mkdirs();
            filePath = cacheMap.generatePath(key);
            // The generated path is stored in the map first, and TO_PATH is then read back from
            // the map.
            cacheMap.setPath(key, filePath);
            // Create an intent with the download request
            final Intent i = new Intent(this, FileDownloader.class);

            i.putExtra("com.example.sariswas.extra.FROM_URI", key);
            i.putExtra("com.example.sariswas.extra.TO_PATH", cacheMap.getPath(key));
            i.putExtra("com.example.sariswas.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.example.sariswas.extra.AUTOPLAY", autoPlay);
            // The downloader echoes this name back, letting the receiver detect completions that
            // arrive after the playlist changed.
            i.putExtra("com.example.sariswas.extra.AUDIO_CACHE_FILENAME", currentFilename);
            i.putExtra("com.example.sariswas.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null)
                i.putExtra("com.example.sariswas.extra.AUTOPLAY_INTENT", pendingIntent);
            // The downloader is always told not to overwrite; the overwrite argument only skips
            // the already-cached check above.
            i.putExtra("com.example.sariswas.extra.OVERWRITE", false);
            // A response typed text/html is to be rejected by the downloader instead of being
            // saved as audio.
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            i.putStringArrayListExtra("com.example.sariswas.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(i);
            // Marked pending after the request is sent; the later DOWNLOADING broadcast re-adds
            // the same key without effect.
            addPendingDownload(key);

            return true;
        }
        return false;
    }
    /*
     * Start downloading the file from the URI if still not locally available
     * (without overwriting and without autoplay)
     * */
    public final boolean download(final String key)
    {
        // Same result rules as startDownload, with no overwrite, no autoplay and no PendingIntent.
        return startDownload(key, false, false, null);
    }
    /*
     * Delete the file in cache
     * */
    public final boolean delete(final String key)
    {
        if (cacheMap == null || key == null || key.length() <= 0)
            return false;
        if (!StorageUtils.isStorageAvailable() || !cacheMap.isCached(key))
            return false;
        final String filePath = cacheMap.getPath(key);
        // Captures the current map, so the asynchronous callback updates this map even if cacheMap
        // is replaced or set to null before the delete finishes.
        final AudioCacheMap map = cacheMap;
        if (filePath != null && filePath.length() > 0)
            if (new File(filePath).exists())
            {
                final FileDeleter deleter = new FileDeleter(new FileDeleter.Listener()
                {
                    @Override
                    public final void onFinished(final boolean success)
                    {
                        // This runs when the asynchronous delete finishes, perhaps after the
                        // service is destroyed. It updates the map the delete started on.
                        if (success)
                        {
                            map.setCached(key, false);
                            map.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, filePath);
                        }
                        else
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                    }

                });

                deleter.execute(filePath);
                return true;
            }
            else
            {
                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        return true;
    }
}
