/*
 * Checks the track info dialog that item 6 of the track menu opens. It shows tags from bundled
 * assets and files, the playlist's description, and for a live stream the song and the server's
 * stats fetched over HTTP. The info task runs on a PausedExecutorService, so each test decides
 * when it runs with background.runAll and then lets the main looper deliver the result with
 * Host.run. Live streams are served by a local HttpServer that logs each request path. turn
 * recreates the activity to check that the dialog survives a rotation.
 */
package com.Solleren.NehaKakkarJukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** The info tasks wait here until a test runs them. */
    private final PausedExecutorService background = new PausedExecutorService();

    /**
     * Written by the server's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private HttpServer server;

    @Before
    public void holdTasks() {
        // Installed before every test so that each info task queues here instead of running at
        // once.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stop() {
        // Drops queued tasks and stops the server with no delay, so nothing carries over into the
        // next test.
        background.shutdownNow();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the screen online on a saved playlist of the given items. */
    private static Audio476908 startOn(String items) throws IOException {
        try (OutputStream out = new FileOutputStream(Host.app().getFileStreamPath("Audio476908_playlist.json"))) {
            // Written before Host.start, so the online start loads these items.
            out.write(("{\"playlistId\":\"Audio476908/test\",\"items\":[" + items + "]}").getBytes("UTF-8"));
        }
        return Host.start(true);
    }

    /** Starts the screen on one live stream whose server answers every request with status and body. */
    private Audio476908 startOnStream(int status, String body) throws IOException {
        // Port 0 binds a free loopback port; the track URI is built from the port actually chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes("UTF-8");
            // The body length is sent as the content length, so the response is complete when the
            // handler closes the exchange.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return startOn("{\"title\":\"Radio\",\"uri\":\"http://127.0.0.1:" + server.getAddress().getPort()
                + "/;stream.mp3\",\"trackType\":\"LIVE_STREAM\"}");
    }

    /** Picks "Track info" in the row's track menu, lets the info task finish and returns the dialog. */
    private Dialog info(Audio476908 activity, int position) {
        assertTrue(Host.selectTrackMenu(activity, position, 6));
        // runAll runs the queued info task on the test thread; Host.run then lets the screen show
        // its result.
        background.runAll();
        Host.run();
        return ShadowDialog.getLatestDialog();
    }

    /** A section's text, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Sections the screen hides come back as null, which lets tests tell a hidden section from
        // an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptySections() {
        // Every file-descriptor data source is keyed as "asset", so the metadata below answers for
        // the bundled track opened from assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged One");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Neha");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog dialog = info(Host.start(false), 0);
        assertEquals("Tagged One", text(dialog, R.id.title_text));
        assertEquals("Neha", text(dialog, R.id.artist_text));
        // No album tag was given, so both the album text and its heading are gone.
        assertNull(text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2019", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The description comes from the playlist, not from the tags.
        assertEquals("The first bundled track", text(dialog, R.id.description_text));
    }

    @Test
    public void fileTracksShowTheirTagsAndAMissingAssetWhatThePlaylistSays() throws IOException {
        // File tracks look up metadata by their plain path.
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Audio476908 activity = startOn("{\"title\":\"Song\",\"uri\":\"/music/song.mp3\"},{\"title\":\"Lost\",\"uri\":\"lost.wav\",\"description\":\"Gone\"}");
        Dialog dialog = info(activity, 0);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));

        // Robolectric prepares a dialog only when it first creates it: a new screen shows the next.
        Host.stop();
        dialog = info(Host.start(true), 1);
        assertTrue(dialog.isShowing());
        assertEquals("Lost", text(dialog, R.id.title_text));
        assertEquals("Gone", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheSongAndTheServersStats() throws IOException {
        Audio476908 activity = startOnStream(200, "<html><body>12,1,30,100,9,128,Artist - Song, Part 2</body></html>");
        Dialog dialog = info(activity, 0);
        // The info task fetched /7.html from the stream's server rather than the stream path
        // itself.
        assertEquals("[/7.html]", requests.toString());
        // The body's fields in order are 12 listeners, 1 for online, 30 peak, 100 maximum, 9
        // unique and 128 kbps. Everything after the sixth comma is the song, commas included, and
        // it follows the playlist title after a blank line.
        assertEquals("Radio\n\nArtist - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void failedStreamShowsItsOwnTitleAndIsNotAskedAgain() throws IOException {
        Audio476908 activity = startOnStream(404, "Not found");
        Dialog dialog = info(activity, 0);
        // On a 404 the title is the playlist's own, and the stats section stays hidden.
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Opening the info again shows the dialog without a second request, so the failed answer
        // is kept.
        assertTrue(info(activity, 0).isShowing());
        assertEquals(1, requests.size());
    }

    @Test
    public void cancellingStopsTheTaskAndTheDialogOutlivesARotation() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Eighty lines make the artist text tall enough for the scroll view to reach 200 later.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Line\n".repeat(80));
        Audio476908 activity = Host.start(true);
        assertTrue(Host.selectTrackMenu(activity, 0, 6));
        // The task is kept before cancelling so it can still be checked afterwards.
        LoadTask task = activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        Host.run();
        // Cancelling the progress dialog cancelled the task, and running it afterwards shows no
        // info dialog.
        assertTrue(task.isCancelled());
        background.runAll();
        Host.run();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Turned while the info loads, the new screen asks again as its progress dialog comes back.
        assertTrue(Host.selectTrackMenu(activity, 0, 6));
        // Dialog 3 is the progress dialog shown again after the turn; running the task then leads
        // to the info dialog.
        activity = turn(3);
        background.runAll();
        Host.run();
        ScrollView scrollView = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scrollView.scrollTo(0, 200);
        // The screen saves the dialog's scroll position and scrolls the new dialog back to it.
        assertEquals(200, turn(2).trackInfoScrollY);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track One", text(dialog, R.id.title_text));
        assertEquals(200, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    /**
     * Turns the screen and brings back its dialog. Robolectric's showDialog keeps dialogs apart from
     * the framework's managed ones, so the test shows it again as the framework's restore would.
     */
    private static Audio476908 turn(int dialogId) {
        // recreate destroys and rebuilds the activity through the controller, as a configuration
        // change does.
        Host.controller.recreate();
        Audio476908 activity = Host.controller.get();
        activity.showDialog(dialogId);
        // Lets the dialog's setup and any queued restore steps finish before the caller checks the
        // screen.
        Host.run();
        return activity;
    }
}
