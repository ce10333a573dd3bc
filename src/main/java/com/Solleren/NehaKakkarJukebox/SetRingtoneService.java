package com.Solleren.NehaKakkarJukebox;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, off the main thread. The track
 * is copied into the matching public folder of external storage, added to MediaStore flagged as
 * that kind of sound and made the default of its type. The result is broadcast as RINGTONE_SET,
 * or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.Solleren.NehaKakkarJukebox.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.Solleren.NehaKakkarJukebox.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.Solleren.NehaKakkarJukebox.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.Solleren.NehaKakkarJukebox.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.Solleren.NehaKakkarJukebox.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            try {
                set = item != null && setSound(item, folder, ringtoneType);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns true once the default of this type points at the copied track. A type other than
     * 1, 2 or 4, or a MediaStore that adds no row, gives false.
     */
    private boolean setSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory;
        String flag;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }
        File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
        if (!directoryFile.isDirectory() && !directoryFile.mkdirs()) {
            throw new IOException("Cannot create " + directoryFile);
        }
        File file = new File(directoryFile, Uri.parse(item.uri).getLastPathSegment());
        copyTrack(item, folder, file);

        // A row left from an earlier copy to the same path is replaced.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(flag, true);
        Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
        // The setting is ignored when the new row has no audio type, so it is read back.
        return soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, ringtoneType));
    }

    /**
     * A bundled asset is opened under the playlist's folder, a path starting with '/' as a file,
     * and anything else as a URL.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.uri.startsWith("/")) {
            in = new FileInputStream(item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
