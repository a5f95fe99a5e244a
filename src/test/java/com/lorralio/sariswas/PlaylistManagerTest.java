/*
 * Tests Audio573063_PlaylistManager as a started service. It is driven by action intents named
 * from PREFIX and replies with broadcasts that host.listen collects. A failure's reason comes in
 * the STATUS extra. The current playlist is static state on the manager, which tests set or clear
 * between steps, and it is saved to FILE in the app's files directory. The cases cover expanding
 * from resource arrays with a save, a save and load round trip, save, expand and load failures,
 * cancelling a load, and the screen showing the saved list until a refresh brings back the arrays.
 */
package com.lorralio.sariswas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String PREFIX = "com.example.sariswas.Audio573063.PlaylistManager.";
    private static final String EXTRA = "com.example.sariswas.PlaylistManager.extra.";
    private static final String FILE = "Audio573063_playlist.json";

    private AppHost host;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        heard = host.listen(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
    }

    private Intent request(String action, String filename)
    {
        // The FILENAME extra is left out when filename is null. This is the case the unnamed save
        // and load failures use.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio573063_PlaylistManager.class);
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** Sends the request and returns the manager's first broadcast. */
    private Intent send(Intent intent) throws Exception
    {
        // Clearing first makes index 0 this request's first reply. It throws if no broadcast
        // arrived.
        heard.clear();
        host.start(intent);
        host.settle();
        return heard.get(0);
    }

    private Intent expandRequest()
    {
        // Passes the four array resources for files, titles, descriptions and types.
        // SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED as the second
        // broadcast.
        Intent intent = request("EXPAND", FILE);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio573063_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio573063_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio573063_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio573063_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void saveArraysPlaylist() throws Exception
    {
        // The expander has only a base array name, so the list it builds is the one that EXPAND
        // fills from the arrays. The same instance is given to the audio service, and later checks
        // compare the two.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.baseArrayName = "Audio573063/playlist_1013062_796653_573063";
        Audio573063_PlaylistManager.setCurrentPlaylist(expander.build());
        // The audio service plays the list before it is expanded.
        host.service(AudioService.class).setPlaylist(Audio573063_PlaylistManager.getCurrentPlaylist());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", send(expandRequest()).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", heard.get(1).getAction());
    }

    private String status(Intent broadcast)
    {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() throws Exception
    {
        saveArraysPlaylist();
        Playlist list = Audio573063_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, list.size());
        assertEquals(list, host.service(AudioService.class).getPlaylist());
        assertEquals("Live Radio", list.getItem(4).title);
        assertTrue(list.getItem(4).type.isLive());
        assertEquals(PlaylistStatus.SAVED, Audio573063_PlaylistManager.getStatus(host.app));
        // The saved JSON must contain a title taken from the track arrays.
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8).contains("Evening Tone"));
    }

    @Test
    public void saveWritesAndLoadReadsTheFile() throws Exception
    {
        // Built with folder path "Audio573063/list" and name "Mine". After loading, the folder
        // reads "Audio573063".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio573063/list", "Mine");
        expander.setTracks(new String[] { "a.wav", "http://x.test/b.mp3" }, new String[] { "A", "B" }, new String[] { "first", "second" }, new String[] { "audio", "audio" });
        Audio573063_PlaylistManager.setCurrentPlaylist(expander.build());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", send(request("SAVE", FILE)).getAction());

        // Clearing the current playlist means everything checked after the load comes from the
        // file. A successful load leaves the status FRESH.
        Audio573063_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = send(request("LOAD", FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, Audio573063_PlaylistManager.getStatus(host.app));
        Playlist list = Audio573063_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mine", list.name);
        assertEquals("Audio573063", list.folder);
        assertEquals("second", list.getItem(1).description);
        assertEquals("http://x.test/b.mp3", list.getItem(1).url);
    }

    @Test
    public void saveWithoutPlaylistOrFilenameFails() throws Exception
    {
        // Both a missing current playlist and a missing file name give ERROR_SAVING.
        assertEquals("ERROR_SAVING", status(send(request("SAVE", FILE))));
        Audio573063_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("a", "b").build());
        assertEquals("ERROR_SAVING", status(send(request("SAVE", null))));
    }

    @Test
    public void expandWithoutPlaylistFails() throws Exception
    {
        assertEquals("ERROR_EXPANDING", status(send(expandRequest())));
    }

    @Test
    public void loadFailuresSayWhy() throws Exception
    {
        Intent missing = send(request("LOAD", FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        // A file that is not JSON gives ERROR_LOADING, not NOT_FOUND.
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        assertEquals("ERROR_LOADING", status(send(request("LOAD", FILE))));

        Files.write(host.app.getFileStreamPath(FILE).toPath(),
                "{\"timestamp\": 1000, \"id\": \"x\", \"items\": []}".getBytes(StandardCharsets.UTF_8));
        // The plain LOAD request rejects this file as STALE through PLAYLIST_NOT_LOADED rather
        // than the ERROR broadcast.
        Intent stale = send(request("LOAD", FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));
        // Without a max age the old file is taken.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", send(Audio573063_PlaylistManager.createLoadIntent(host.app, FILE)).getAction());

        // Unlike a missing file, a request with no file name answers on the ERROR broadcast with
        // ERROR_LOADING.
        Intent unnamed = send(request("LOAD", null));
        assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", status(unnamed));
    }

    @Test
    public void cancelStopsTheLoad() throws Exception
    {
        saveArraysPlaylist();
        // The cancel is started without settling, so it is already pending when the load starts.
        // The load ends in CANCELLED_LOADING.
        host.start(request("CANCEL", null));
        Intent cancelled = send(request("LOAD", FILE));
        assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", status(cancelled));
    }

    @Test
    public void screenShowsTheSavedListAndRefreshBringsBackTheArrays() throws Exception
    {
        saveArraysPlaylist();
        File file = host.app.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The saved title is changed on disk and the playlist cache is invalidated, so the screen
        // has to read the edited file.
        Files.write(file.toPath(), json.replace("Morning Tone", "Changed Tone").getBytes(StandardCharsets.UTF_8));
        Playlist.invalidateCache();

        Audio573063 screen = Robolectric.buildActivity(Audio573063.class).setup().get();
        host.settle();
        TextView first = (TextView) AppHost.row(screen, 0).findViewById(R.id.track_row_title);
        assertEquals("Changed Tone", first.getText().toString());

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        // While refreshing, the menu item carries an action view. It is cleared once the refresh
        // has settled and the array title is back.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        first = (TextView) AppHost.row(screen, 0).findViewById(R.id.track_row_title);
        assertEquals("Morning Tone", first.getText().toString());
        assertNull(refresh.getActionView());
    }
}
