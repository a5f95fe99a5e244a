/*
 * Robolectric check of the first screen Audio573063 shows before any track is chosen. It expects
 * the title, a list of five tracks starting with Morning Tone, a No track label with 0:00 total
 * time, a disabled seek bar, and the play button shown while pause is gone.
 */
package com.lorralio.sariswas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    @Test
    public void opensWithTitleTracksAndNoTrackControls() throws Exception
    {
        AppHost host = new AppHost();
        Audio573063 screen = Robolectric.buildActivity(Audio573063.class).setup().get();
        host.settle();

        assertEquals("Audio Player", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        // The RecyclerView used here extends ScrollView, and its only child is the layout that
        // holds every row, so child 0 of that layout is the first row.
        TextView firstRow = (TextView) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0).findViewById(R.id.track_row_title);
        assertEquals("Morning Tone", firstRow.getText().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertFalse(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
