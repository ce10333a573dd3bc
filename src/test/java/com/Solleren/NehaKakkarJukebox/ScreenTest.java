/*
 * Drives the jukebox screen under Robolectric through Host and checks what it shows and does. It
 * covers the bundled two-track list offline, the playlist manager's load, expand and save
 * broadcasts online, shuffle and repeat modes that survive a restart, sharing, refresh, scrolling
 * to the playing track, and prev/next. Tests that need the manager's replies call listenToManager
 * before starting the screen so the first broadcast is caught. Tests that restart call Host.stop
 * before Host.start. The helpers read views and the adapter's Playlist straight from the
 * activity's recyclerView.
 */
package com.Solleren.NehaKakkarJukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Prefix shared by every manager broadcast action; listenToManager strips it together with
     * "broadcast." to get short names.
     */
    private static final String MANAGER = "com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager.";

    /**
     * Filled by listenToManager's recorder in arrival order; tests clear it before a restart so
     * get(0) is the new start's first reply.
     */
    private final List<String> managerReplies = new ArrayList<>();

    private static String text(Audio476908 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(Audio476908 activity, int position) {
        // Only rows the layout manager has laid out have a view; for a scrolled-away position
        // findViewByPosition gives null and this line would throw.
        return ((TextView) activity.recyclerView.getLayoutManager().findViewByPosition(position)).getText().toString();
    }

    private static Playlist playlist(Audio476908 activity) {
        // Reads the adapter's own Playlist, so mode and index checks see the state the screen
        // works with.
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    /**
     * Records the manager's broadcasts as "action" or "action:status".
     */
    private void listenToManager() {
        // Names are written bare and prefixed in place, so each one becomes the full action the
        // recorder listens for.
        String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = MANAGER + "broadcast." + actions[i];
        }
        Host.record(managerReplies, intent -> {
            String status = intent.getStringExtra("com.Solleren.NehaKakkarJukebox.PlaylistManager.extra.STATUS");
            // MANAGER.length() + 10 skips the prefix and the ten characters of "broadcast.". An
            // ERROR broadcast with status "X" is recorded as "ERROR:X", and one without a status
            // as plain "ERROR".
            return intent.getAction().substring(MANAGER.length() + 10) + (status != null ? ":" + status : "");
        }, actions);
    }

    private static File playlistFile(String content) throws IOException {
        // Same file name the screen's playlist is saved to and loaded from, so tests can plant a
        // playlist before the screen starts.
        File file = Host.app().getFileStreamPath("Audio476908_playlist.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Explicit UTF-8 keeps the bytes independent of the platform's default charset.
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void offlineStartShowsTitleTracksAndEmptyControls() {
        // Offline start: the list holds the two bundled tracks, nothing is current, no playlist
        // file is written and the menu has no refresh item.
        Audio476908 activity = Host.start(false);
        assertEquals("Neha Kakkar Jukebox", activity.getSupportActionBar().getTitle().toString());
        assertEquals(2, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Track One", row(activity, 0));
        assertEquals("Track Two", row(activity, 1));
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertFalse(Host.app().getFileStreamPath("Audio476908_playlist.json").exists());
        assertNull(Host.optionsMenu(activity).findItem(R.id.refresh));
    }

    @Test
    public void onlineStartExpandsAMissingPlaylistSavesItAndLoadsItNextTime() throws IOException {
        listenToManager();
        Audio476908 activity = Host.start(true);
        // A missing file makes the manager report NOT_FOUND, then build the playlist, then save
        // it, in exactly that order.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerReplies.toString());
        assertEquals("Track Two", row(activity, 1));
        File file = Host.app().getFileStreamPath("Audio476908_playlist.json");
        assertTrue(file.exists());
        assertEquals(PlaylistStatus.SAVED, Audio476908_PlaylistManager.readStatus(activity));

        Host.stop();
        // Renaming a track in the saved file proves that the second start reads the file instead
        // of building the playlist again.
        playlistFile(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").replace("Track Two", "Saved Track"));
        managerReplies.clear();
        activity = Host.start(true);
        assertEquals("PLAYLIST_LOADED", managerReplies.get(0));
        assertEquals("Saved Track", row(activity, 1));
    }

    @Test
    public void staleOrBrokenPlaylistFileIsExpandedAgain() throws IOException {
        listenToManager();
        // Backdated 25 hours so the saved playlist counts as STALE and is replaced by the built
        // one, whose first row is Track One.
        playlistFile("{\"playlistId\":\"Audio476908/playlist_889338_762574_476908\",\"items\":[{\"title\":\"Old\",\"uri\":\"old.wav\"}]}")
                .setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        Audio476908 activity = Host.start(true);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", managerReplies.get(0));
        assertEquals("Track One", row(activity, 0));

        Host.stop();
        // Unparseable content gives ERROR_LOADING, and the screen still ends up with the two built
        // tracks.
        playlistFile("not a playlist");
        managerReplies.clear();
        activity = Host.start(true);
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", managerReplies.get(0));
        assertEquals(2, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void shuffleButtonAndMenuSetTheModeWhichOutlivesARestart() {
        Audio476908 activity = Host.start(false);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, playlist(activity).playMode);
        // The shuffle order holds one entry for each of the two tracks.
        assertEquals(2, playlist(activity).shuffleOrder.size());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SEQUENTIAL, playlist(activity).playMode);

        // Shuffle is off by button at this point, so the menu item alone must set SHUFFLE, and the
        // restart shows the choice was stored.
        Host.selectOption(activity, R.id.shuffle_mode_on);
        activity = restart();
        assertEquals(Playlist.PlayMode.SHUFFLE, playlist(activity).playMode);
        Menu menu = Host.optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    private Audio476908 restart() {
        Host.stop();
        return Host.start(false);
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsTheModeWhichOutlivesARestart() {
        Audio476908 activity = Host.start(false);
        // Each click moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
        // with the expected toast at the same index.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlist(activity).repeatMode);
        }

        Host.selectOption(activity, R.id.repeat_mode_single);
        activity = restart();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(activity).repeatMode);
        Menu menu = Host.optionsMenu(activity);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        Audio476908 activity = Host.start(false);
        Host.selectOption(activity, R.id.share);
        // With no current track, the shared text names the app itself.
        assertEquals("Listening to Neha Kakkar Jukebox", shared(activity));

        // Next makes track 0 current, and Host.run lets the queued work finish before the next
        // share.
        activity.findViewById(R.id.next).performClick();
        Host.run();
        Host.selectOption(activity, R.id.share);
        assertEquals("Listening to Track One", shared(activity));

        // Item 4 of row 1's track menu shares that row's track rather than the current one.
        assertTrue(Host.selectTrackMenu(activity, 1, 4));
        assertEquals("Listening to Track Two", shared(activity));
    }

    private static String shared(Audio476908 activity) {
        // Each call consumes the next started activity, so every share must be read once, in
        // order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void refreshExpandsThePlaylistWhileItsSpinnerRuns() {
        listenToManager();
        Audio476908 activity = Host.start(true);
        managerReplies.clear();
        Menu menu = Host.optionsMenu(activity);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While the expansion runs, the refresh item carries a spinner as its action view; the
        // spinner is removed once PLAYLIST_EXPANDED has arrived.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        Host.run();
        assertEquals("PLAYLIST_EXPANDED", managerReplies.get(0));
        assertNull(refresh.getActionView());

        // With the screen gone, the manager itself hands the service the expanded playlist.
        assertTrue(activity.onOptionsItemSelected(refresh));
        // Pausing and stopping before Host.run means the expansion finishes only after the screen
        // has stopped. The check below compares identity, not contents.
        Host.controller.pause().stop();
        Host.run();
        assertSame(Audio476908_PlaylistManager.getLoadedPlaylist(), Host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingTrackOrSaysNoneIsPlaying() throws IOException {
        StringBuilder items = new StringBuilder();
        // Thirty rows are more than the list lays out at once, so row 29 can be scrolled out of
        // view.
        for (int i = 0; i < 30; i++) {
            items.append(i > 0 ? "," : "").append("{\"title\":\"T").append(i).append("\",\"uri\":\"/sdcard/")
                    .append(i).append(".mp3\",\"trackType\":\"FILE\"}");
        }
        playlistFile("{\"playlistId\":\"p\",\"name\":\"p\",\"folder\":\"\",\"ownerClassName\":\"Audio476908\","
                + "\"items\":[" + items + "]}");
        // Every track reports 5000 ms and prepares without delay, so clicking a row starts
        // playback at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audio476908 activity = Host.start(true);
        Host.selectOption(activity, R.id.goto_current_track);
        // Asked before anything plays, the screen shows a toast; this is the only toast the test
        // allows, as checked at the end.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        RecyclerView list = activity.recyclerView;
        list.scrollToPosition(29);
        Host.run();
        list.getLayoutManager().findViewByPosition(29).performClick();
        Host.run();
        list.scrollToPosition(0);
        Host.run();
        // Row 29 is off screen now, so going to the current track must scroll it back.
        assertNull(list.getLayoutManager().findViewByPosition(29));
        Host.selectOption(activity, R.id.goto_current_track);
        Host.run();
        // The playing row is laid out again, and no second toast was shown.
        assertNotNull(list.getLayoutManager().findViewByPosition(29));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void prevAndNextMoveTheCurrentTrackWhileNothingPlays() {
        Audio476908 activity = Host.start(false);
        // Index -1 means there is no current track at start.
        assertEquals(-1, playlist(activity).getCurrentIndex());
        int[] buttons = {R.id.next, R.id.next, R.id.next, R.id.prev};
        // With two tracks, next wraps from 1 to 0 and prev wraps from 0 back to 1.
        int[] positions = {0, 1, 0, 1};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Host.run();
            assertEquals(positions[i], playlist(activity).getCurrentIndex());
        }
        // Moving the current track doesn't start it, so the title keeps its no-track text while
        // row 1 is marked selected.
        assertEquals("No track", text(activity, R.id.track_title));
        assertTrue(((TextView) activity.recyclerView.getLayoutManager().findViewByPosition(1)).isSelected());
    }
}
