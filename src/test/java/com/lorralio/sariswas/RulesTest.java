/*
 * Unit tests for Playlist navigation and for TimeFormatter. Most tests build a three-track list
 * with a chosen repeat mode and starting index, call next or previous, and then check the returned
 * flag and where the current index lands. One test covers isSameAs, and one covers how
 * milliseconds become clock text.
 */
package com.lorralio.sariswas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class RulesTest
{
    /**
     * Tracks a, b and c sit at indexes 0 to 2. The repeat mode is set on the expander before
     * build, and the index is set on the built list.
     */
    private static Playlist playlist(Playlist.RepeatMode repeat, int current)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("folder/list", "List");
        expander.setTracks(new String[] { "a.wav", "b.wav", "c.wav" }, new String[0], new String[0], new String[0]);
        expander.repeatMode = repeat;
        Playlist list = expander.build();
        list.setCurrentIndex(current);
        return list;
    }

    @Test
    public void nextAtTheLastTrackWrapsOnlyWhenRepeatingAll()
    {
        Playlist off = playlist(Playlist.RepeatMode.OFF, 2);
        assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, 2);
        assertTrue(all.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsAtItsEndButMovesOnRequest()
    {
        // With one-track repeat, an automatic advance reports success but stays on index 1, while
        // a manual advance moves on to 2.
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, 1);
        assertTrue(one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void previousAtTheFirstTrackWrapsOnlyWhenRepeatingAll()
    {
        Playlist off = playlist(Playlist.RepeatMode.OFF, 0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, 0);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrderAtBothEnds()
    {
        Playlist list = playlist(Playlist.RepeatMode.OFF, 1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order 1, 2, 0 is walked from track 1: next gives 2, then 0, then fails at the end of
        // the order. Previous from 1, the head of the order, fails until repeat is set to all
        // tracks, and then wraps to the tail, 0.
        list.shuffleOrder = Arrays.asList(1, 2, 0);
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.next(Playlist.AdvanceMode.MANUAL));

        list.setCurrentIndex(1);
        assertFalse(list.previous());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void sameListsShareTheirId()
    {
        Playlist a = playlist(Playlist.RepeatMode.OFF, 0);
        Playlist b = playlist(Playlist.RepeatMode.ALL_TRACKS, 2);
        assertTrue(a.isSameAs(b));
        // Only id changes here, yet sameness is lost, while the earlier difference in repeat mode
        // and index did not matter.
        b.id = "other";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
    }

    @Test
    public void timesPastAnHourShowHours()
    {
        // 5999 ms shows as 0:05, so partial seconds are dropped rather than rounded; 3665000 ms is
        // 1 h 1 min 5 s.
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }
}
