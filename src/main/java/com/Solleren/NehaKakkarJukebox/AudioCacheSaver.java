package com.Solleren.NehaKakkarJukebox;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes the cache map AudioCacheService keeps for a file name to
 * the app's file of that name, and answers SAVED, CANCELLED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.Solleren.NehaKakkarJukebox.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.Solleren.NehaKakkarJukebox.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solleren.NehaKakkarJukebox.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.Solleren.NehaKakkarJukebox.extra.FILENAME";

    // Notification ids of their own, so leaving the foreground does not remove the download
    // notification of AudioCacheService.
    static final int SAVER_NOTIFICATION_ID = AudioCacheSaver.class.getName().hashCode();
    static final int UPDATER_NOTIFICATION_ID = AudioCacheUpdater.class.getName().hashCode();

    /** Cancelled when the service is destroyed while a save runs. */
    private final Cancellable cancelSignal = new CancelSignal();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they are in the foreground,
     * on the channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(SAVER_NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelSignal.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        String action = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        if (map != null) {
            try {
                action = map.save(this, fileName, cancelSignal) ? BROADCAST_SAVED : BROADCAST_CANCELLED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
