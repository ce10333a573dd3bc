/*
 * Exercises setting a playlist track as ringtone, notification or alarm sound from the track menu,
 * where items 1, 2 and 3 pick the three kinds. A MediaStoreProvider registered under the "media"
 * authority stands in for MediaStore, and setCanWrite drives the write-settings check through its
 * app op. After the screen starts, Host.record collects the service's RINGTONE_SET and ERROR
 * broadcasts into replies. Tests check the copied files in the public folders, the inserted rows
 * and the default sound URIs. They also check the toasts, dialogs and permission screens the
 * screen shows when it must refuse or ask first.
 */
package com.Solleren.NehaKakkarJukebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String SET = "com.Solleren.NehaKakkarJukebox.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.Solleren.NehaKakkarJukebox.SetRingtoneService.ERROR";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * A short file body that the copy must reproduce byte for byte.
     */
    private static final byte[] LOCAL = {'R', 'I', 'F', 'F', 0, 1};

    private final MediaStoreProvider mediaStore = new MediaStoreProvider();
    private final List<String> replies = new ArrayList<>();
    /**
     * Set by start; every test calls start or startOnSavedPlaylist before using it.
     */
    private Audio476908 activity;

    /**
     * Stands in for MediaStore: keeps the inserted rows, numbered from 1.
     */
    static final class MediaStoreProvider extends ContentProvider {
        /**
         * Row number i + 1 of the fake table is rows.get(i).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert gets id 1 and the second
            // id 2, which is what the default sound URI is checked against.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registered before each test so the service's inserts land in this test's own provider.
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        // By default every test may write settings and has mounted storage; single tests turn
        // these off where they need to.
        setCanWrite(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Settings.System.canWrite answers from the app op that the write-settings screen sets.
     */
    private static void setCanWrite(boolean allowed) {
        shadowOf(Host.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), Host.app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void start(boolean online) {
        activity = Host.start(online);
        // Only the two service actions are recorded, each by its bare action name, so replies
        // compares directly with SET and ERROR.
        Host.record(replies, Intent::getAction, SET, ERROR);
    }

    /**
     * Starts the screen online on a saved playlist: a missing file, a live stream on a socket of
     * the test's own and a file URL.
     */
    private void startOnSavedPlaylist(ServerSocket stream) throws Exception {
        File local = new File(Host.app().getCacheDir(), "local.wav");
        Files.write(local.toPath(), LOCAL);
        try (FileWriter writer = new FileWriter(new File(Host.app().getFilesDir(), "Audio476908_playlist.json"))) {
            writer.write("{\"playlistId\":\"p\",\"name\":\"p\",\"folder\":\"\",\"ownerClassName\":\"Audio476908\","
                    + "\"currentIndex\":0,\"items\":[{\"title\":\"Gone\",\"uri\":\"/no/such/gone.wav\",\"trackType\":\"FILE\"},"
                    + "{\"title\":\"Live\",\"uri\":\"http://127.0.0.1:" + stream.getLocalPort() + "/\",\"trackType\":\"LIVE_STREAM\"},"
                    + "{\"title\":\"Local\",\"uri\":\"file://" + local + "\",\"trackType\":\"FILE\"}]}");
        }
        // Started online, the mode in which the manager loads the saved playlist written above.
        start(true);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void setsBundledTrackAsRingtoneNotificationAndAlarm() throws Exception {
        start(false);
        // Storage is granted up front, so no permission request interrupts the loop.
        shadowOf(Host.app()).grantPermissions(STORAGE);
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        byte[] track;
        try (InputStream in = activity.getAssets().open("track_two.wav")) {
            // The expected bytes come from the same asset that row 1 is played from and copied
            // from.
            track = in.readAllBytes();
        }
        for (int i = 0; i < 3; i++) {
            // Menu item i + 1 on row 1 is ringtone, then notification, then alarm, matching index
            // i in the three arrays.
            assertTrue(Host.selectTrackMenu(activity, 1, i + 1));
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track_two.wav");
            assertArrayEquals(track, Files.readAllBytes(file.toPath()));
            // Each pass inserts one row, so pass i reads row i, and its URI ends in id i + 1.
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
        }
        assertEquals(Arrays.asList(SET, SET, SET), replies);
    }

    @Test
    public void refusesWithoutStorageOrTelephonyAndForLiveStreams() throws Exception {
        // Port 0 lets the system pick a free loopback port; the socket is closed as soon as the
        // screen has started.
        try (ServerSocket stream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            startOnSavedPlaylist(stream);
        }
        shadowOf(Host.app()).grantPermissions(STORAGE);
        // With storage removed, item 2 is refused by toast before anything is copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Host.selectTrackMenu(activity, 0, 2);
        assertEquals("No external storage to save the notification sound to", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again, so only the live stream causes item 3 on row 1 to be refused.
        Host.selectTrackMenu(activity, 1, 3);
        assertEquals("A live stream can't be set as alarm sound", toast());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Once the device has no phone, selectTrackMenu reports false for the ringtone item, and
        // selectGroup on the same row and item shows the no-phone toast.
        assertFalse(Host.selectTrackMenu(activity, 0, 1));
        Host.selectGroup(activity, 0, 1);
        assertEquals("This device has no phone, so it has no ringtone", toast());
        // None of the refusals reached the service or the fake MediaStore.
        assertTrue(replies.isEmpty());
        assertTrue(mediaStore.rows.isEmpty());
    }

    /**
     * Answers the waiting storage permission request as the system's permission screen does.
     */
    private void answerStorageRequest(boolean granted) {
        // The screen's storage request must be the pending started-for-result activity, with
        // request code 2.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        if (granted) {
            // Granting in the shadow first keeps any permission check the screen makes afterwards
            // in line with the result delivered.
            shadowOf(Host.app()).grantPermissions(STORAGE);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1}));
        // Lets the work started by the result finish before the caller checks replies.
        Host.run();
    }

    @Test
    public void storagePermissionDeniedKeepsAllGrantedAppliesOnce() {
        start(false);
        Host.selectTrackMenu(activity, 0, 2);
        // A denied request drops the pending action: nothing is set and no row is inserted.
        answerStorageRequest(false);
        assertTrue(replies.isEmpty());
        assertTrue(mediaStore.rows.isEmpty());
        // Asking again and granting sets the sound once; the earlier denied action is not
        // replayed.
        Host.selectTrackMenu(activity, 0, 2);
        answerStorageRequest(true);
        assertEquals(Arrays.asList(SET), replies);
        assertEquals(1, mediaStore.rows.size());
    }

    @Test
    public void rationaleDialogCancelDropsOkAsks() {
        start(false);
        // With the rationale flag set, the screen shows an explanation dialog before asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Host.selectTrackMenu(activity, 0, 2);
        // Cancelling the rationale dialog starts no permission request at all.
        ShadowDialog.getLatestDialog().cancel();
        Host.run();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // On the second try the positive button is pressed, which starts the request that is
        // answered below.
        Host.selectTrackMenu(activity, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        answerStorageRequest(true);
        assertEquals(Arrays.asList(SET), replies);
    }

    @Test
    public void writeSettingsScreenDeniedDropsGrantedApplies() {
        start(false);
        shadowOf(Host.app()).grantPermissions(STORAGE);
        // Storage is granted but settings can't be written, so item 3 leads to a dialog and then
        // to the system's write-settings screen.
        setCanWrite(false);
        for (boolean granted : new boolean[]{false, true}) {
            Host.selectTrackMenu(activity, 0, 3);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.run();
            // The positive button started the write-settings screen for a result.
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
            // The result carries code 0 and no data, so the outcome depends on canWrite, which
            // setCanWrite changes just before.
            setCanWrite(granted);
            shadowOf(activity).receiveResult(settings, 0, null);
            Host.run();
            // replies keeps growing across passes: it is empty after the denied pass and holds one
            // SET after the granted pass.
            assertEquals(granted ? Arrays.asList(SET) : Arrays.asList(), replies);
        }
    }

    @Test
    public void uncopiedTrackEndsInErrorUrlTrackIsCopied() throws Exception {
        try (ServerSocket stream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            startOnSavedPlaylist(stream);
        }
        shadowOf(Host.app()).grantPermissions(STORAGE);
        // The notification item on the missing file makes the service report ERROR and insert
        // nothing.
        Host.selectTrackMenu(activity, 0, 2);
        assertTrue(mediaStore.rows.isEmpty());
        assertEquals(Arrays.asList(ERROR), replies);
        // A track given by URL is copied too.
        Host.selectTrackMenu(activity, 2, 2);
        // Copied under the file's own name, local.wav, into the public notifications folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "local.wav");
        assertArrayEquals(LOCAL, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList(ERROR, SET), replies);
    }
}
