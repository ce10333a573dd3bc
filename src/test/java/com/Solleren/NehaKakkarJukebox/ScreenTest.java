package com.Solleren.NehaKakkarJukebox;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static String text(Audio476908 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void offlineStartShowsTitleTracksAndEmptyControls() {
        Audio476908 activity = Host.start(false);
        assertEquals("Neha Kakkar Jukebox", activity.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Track One", ((TextView) recycler.getLayoutManager().findViewByPosition(0)).getText().toString());
        assertEquals("Track Two", ((TextView) recycler.getLayoutManager().findViewByPosition(1)).getText().toString());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
    }
}
