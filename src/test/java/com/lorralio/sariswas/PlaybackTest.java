/*
 * Drives the Audio573063 screen together with AudioService. Each test taps rows, buttons and menu
 * items, advances the main looper, and then checks both the service state and the screen's views.
 * Titles are checked against the screen's list: index 0 is Morning Tone, 1 is Evening Tone, 2 is
 * Night Tone and 3 is Remote Track. Every track reports a 5000 ms duration, so elapsing 5100 ms
 * always passes a track's end.
 */
package com.lorralio.sariswas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private AppHost host;
    private ActivityController<Audio573063> controller;
    private Audio573063 screen;
    private AudioService service;

    @Before
    public void open() throws Exception
    {
        // As a device decodes the files: every track lasts five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The media info provider is set before the screen and service exist, so every source they
        // prepare reports 5000 ms with no preparation delay.
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio573063.class).setup();
        screen = controller.get();
        service = host.service(AudioService.class);
        host.settle();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void playRow(int index) throws Exception
    {
        AppHost.row(screen, index).performClick();
        host.settle();
    }

    /**
     * idleFor moves the main looper clock forward and runs whatever was posted in that time. Timed
     * work such as progress updates and track ends depends on it.
     */
    private void elapse(long millis) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void tappedRowPlaysAndControlsFollow() throws Exception
    {
        playRow(1);

        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        // 5000 ms shows as 0:05. After 2500 ms the current time shows 0:02, so partial seconds are
        // dropped, not rounded.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        elapse(2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception
    {
        playRow(0);
        tap(R.id.pause);

        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The visibility is sampled, and 500 ms later it must differ, so the paused time toggles
        // at least once in that span. Resuming leaves it VISIBLE.
        int before = time.getVisibility();
        elapse(500);
        assertTrue(before != time.getVisibility());

        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPrevMoveThroughTheList() throws Exception
    {
        playRow(1);
        // Starting from index 1, next goes to 2 (Night Tone). Two prevs then go down to 0, and the
        // service's index agrees.
        tap(R.id.next);
        assertEquals("Night Tone", text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextWithoutPlaybackMovesOnlyTheScreensIndex() throws Exception
    {
        // With no playlist in the service, the two nexts leave playback stopped. The play that
        // follows starts Evening Tone.
        service.setPlaylist(null);
        tap(R.id.next);
        tap(R.id.next);
        assertFalse(service.isPlaying());
        tap(R.id.play);
        assertEquals("Evening Tone", text(R.id.track_title));
    }

    @Test
    public void stopAndGotoCurrentTrackInTheMenu() throws Exception
    {
        // With nothing playing, the menu item only shows a toast. After row 4 plays, it scrolls
        // the list away from the top without adding a second toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        playRow(4);
        View list = screen.findViewById(R.id.recycler);
        list.scrollTo(0, 0);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        host.settle();
        assertTrue(list.getScrollY() > 0);
        assertEquals(1, ShadowToast.shownToastCount());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() throws Exception
    {
        playRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly, with fromUser set to true as a drag would be. A
        // progress of 3000 ms becomes the service position and shows as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleOrdersTheServicesPlaylistAndIsKept() throws Exception
    {
        playRow(0);
        tap(R.id.indicator_shuffle);

        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist list = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        // The shuffle order has one entry for each of the five tracks. The mode is kept in
        // preferences under PLAYLIST_MODE as "SHUFFLE".
        assertEquals(5, list.shuffleOrder.size());
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.example.sariswas.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));

        int position = list.shuffleOrder.indexOf(list.getCurrentIndex());
        tap(R.id.next);
        // Next follows the shuffle order. When the current track is last in that order, what
        // follows is not asserted.
        if (position + 1 < 5)
            assertEquals(list.shuffleOrder.get(position + 1).intValue(), list.getCurrentIndex());

        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesAndRulesTheTrackEnd() throws Exception
    {
        playRow(4 - 1);
        // The repeat indicator cycles from one track, to all tracks, to off. With one track, index
        // 3 replays after its end. With all tracks, the end of index 4 wraps to 0. With repeat
        // off, the end of index 4 stops playback.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        elapse(5100);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        playRow(4);
        elapse(5100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        playRow(4);
        elapse(5100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception
    {
        // With nothing playing, the shared text is generic. While row 3 plays, it holds the title
        // and URL. The context menu shares the picked row, not the playing one.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Audio Player", sent.getStringExtra(Intent.EXTRA_TEXT));

        playRow(3);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Track https://audio.example.com/music/remote-track.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AppHost.pickContextItem(screen, 1, "Share");
        assertEquals("Listening to Evening Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recreationKeepsStatusAndModes() throws Exception
    {
        playRow(2);
        tap(R.id.indicator_repeat);
        // After recreation, the screen shows the playing title again, and the service keeps the
        // one-track repeat set by the single tap.
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals("Night Tone", text(R.id.track_title));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void serviceErrorShowsItsMessage() throws Exception
    {
        // The service's own playlist entry is replaced with a file that cannot play. The failure
        // stops playback and puts the service's message in the title view.
        service.getPlaylist().items.set(0, new AudioItem("missing.wav", "Missing", "", AudioItem.Type.AUDIO));
        playRow(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Missing", text(R.id.track_title));
    }
}
