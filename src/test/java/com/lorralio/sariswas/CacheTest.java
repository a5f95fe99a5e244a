/*
 * Tests AudioCacheService against a local HttpServer on a free port. The server answers every path
 * with 40000 zero bytes: status 200 with type text/html for ".html", status 200 with type
 * audio/mpeg for ".mp3", and status 404 with type audio/mpeg for anything else. Tests drive the
 * service with direct calls or with action intents named from the CACHE and EXTRA prefixes. They
 * read the outcome from broadcasts that host.listen collects, usually the last one. The cases
 * cover downloading, repeat requests, deleting, save and load ordering through AudioCacheSaver,
 * cancelling through FileDownloader, refused content types, a download for another cache file, and
 * merging a screen's own cache file.
 */
package com.lorralio.sariswas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Action names are this prefix followed by "action." and broadcast names are this prefix
     * followed by "broadcast.". Assertions compare only the part after that.
     */
    private static final String CACHE = "com.example.sariswas.AudioCache.";
    private static final String EXTRA = "com.example.sariswas.extra.";

    private AppHost host;
    private HttpServer server;
    private AudioCacheService cache;
    private List<Intent> heard;
    private String audio;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        // External storage is reported as mounted before the service is obtained on the next
        // lines.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port. A backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The length 40000 is the exact file size asserted after a successful download.
            byte[] body = new byte[40000];
            // ".html" gets a 200 status so the refusal has to come from its text/html type. Other
            // suffixes, such as ".ogg", get 404.
            int status = path.endsWith(".mp3") ? 200 : path.endsWith(".html") ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        audio = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.mp3";
        cache = host.service(AudioCacheService.class);
        heard = host.listen(CACHE + "broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED");
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /**
     * The URI or key goes in the FROM_URI extra. A null key is still put as a null extra.
     */
    private Intent action(String action, String key)
    {
        Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", key);
        return intent;
    }

    /**
     * Strips the prefix and "broadcast." so only the suffix, such as DOWNLOADED, is left. It
     * throws if nothing has been heard, because the index would be -1.
     */
    private String lastHeard()
    {
        return heard.get(heard.size() - 1).getAction().substring(CACHE.length() + "broadcast.".length());
    }

    @Test
    public void downloadCachesTheTrackAndAutoplays() throws Exception
    {
        // The immutable broadcast PendingIntent lets the test check later that autoplay fired, as
        // the first broadcast sent on the app.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.startDownload(audio, false, true, autoplay);
        host.settle();

        assertEquals("DOWNLOADED", lastHeard());
        assertTrue(cache.isCached(audio));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(audio).status);
        File file = new File(cache.getFilePath(audio));
        // The downloaded file must sit directly in the cache map's directory, with the full 40000
        // bytes served.
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertEquals(40000, file.length());
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second DOWNLOAD for the same URI answers ALREADY_IN_CACHE instead of downloading
        // again. The DELETE that follows removes both the file and the cached flag.
        host.start(action("DOWNLOAD", audio));
        host.settle();
        assertEquals("ALREADY_IN_CACHE", lastHeard());

        host.start(action("DELETE", audio));
        host.settle();
        assertEquals("DELETED", lastHeard());
        assertFalse(file.exists());
        assertFalse(cache.isCached(audio));
    }

    @Test
    public void alreadyCachedRequestLeavesTheDownloadCount() throws Exception
    {
        // Setting a current cache file means a SAVED broadcast follows the download of a new URI,
        // as asserted at the end.
        cache.setCurrentFile("audio_cache.dat", false);
        cache.download(audio);
        host.settle();
        cache.download(audio);
        host.settle();
        assertEquals("ALREADY_IN_CACHE", lastHeard());

        cache.download(audio.replace("song", "other"));
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("SAVED", lastHeard());
    }

    @Test
    public void deleteEndingAfterTheServiceStopsIsReported() throws Exception
    {
        cache.download(audio);
        host.settle();
        // onDestroy runs before the delete has been settled, and DELETED must still be reported.
        cache.delete(audio);
        cache.onDestroy();
        host.settle();
        assertEquals("DELETED", lastHeard());
    }

    @Test
    public void changeDuringASaveIsSavedAgain() throws Exception
    {
        cache.setCurrentFile("audio_cache.dat", false);
        cache.download(audio);
        host.settle();
        // A save is started, and 10 ms later a status change arrives while it may still be
        // running. The last broadcast must still be SAVED.
        host.start(action("SAVE_CACHE", null));
        SystemClock.sleep(10);
        cache.setItemStatus(audio, CacheItem.Status.READY);
        host.settle();
        assertEquals("SAVED", lastHeard());

        Intent onlyIfChanged = action("SAVE_CACHE", null);
        onlyIfChanged.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED set, the request is passed on to AudioCacheSaver.
        // peekNextStartedService inspects that start without taking it off the queue.
        host.start(onlyIfChanged);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedTypesAndFailedDownloadsAreErrors() throws Exception
    {
        // The page is served with status 200 but as text/html, so the item ends in ERROR and is
        // not cached.
        String page = audio.replace("song.mp3", "page.html");
        host.start(action("DOWNLOAD", page));
        host.settle();
        assertEquals("ERROR", lastHeard());
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(cache.isCached(page));

        String missing = audio.replace("song.mp3", "missing.ogg");
        host.start(action("DOWNLOAD", missing));
        host.settle();
        // The 404 is reported as "HTTP 404" in the FILE extra of the last broadcast, and nothing
        // is left at the path the map would generate.
        assertEquals("HTTP 404", heard.get(heard.size() - 1).getStringExtra(EXTRA + "FILE"));
        assertFalse(new File(cache.cacheMap.generatePath(missing)).exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception
    {
        cache.download(audio);
        // getNextStartedService takes the queued FileDownloader request, so it can be held back
        // until the cancel has been delivered.
        Intent request = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        Intent cancel = new Intent("com.example.sariswas.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", audio);
        // The cancel carries a timestamp one millisecond later than now, so it is later than the
        // held request. It reaches FileDownloader before that request is started.
        cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis() + 1);
        host.service(FileDownloader.class).onStartCommand(cancel, 0, 1);
        host.start(request);
        host.settle();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(audio).status);
        assertFalse(new File(cache.getFilePath(audio)).exists());
    }

    @Test
    public void savedCacheLoadsInANewServiceAndALoadWaitsForTheSave() throws Exception
    {
        cache.setCurrentFile("audio_cache.dat", false);
        cache.download(audio);
        host.settle();

        Intent save = action("SAVE_CACHE", null);
        // Save and load are started back to back. The saver must be the next started service, and
        // after settling, SAVED comes just before LOADED.
        host.start(save);
        Intent load = action("LOAD_CACHE", null);
        host.start(load);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.settle();
        assertEquals("LOADED", lastHeard());
        assertEquals("SAVED", heard.get(heard.size() - 2).getAction().substring(CACHE.length() + "broadcast.".length()));

        // null is registered under the file name before a new service is built. After
        // setCurrentFile that service still finds the track.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("audio_cache.dat", false);
        host.settle();
        assertTrue(fresh.isCached(audio));
    }

    @Test
    public void downloadForAnotherCacheFileGoesToTheUpdater() throws Exception
    {
        cache.setCurrentFile("audio_cache.dat", false);
        // This imitates FileDownloader's DOWNLOADED broadcast for a different cache file. The
        // service's own map stays untouched, and the entry with its path is written into
        // other_cache.dat.
        Intent done = new Intent("com.example.sariswas.FileDownloader.broadcast.DOWNLOADED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FROM_URI", audio);
        done.putExtra(EXTRA + "TO_PATH", "/cache/song.mp3");
        done.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat");
        android.support.v4.content.LocalBroadcastManager.getInstance(host.app).sendBroadcast(done);
        host.settle();

        assertFalse(cache.hasItem(audio));
        AudioCacheMap other = AudioCacheLoader.read(host.app, "other_cache.dat");
        assertTrue(other.isCached(audio));
        assertEquals("/cache/song.mp3", other.getPath(audio));
        assertEquals("DOWNLOADED", lastHeard());
    }

    @Test
    public void screenLoadsTheSharedCacheAndMergesItsOwn() throws Exception
    {
        // A screen-specific cache file holds one cached entry. Opening the screen must switch the
        // service to audio_cache.dat, merge that entry, delete the file and then report it as not
        // found.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPath(audio, "/cache/own.mp3");
        own.setCached(audio, true);
        AudioCacheSaver.write(host.app, "Audio573063_cache.dat", own);

        Robolectric.buildActivity(Audio573063.class).setup();
        host.settle();

        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isCached(audio));
        assertFalse(host.app.getFileStreamPath("Audio573063_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio573063_cache.dat"));
    }
}
