package com.lorralio.sariswas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads track info for a bundled file, a remote file, a live stream served by a local server and a
 * missing file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private AppHost host;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread sets them.
     */
    private volatile int status = 200;
    private volatile String page = "";
    /**
     * Holds the server's reply while hold is set; tearDown counts it down so a held reply cannot
     * outlast the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold;
    private Audio573063 screen;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        // The stream's Shoutcast server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try
            {
                // The wait is capped at 10 s, and an interrupted wait just sends the page.
                if (hold)
                    release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignore)
            {
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which can exceed the character count.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        // Rows: 0 bundled, 1 remote, 2 the live stream on this server, 3 a file the folder lacks.
        host.savePlaylist(new String[] { "track1.wav", "https://audio.example.com/remote.mp3", stream, "track9.wav" },
                new String[] { "Morning Tone", "Remote Track", "Live Radio", "Missing" },
                new String[] { "A short bundled tone.", "From the web.", "On air.", "" },
                new String[] { "audio", "audio", "live", "audio" });
        screen = Robolectric.buildActivity(Audio573063.class).setup().get();
        host.settle();
    }

    @After
    public void tearDown()
    {
        release.countDown();
        server.stop(0);
    }

    private void trackInfo(int index) throws Exception
    {
        AppHost.pickContextItem(screen, index, "Track info");
        host.settle();
        // The field is null when the item started no task. Otherwise it waits up to 10 s, then
        // settles again so the result posted to the main thread runs.
        if (screen.trackInfoTask != null)
            screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        host.settle();
    }

    private String shown(int id)
    {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null, so tests can assert that it is not shown.
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void bundledFileShowsItsTitleAndDescription() throws Exception
    {
        long offset;
        // The retriever gets the asset as a file descriptor. Its metadata key must be "asset@"
        // plus the asset's offset in the package, so the offset is read first and the transform
        // builds the same key.
        try (android.content.res.AssetFileDescriptor file = screen.getAssets().openFd("Audio573063/track1.wav"))
        {
            offset = file.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Tag");

        trackInfo(0);
        // The playlist title, a blank line, then the file's title tag.
        assertEquals("Morning Tone\n\nTone Tag", shown(R.id.title_text));
        assertEquals("A short bundled tone.", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void remoteFileReadsItsTagsOrReportsTheError() throws Exception
    {
        // A bitrate of 192000 bit/s shows as 192 kbps.
        ShadowMediaMetadataRetriever.addMetadata("https://audio.example.com/remote.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        trackInfo(1);
        assertTrue(shown(R.id.shoutcast_text).contains("Bitrate: 192 kbps"));

        // From here on the same source throws, and its message ends up in the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("https://audio.example.com/remote.mp3"), new IllegalArgumentException("unreadable"));
        trackInfo(1);
        assertEquals("Error retrieving the track info: unreadable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingBundledFileClosesTheProgressDialog() throws Exception
    {
        trackInfo(3);
        assertEquals("Error getting the track info for track9.wav", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the managed dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception
    {
        // The fields read as listeners 12, status 1 (shown "Online"), peak 30, max 100, unique 20,
        // bitrate 128 and the song title.
        page = "<html><body>12,1,30,100,20,128,Song Name</body></html>";
        trackInfo(2);
        assertEquals("Live Radio\n\nSong Name", shown(R.id.title_text));
        String figures = shown(R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Online\nListeners: 12 (20 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps"));
    }

    @Test
    public void invalidPageIsRememberedAndSkippedNextTime() throws Exception
    {
        page = "<html><body>Welcome</body></html>";
        trackInfo(2);
        assertEquals("The stream's server sent a page in an unknown format", ShadowToast.getTextOfLatestToast());

        page = "<html><body>12,1,30,100,20,128,Song Name</body></html>";
        // The earlier unknown page is remembered, so this valid page's figures are not shown and
        // the title carries no song.
        trackInfo(2);
        assertEquals("Live Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void serverErrorIsReported() throws Exception
    {
        status = 500;
        trackInfo(2);
        assertEquals("Error retrieving the track info: HTTP 500", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception
    {
        // hold keeps the reply back so the task is still running when the dialog is cancelled; the
        // release after that lets the server thread finish.
        hold = true;
        page = "<html><body>12,1,30,100,20,128,Song Name</body></html>";
        AppHost.pickContextItem(screen, 2, "Track info");
        host.settle();
        TrackInfoTask task = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        release.countDown();
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        // Cancelling clears the field and shows no further dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }
}
