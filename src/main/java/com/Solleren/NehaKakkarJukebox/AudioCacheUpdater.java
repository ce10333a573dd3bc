package com.Solleren.NehaKakkarJukebox;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that records a finished download in a cache file other than the
 * current one: it marks KEY downloaded at PATH in that file's map and saves it. It answers
 * SAVED, CANCELLED or ERROR with the extras it was given (KEY, PATH and the autoplay ones).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.Solleren.NehaKakkarJukebox.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.Solleren.NehaKakkarJukebox.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.Solleren.NehaKakkarJukebox.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solleren.NehaKakkarJukebox.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Solleren.NehaKakkarJukebox.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.Solleren.NehaKakkarJukebox.extra.KEY";
    private static final String EXTRA_PATH = "com.Solleren.NehaKakkarJukebox.extra.PATH";

    /** Cancelled when the service is destroyed while an update runs. */
    private final Cancellable cancelSignal = new CancelSignal();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(AudioCacheSaver.UPDATER_NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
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
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                // The map held in memory for that file is the one that will be saved later, so it
                // is updated when there is one; otherwise the file is read, or a new map begun.
                AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        map.load(this, fileName, cancelSignal);
                    } catch (FileNotFoundException e) {
                        // no entries saved for that file yet
                    }
                }
                if (!cancelSignal.isCancelled()) {
                    map.setFileName(key, new File(path).getName());
                    map.setPinned(key, true);
                    map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                }
                action = !cancelSignal.isCancelled() && map.save(this, fileName, cancelSignal)
                        ? BROADCAST_SAVED : BROADCAST_CANCELLED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
