/*
 * Exercises the audio cache end to end under Robolectric. A local HttpServer on a free port serves
 * the tracks, and each test writes a saved playlist of them, starts the screen through Host and
 * picks track menu items. It then checks the cache map, the files on disk, playback and
 * broadcasts. setUp mounts storage, runs AsyncTasks inline, clears remembered not-found marks and
 * collects error broadcast messages before each test, and tearDown stops the server. Some tests
 * call services' onStartCommand or onHandleIntent by hand and idle their loopers, so cancels,
 * saves and destroys land at chosen moments.
 */
package com.Solleren.NehaKakkarJukebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The audio cache driven from the screen's track menu, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Indexed by track position: uri(i) and the playlist written by start both use this order, and
     * the server picks its response by the path's ending, so renaming an entry changes what it
     * serves.
     */
    private static final String[] PATHS = {"a.wav", "slow.wav", "missing.wav", "page.wav"};
    /**
     * Its length is sent as the Content-Length of the normal track, and stored files are compared
     * with it byte for byte.
     */
    private static final byte[] TRACK = new byte[40000];

    private HttpServer server;
    private Audio476908 activity;
    /**
     * Filled by the recorder registered in setUp; a test clears it after start to count only the
     * failures it causes.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work of AsyncTasks runs on the calling thread, so loads started by the screen
        // finish before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh install has no cache file marked not found; Robolectric keeps the marks.
        Host.app().getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        // Each cache ERROR broadcast adds its ERROR_MESSAGE extra to errors.
        Host.record(errors, intent -> intent.getStringExtra("com.Solleren.NehaKakkarJukebox.extra.ERROR_MESSAGE"),
                "com.Solleren.NehaKakkarJukebox.AudioCache.broadcast.ERROR");
        // Port 0 lets the system pick a free port, which uri reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow response keep writing while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("missing.wav")) {
                    // A length of -1 sends no body, so the missing track answers with a bare 404.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.endsWith("page.wav")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    // page.wav answers 200 with an HTML content type, so its download has to fail
                    // on the type rather than the status.
                    exchange.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes());
                } else {
                    boolean slow = path.endsWith("slow.wav");
                    exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
                    // Declaring the full 1000 KB up front tells the client more data is coming
                    // while the loop below is still writing, which keeps its download running
                    // until it is cancelled.
                    exchange.sendResponseHeaders(200, slow ? 1000 * 1024 : TRACK.length);
                    if (!slow) {
                        out.write(TRACK);
                    }
                    // The slow track trickles in, 1 KB every 20 ms, until the client hangs up.
                    for (int i = 0; slow && i < 1000; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(20);
                    }
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag when a sleep is cut short; the response then ends as
                // the stream closes.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String uri(int index) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + PATHS[index];
    }

    /**
     * Starts the screen online on a saved playlist of the server's tracks.
     */
    private void start() throws IOException {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < PATHS.length; i++) {
            items.append(i > 0 ? "," : "").append("{\"title\":\"T").append(i).append("\",\"uri\":\"")
                    .append(uri(i)).append("\",\"trackType\":\"FILE\"}");
        }
        // The file name and fields are those the screen reads when it starts; currentIndex 0 makes
        // track 0 current.
        try (FileWriter writer = new FileWriter(new File(Host.app().getFilesDir(), "Audio476908_playlist.json"))) {
            writer.write("{\"playlistId\":\"p\",\"name\":\"p\",\"folder\":\"\",\"ownerClassName\":\"Audio476908\","
                    + "\"currentIndex\":0,\"items\":[" + items + "]}");
        }
        activity = Host.start(true);
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private CacheItem item(int index) {
        // Entries are looked up by the track's full server uri.
        return cache().getItem(uri(index));
    }

    /**
     * Saves a map file as the saver writes it: track 0 downloaded to a file that is there, or,
     * with a progress, only that progress.
     */
    private String writeMapFile(String name, int progress) throws IOException {
        // A standalone map, filled and saved under the given name without going through the
        // running cache service.
        AudioCacheMap map = new AudioCacheMap(null);
        String uri = uri(0);
        map.setProgress(uri, progress);
        if (progress == 0) {
            map.setFileName(uri, map.createFileName(uri));
            map.setPinned(uri, true);
            map.setState(uri, CacheItem.CacheItemState.DOWNLOADED);
            // Files.write does not create parent directories, so the cache directory is made
            // first.
            new File(map.getDirectory()).mkdirs();
            Files.write(new File(map.getFilePath(uri)).toPath(), TRACK);
        }
        map.save(Host.app(), name, null);
        // The returned path lets a test compare against, or delete, the file the entry points to.
        return map.getFilePath(uri);
    }

    @Test
    public void downloadAndPlayStoresTheTrackThenPlaysItsFileAgainWhenCached() throws IOException {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow so the last one created can be checked for its data
        // source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports a 1000 ms duration and no preparation delay, so playback can reach
        // Playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        Host.selectGroup(activity, 0, 11);
        File file = new File(cache().getFilePath(uri(0)));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item(0).state);
        assertTrue(item(0).downloaded);
        AudioService player = Host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(uri(0), player.getCurrentItem().uri);
        // The data source is the local file, not the server uri, which shows playback reads the
        // stored copy.
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(players.size() - 1).getDataSource());
        assertFalse(player.isStreaming());

        // After stopping, the same menu item is chosen with the track already cached, and the
        // newest player must again read the file.
        Host.selectOption(activity, R.id.stop);
        Host.selectGroup(activity, 0, 11);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void queuedDownloadDoesNotPlayAndARunningOneCanBeCancelled() throws Exception {
        start();
        // A download refused for want of storage leaves nothing counted, so the next one's end
        // saves the map.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Host.selectGroup(activity, 0, 12);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.selectGroup(activity, 0, 12);
        // The second attempt stores the file without starting playback, and the map file written
        // when it ends shows the save ran.
        assertTrue(new File(cache().getFilePath(uri(0))).exists());
        assertTrue(item(0).downloaded);
        assertNotEquals(AudioService.State.Playing, Host.service(AudioService.class).getState());
        assertTrue(new File(Host.app().getFilesDir(), "audio_cache.dat").exists());

        // The slow download is started by hand, so its worker runs on while the screen cancels it.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(12, 1, 0, ""));
        // The queued start intent is taken from the shadow and delivered to FileDownloader
        // directly, with start id 100.
        Intent download = shadowOf(Host.app()).getNextStartedService();
        Host.service(FileDownloader.class).onStartCommand(download, 0, 100);
        // Polls up to 500 times, 10 ms apart, about five seconds, idling the main looper between
        // tries so work queued on it runs.
        for (int i = 0; i < 500 && item(1).state != CacheItem.CacheItemState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, item(1).state);
        Host.selectGroup(activity, 1, 13);
        assertEquals(CacheItem.CacheItemState.CANCELLED, item(1).state);
        String path = cache().getFilePath(uri(1));
        // A cancelled download must leave neither the finished file nor its .part file.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetClearsThePosition() throws IOException {
        start();
        Host.selectGroup(activity, 0, 12);
        File file = new File(cache().getFilePath(uri(0)));
        assertTrue(file.exists());
        // Deleting returns the entry to READY with downloaded false, while it is still found by
        // uri.
        Host.selectGroup(activity, 0, 19);
        assertFalse(file.exists());
        assertFalse(item(0).downloaded);
        assertEquals(CacheItem.CacheItemState.READY, item(0).state);

        // A position of 5000 is set directly, so the reset that follows shows as progress 0.
        cache().setItemProgress(uri(0), 5000);
        Host.selectGroup(activity, 0, 18);
        assertEquals(0, item(0).progress);
    }

    @Test
    public void activityCacheFileIsMergedAndTheMapIsSavedAndLoadedBack() throws IOException {
        File old = new File(Host.app().getFilesDir(), "Audio476908_cache.dat");
        // The per-screen file holds a downloaded entry, and the shared audio_cache.dat holds only
        // a 2000 progress for the same uri.
        String path = writeMapFile(old.getName(), 0);
        writeMapFile("audio_cache.dat", 2000);
        start();
        // Starting merges the per-screen file into the shared map and deletes it.
        assertFalse(old.exists());
        // The shared file's entry wins, but having no file of its own it keeps the merged one.
        assertEquals(2000, item(0).progress);
        assertTrue(cache().isCached(uri(0)));
        assertEquals(path, cache().getFilePath(uri(0)));

        // A change made after a save has started but before it is confirmed is saved later.
        cache().saveFile("audio_cache.dat");
        AudioCacheSaver saver = Host.service(AudioCacheSaver.class);
        saver.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 100);
        // mServiceLooper is read by reflection so the saver's queued work can be run at this
        // point.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        // Advancing the clock 10 ms makes the following change later than the save just made.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        cache().setItemProgress(uri(0), 3000);
        shadowOf(Looper.getMainLooper()).idle();

        // The host destroys the unbound service; the next start has no map in memory.
        Host.stop();
        cache().onDestroy();
        // Host.run lets work still queued finish before the map file is checked and read again.
        Host.run();
        assertTrue(new File(Host.app().getFilesDir(), "audio_cache.dat").exists());
        start();
        assertTrue(cache().isCached(uri(0)));
        // 3000 rather than 2000 shows the change made during the save reached the file.
        assertEquals(3000, item(0).progress);
    }

    /**
     * A loader that runs the test's action once, while a load has its file open.
     */
    public static class InterruptedLoader extends AudioCacheLoader {
        /**
         * Set by a test and cleared on first use, so only one openFileInput call runs it.
         */
        Runnable whileLoading;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // The file is opened before the action runs, so a cancel or destroy lands while a load
            // is under way.
            FileInputStream in = super.openFileInput(name);
            Runnable action = whileLoading;
            whileLoading = null;
            if (action != null) {
                action.run();
            }
            return in;
        }
    }

    private static Intent load(String name) {
        Intent intent = new Intent(Host.app(), AudioCacheLoader.class);
        return name == null ? intent : intent.putExtra("com.Solleren.NehaKakkarJukebox.extra.FILENAME", name);
    }

    @Test
    public void loaderCancelEndsOnlyTheRunningLoad() throws IOException {
        String prefix = "com.Solleren.NehaKakkarJukebox.AudioCacheLoader.broadcast.";
        List<String> replies = new ArrayList<>();
        Host.record(replies, intent -> intent.getAction().substring(prefix.length()) + ":"
                + intent.getStringExtra("com.Solleren.NehaKakkarJukebox.extra.FILENAME"),
                prefix + "LOADED", prefix + "CANCELLED", prefix + "ERROR", prefix + "FILE_NOT_FOUND");
        writeMapFile("a.dat", 1000);
        writeMapFile("b.dat", 1000);
        InterruptedLoader loader = Robolectric.buildService(InterruptedLoader.class).create().get();
        Looper worker = ReflectionHelpers.getField(loader, "mServiceLooper");
        boolean[] stoppedByCancel = new boolean[1];
        // The cancel arrives with start id 3 while a.dat is open and b.dat is still queued;
        // stoppedByCancel records whether the service stopped itself at that moment.
        loader.whileLoading = () -> {
            loader.onStartCommand(new Intent("com.Solleren.NehaKakkarJukebox.AudioCacheLoader.action.CANCEL",
                    null, Host.app(), AudioCacheLoader.class), 0, 3);
            stoppedByCancel[0] = shadowOf(loader).isStoppedBySelf();
        };
        loader.onStartCommand(load("a.dat"), 0, 1);
        loader.onStartCommand(load("b.dat"), 0, 2);
        // Runs both queued loads on the worker, giving the first two replies in the expected list.
        shadowOf(worker).idle();
        // A stop now would drop the queued load.
        assertFalse(stoppedByCancel[0]);

        // A request with no extras, and a service destroyed while it loads.
        loader.onStartCommand(load(null), 0, 4);
        shadowOf(worker).idle();
        loader.whileLoading = loader::onDestroy;
        // Called on the test thread rather than through the queue; the destroy fires while a.dat
        // is open and must end that load as cancelled.
        loader.onHandleIntent(load("a.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        // Replies appear in the order they were recorded; the request without a file name reports
        // ERROR with a null name.
        assertEquals("[CANCELLED:a.dat, LOADED:b.dat, ERROR:null, CANCELLED:a.dat]", replies.toString());
    }

    @Test
    public void failingDownloadsEndInErrorWithTheirMessage() throws IOException {
        start();
        // Drops messages from start so the count covers only the two downloads below.
        errors.clear();
        Host.selectGroup(activity, 2, 12);
        Host.selectGroup(activity, 3, 12);
        assertEquals(CacheItem.CacheItemState.ERROR, item(2).state);
        assertEquals(CacheItem.CacheItemState.ERROR, item(3).state);
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));
        assertFalse(item(2).downloaded || item(3).downloaded);
        // Neither failure leaves a file, partial or whole, in the cache directory.
        assertEquals(0, new File(cache().cacheMap.getDirectory()).list().length);
    }

    @Test
    public void syncMarksAnEntryWhoseFileIsGoneNotDownloaded() throws IOException {
        String path = writeMapFile("audio_cache.dat", 0);
        // The map still records a downloaded file that is now missing.
        new File(path).delete();
        start();
        // The first sync runs before the map is loaded; the screen's next start finds it.
        Host.controller.pause().stop().restart().resume();
        Host.run();
        // The entry stays tracked, but downloaded turns false once the sync finds its file gone.
        assertTrue(cache().isTracked(uri(0)));
        assertFalse(item(0).downloaded);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        start();
        String path = new File(cache().cacheMap.getDirectory(), "other.wav").getPath();
        Intent request = new Intent(Host.app(), FileDownloader.class);
        request.putExtra("com.Solleren.NehaKakkarJukebox.extra.FROM_URI", uri(0));
        request.putExtra("com.Solleren.NehaKakkarJukebox.extra.TO_PATH", path);
        // AUDIO_CACHE_FILENAME names a map file other than the shared one, so the result must go
        // there and not into the running cache.
        request.putExtra("com.Solleren.NehaKakkarJukebox.extra.AUDIO_CACHE_FILENAME", "other.dat");
        Host.app().startService(request);
        Host.run();
        assertFalse(cache().isTracked(uri(0)));
        AudioCacheMap other = new AudioCacheMap(null);
        // A fresh map loaded from other.dat shows the entry was saved to that file.
        other.load(Host.app(), "other.dat", null);
        assertTrue(other.isCached(uri(0)));
        assertEquals(path, other.getFilePath(uri(0)));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
    }
}
