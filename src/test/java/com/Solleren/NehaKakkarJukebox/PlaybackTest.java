/*
 * Drives the screen and the real AudioService through Host and checks what the user would see and
 * hear. Each test starts the screen, acts by tapping rows, clicking controls, picking menu entries
 * or calling the system's listeners directly, then lets Host.run hand the started intents on.
 * setUp records the state extra of every STATE_CHANGED broadcast in order, so a test can assert
 * the whole sequence of states. Time passes only through play(millis), which moves the main
 * looper's clock that the shadow player and the screen's updates run on.
 */
package com.Solleren.NehaKakkarJukebox;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen's playback jobs through the real AudioService, with Robolectric's media player as
 * the device: every source is a 5-second track unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Filled by the receiver from setUp, one entry per STATE_CHANGED broadcast, oldest first.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Reassigned when a test builds a second screen, so the helpers act on whichever screen is
     * current.
     */
    private Audio476908 activity;

    @Before
    public void setUp() {
        // Duration 5000 ms and preparation delay 0, so a source is prepared as soon as the main
        // looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Registered before Host.start; start calls broadcasts() again, but for the same
        // application it keeps this manager, so the receiver survives.
        Host.record(states, intent -> intent.getStringExtra("com.Solleren.NehaKakkarJukebox.extra.STATE"),
                "com.Solleren.NehaKakkarJukebox.broadcast.STATE_CHANGED");
    }

    /**
     * The same instance Host bound the screen to, because Host keeps one service per class until
     * the next start.
     */
    private AudioService service() {
        return Host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The row must already be laid out, or findViewByPosition returns null; run then delivers the
     * intents the click started.
     */
    private void tap(int position) {
        activity.recyclerView.getLayoutManager().findViewByPosition(position).performClick();
        Host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.run();
    }

    /**
     * idleFor runs every main-looper task due within millis, including player events and screen
     * ticks, before the started intents are handed on.
     */
    private void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    /**
     * Throws if no state has been broadcast yet.
     */
    private String lastState() {
        return states.get(states.size() - 1);
    }

    /**
     * Mixes titles and state names so one assertion covers both, e.g. "Track Two" while playing
     * and "Paused" or "Stopped" otherwise.
     */
    private String playing() {
        return service().isPlaying() ? service().getCurrentItem().title : service().getState().name();
    }

    @Test
    public void tapOnRowPlaysItAndControlsFollow() {
        activity = Host.start(false);
        tap(1);
        // With no preparation delay, Preparing is followed at once by Playing.
        assertEquals(asList("Preparing", "Playing"), states);
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        play(2000);
        // Allows 100 ms either way around the 2000 ms that play advanced.
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertEquals("Paused", lastState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseSkipAndStopFromControlsAndMenu() {
        activity = Host.start(false);
        click(R.id.play);
        assertEquals("Track One", playing());
        click(R.id.next);
        assertEquals("Track Two", playing());
        click(R.id.prev);
        assertEquals("Track One", playing());
        click(R.id.pause);
        assertEquals("Paused", lastState());
        click(R.id.play);
        assertEquals("Track One", playing());
        // Three track starts give three Preparing/Playing pairs; resuming from pause adds only
        // Playing, without preparing again.
        assertEquals(asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Paused", "Playing"), states);
        Host.selectOption(activity, R.id.stop);
        assertEquals("Stopped", lastState());
        // Stopping clears the title and resets the elapsed time.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pauseWhileTrackOpensHoldsItUntilPlay() {
        // A 2000 ms preparation delay keeps the track opening long enough to pause it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 2000));
        activity = Host.start(false);
        tap(0);
        play(500);
        click(R.id.pause);
        assertEquals(asList("Preparing", "Paused"), states);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // -1 while the player is not yet prepared.
        assertEquals(-1, service().getCurrentPosition());
        // Preparation finishes at 2000 ms after the tap, yet no Playing follows and the position
        // is 0: the pause holds the prepared track.
        play(2000);
        assertEquals(asList("Preparing", "Paused"), states);
        assertEquals(0, service().getCurrentPosition());
        click(R.id.play);
        play(1000);
        assertEquals("Track One", playing());
        assertEquals(1000, service().getCurrentPosition(), 100);
        // Play while the track still opens goes back to Preparing and starts when prepared.
        tap(1);
        click(R.id.pause);
        click(R.id.play);
        assertEquals("Preparing", lastState());
        play(2000);
        assertEquals("Track Two", playing());
    }

    @Test
    public void movingSeekBarSeeksPlayer() {
        activity = Host.start(false);
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 3000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        Host.run();
        assertEquals(3000, service().getCurrentPosition(), 100);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffleModes() {
        activity = Host.start(false);
        Host.selectOption(activity, R.id.repeat_mode_single);
        tap(1);
        // Under single repeat, Track Two ends after 5000 ms and starts again.
        play(5000);
        assertEquals("Track Two", playing());
        Host.selectOption(activity, R.id.repeat_mode_all);
        // Under repeat all, the end of the last track wraps to Track One.
        play(5000);
        assertEquals("Track One", playing());
        Host.selectOption(activity, R.id.repeat_mode_off);
        play(5000);
        assertEquals("Track Two", playing());
        play(5000);
        // With repeat off, Track One goes on to Track Two, and the end of Track Two stops
        // playback.
        assertEquals("Stopped", playing());
        // The shuffle order puts the second track first, so repeat off goes on to the first.
        Host.selectOption(activity, R.id.shuffle_mode_on);
        // Set after choosing the mode so the order does not depend on randomness.
        service().getPlaylist().shuffleOrder = asList(1, 0);
        tap(1);
        play(5000);
        assertEquals("Track One", playing());
        play(5000);
        assertEquals("Stopped", playing());
    }

    @Test
    public void trackThatCannotOpenOrFailsWhilePlayingIsRetriedThenShowsError() {
        activity = Host.start(false);
        // With no media info the shadow player cannot open any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(0);
        play(10000);
        // Four attempts to prepare, then Stopped; 10000 ms leaves room for every retry.
        assertEquals(asList("Preparing", "Preparing", "Preparing", "Preparing", "Stopped"), states);
        assertEquals("Unable to play Track One", text(R.id.track_title));

        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
            // The source opens but reports an I/O error 500 ms into playback.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        tap(1);
        play(10000);
        assertEquals("Stopped", lastState());
        assertEquals("Unable to play Track Two", text(R.id.track_title));
    }

    @Test
    public void trackMenuPlaysAndPausesOrStopsOnlyCurrentTrack() {
        activity = Host.start(false);
        // Groups 11-19 never appear in the track menu, so they are handed straight to
        // onContextItemSelected.
        Host.selectGroup(activity, 1, 14);
        assertEquals("Track Two", playing());
        // The same group on a row that is not the current track leaves playback alone; on the
        // current row it pauses.
        Host.selectGroup(activity, 0, 16);
        assertEquals("Track Two", playing());
        Host.selectGroup(activity, 1, 16);
        assertEquals("Paused", playing());
        Host.selectGroup(activity, 0, 15);
        assertEquals("Track One", playing());
        Host.selectGroup(activity, 1, 17);
        assertEquals("Track One", playing());
        // Group 17 on the current track stops it, while on another row it did nothing.
        Host.selectGroup(activity, 0, 17);
        assertEquals("Stopped", playing());
    }

    @Test
    public void comingBackWhilePausedShowsPausedTrackAndBlinksTime() {
        activity = Host.start(false);
        tap(1);
        play(1000);
        click(R.id.pause);
        View oldTime = activity.findViewById(R.id.time_current);
        // Destroys the screen but keeps the service, which Host still holds.
        Host.stop();
        // Built directly rather than through Host.start, so the service, playlist and receivers
        // keep their state.
        activity = Robolectric.buildActivity(Audio476908.class).setup().get();
        Host.run();
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        play(500);
        // While paused, the elapsed time hides and shows every 500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The screen that was left blinks no more.
        assertEquals(View.VISIBLE, oldTime.getVisibility());
        play(500);
        assertEquals(View.VISIBLE, oldTime.getVisibility());
        assertEquals(AudioService.State.Paused, service().getState());
    }

    @Test
    public void passingFocusLossResumesButLastingLossDoesNot() {
        activity = Host.start(false);
        tap(0);
        // The listener AudioService passed with its latest focus request; calling it stands in for
        // the system.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf((AudioManager) Host.app()
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("Paused", playing());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Track One", playing());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // After a lasting loss, regaining focus does not resume.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Paused", playing());
        // The user's own play and pause after a passing loss cancel the resume.
        click(R.id.play);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        click(R.id.play);
        click(R.id.pause);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Paused", playing());
    }

    @Test
    public void savedPlaylistPlaysStreamThenFile() throws IOException {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every player created; the last one is the player in use.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Port 0 lets the system pick a free loopback port, so the stream address points at a
        // listening socket while the stream is opened.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String stream = "http://127.0.0.1:" + server.getLocalPort() + "/";
            // The playlist the screen loads when it starts, with a live stream first and a local
            // file second.
            try (FileWriter writer = new FileWriter(Host.app().getFileStreamPath("Audio476908_playlist.json"))) {
                writer.write("{\"playlistId\":\"s\",\"name\":\"s\",\"folder\":\"\",\"ownerClassName\":\"Audio476908\","
                        + "\"items\":[{\"title\":\"Radio\",\"uri\":\"" + stream + "\",\"trackType\":\"LIVE_STREAM\"},"
                        + "{\"title\":\"Local\",\"uri\":\"/sdcard/local.mp3\",\"trackType\":\"FILE\"}]}");
            }
            activity = Host.start(true);
            tap(0);
            assertEquals("Radio", playing());
            assertTrue(service().isStreaming());
            // The newest player was given the stream address as its data source.
            assertEquals(DataSource.toDataSource(stream), players.get(players.size() - 1).getDataSource());
        }
        // The socket is closed by now; the next track is a local file, so it needs no network.
        click(R.id.next);
        assertEquals("Local", playing());
        assertFalse(service().isStreaming());
        assertEquals(DataSource.toDataSource("/sdcard/local.mp3"), players.get(players.size() - 1).getDataSource());
    }
}
