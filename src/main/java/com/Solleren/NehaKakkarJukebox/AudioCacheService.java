/*
 * Runs as an Android service that keeps a map of cached audio files for the cache file currently
 * in use. It hands the work to separate services: a downloader, a saver, a loader, and an updater
 * that records downloads made for another cache file. It listens for their local broadcasts,
 * updates item states, and republishes the results as its own broadcasts. Requests arrive as
 * onStartCommand actions or as direct calls on the bound instance. downloadFile puts the service
 * in the foreground and tracks each download in pendingFiles and activeDownloads until a
 * downloaded, cancelled or error reply arrives. Maps are shared by cache file name through a
 * static map, and change and save timestamps decide when the current map must be saved again.
 */
package com.Solleren.NehaKakkarJukebox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every map the service adopts as cacheMap gets cacheMapCallback and itemCallback, so deletes and
 * state changes from that map come back here. onCreate must run before the other methods, because
 * it sets broadcaster and registers the receivers.
 */
public class AudioCacheService extends Service implements CacheItemListener {
    /**
     * Actions handled by onStartCommand; START and SET_ITEM are accepted but change nothing.
     */
    private static final String ACTION_START = "com.Solleren.NehaKakkarJukebox.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.Solleren.NehaKakkarJukebox.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.Solleren.NehaKakkarJukebox.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.Solleren.NehaKakkarJukebox.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.Solleren.NehaKakkarJukebox.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.Solleren.NehaKakkarJukebox.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends through broadcaster; each one carries
     * CATEGORY_DEFAULT, so a receiver's filter must include that category to match.
     */
    private static final String BROADCAST_STATUS_CHANGED = "com.Solleren.NehaKakkarJukebox.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ERROR = "com.Solleren.NehaKakkarJukebox.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADED = "com.Solleren.NehaKakkarJukebox.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.Solleren.NehaKakkarJukebox.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.Solleren.NehaKakkarJukebox.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DELETED = "com.Solleren.NehaKakkarJukebox.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_LOADED = "com.Solleren.NehaKakkarJukebox.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.Solleren.NehaKakkarJukebox.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_SAVED = "com.Solleren.NehaKakkarJukebox.AudioCache.broadcast.SAVED";

    /**
     * Replies handled by downloaderReceiver; it tells them apart by action and by the cache file
     * name extra.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.Solleren.NehaKakkarJukebox.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.Solleren.NehaKakkarJukebox.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.Solleren.NehaKakkarJukebox.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.Solleren.NehaKakkarJukebox.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.Solleren.NehaKakkarJukebox.FileDownloader.broadcast.ERROR";

    /**
     * Replies handled by saverReceiver, each matched against savingFile by the file name extra.
     */
    private static final String SAVER_SAVED = "com.Solleren.NehaKakkarJukebox.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.Solleren.NehaKakkarJukebox.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.Solleren.NehaKakkarJukebox.AudioCacheSaver.broadcast.ERROR";

    /**
     * Replies handled by loaderReceiver; the merge-and-delete extra selects a separate path for
     * each of them.
     */
    private static final String LOADER_LOADED = "com.Solleren.NehaKakkarJukebox.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.Solleren.NehaKakkarJukebox.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.Solleren.NehaKakkarJukebox.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.Solleren.NehaKakkarJukebox.AudioCacheLoader.broadcast.ERROR";

    /**
     * SET_DOWNLOADED is the action startUpdater sends; the other three are the replies
     * updaterReceiver listens for.
     */
    private static final String UPDATER_SET_DOWNLOADED = "com.Solleren.NehaKakkarJukebox.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED = "com.Solleren.NehaKakkarJukebox.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.Solleren.NehaKakkarJukebox.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.Solleren.NehaKakkarJukebox.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Extra keys read from and written to the helper intents; a sender and a receiver only
     * understand each other when both use these same strings.
     */
    private static final String EXTRA_STATUS = "com.Solleren.NehaKakkarJukebox.extra.STATUS";
    private static final String EXTRA_FILE = "com.Solleren.NehaKakkarJukebox.extra.FILE";
    private static final String EXTRA_FILENAME = "com.Solleren.NehaKakkarJukebox.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.Solleren.NehaKakkarJukebox.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.Solleren.NehaKakkarJukebox.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.Solleren.NehaKakkarJukebox.extra.ERROR_MESSAGE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.Solleren.NehaKakkarJukebox.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE = "com.Solleren.NehaKakkarJukebox.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.Solleren.NehaKakkarJukebox.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.Solleren.NehaKakkarJukebox.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Solleren.NehaKakkarJukebox.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.Solleren.NehaKakkarJukebox.extra.KEY";
    private static final String EXTRA_PATH = "com.Solleren.NehaKakkarJukebox.extra.PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.Solleren.NehaKakkarJukebox.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.Solleren.NehaKakkarJukebox.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Solleren.NehaKakkarJukebox.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.Solleren.NehaKakkarJukebox.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Solleren.NehaKakkarJukebox.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Solleren.NehaKakkarJukebox.extra.MERGE_AND_DELETE";

    /**
     * Optional listener that itemCallback calls after broadcasting each state change; while it is
     * null, changes are only broadcast.
     */
    private CacheItemStateListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by downloadFile and not yet finished, cancelled or failed; when
     * it reaches zero, the service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Shared by every instance in the process and created on the first putCacheMap;
     * ConcurrentHashMap rejects null keys and values, which is why putCacheMap removes on a null
     * map and skips empty names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate; every broadcast method dereferences it, so none can run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file whose map is cacheMap; it is the fallback name for save and load
     * requests and tags each download intent.
     */
    String currentFile = "";

    /**
     * Millisecond clock values compared by hasChangedSinceSave; itemCallback and the loader
     * receiver stamp lastChangeTime, and only a confirmed save moves lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    // When the running save started; a change after it is not in that save.
    private long saveStartTime;

    /**
     * URIs requested for download and not yet finished; it stays null while empty, and isPending
     * and removePending rely on that.
     */
    private Set<String> pendingFiles;

    /**
     * Name of the cache file with a save in flight, or "" when none; startSave uses it to drop a
     * repeat request for the same name.
     */
    private String savingFile;
    /**
     * Name of the cache file with a load in flight, or "" when none; loadFile drops repeat
     * requests while it matches.
     */
    private String loadingFile;
    /**
     * A non-empty value here is loaded once the saver sends any reply for savingFile.
     */
    private String queuedFile = "";

    /**
     * Each receiver is non-null only while it is registered with broadcaster; onCreate and
     * onDestroy pair on these null checks.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Store or remove the cache map for the given file name.
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, so they can never become keys in the shared map.
        if (fileName != null && fileName.length() > 0) {
            // The shared map is created on the first store only; findCacheMap returns null until
            // then.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                // Passing a null map unregisters the name instead of storing null, which the
                // concurrent map would reject.
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    // Fetch a matching cache map to the given filename, if we have one.
    public static AudioCacheMap findCacheMap(String fileName) {
        // Returns null for a null or empty name, before any map is stored, or when the name was
        // never registered.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    // Return true if the map has changed since it was last saved.
    private boolean hasChangedSinceSave() {
        // A strict comparison: a change stamped at the same millisecond as the save start counts
        // as saved. For example, a change at 1005 during a save started at 1000 still leaves 1005
        // > 1000 after the save confirms, so the map is saved again.
        return lastChangeTime > lastSaveTime;
    }

    // Reports the result of deleting a cached file.
    private AudioCacheMap.CacheMapDeleteListener cacheMapCallback = new AudioCacheMap.CacheMapDeleteListener() {
        @Override
        public final void onFileDeleted(String fileName, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, filePath);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file,
                        filePath));
            }
        }
    };

    // Let us react when the state of an item changes.
    private CacheItemStateListener itemCallback = new CacheItemStateListener() {
        // Each state change stamps lastChangeTime, so any change makes saveIfChanged write the map
        // later. The state travels in the broadcast as its enum name.
        @Override
        public final void onStateChanged(String uri, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent(BROADCAST_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, uri);
            broadcaster.sendBroadcast(intent);
            // The listener runs after the local broadcast has been sent, on the same thread as the
            // change.
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStateChanged(uri, state);
            }
        }
    };

    // The working map of cached files for the current cache file.
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapCallback);

    // Merge the cache map loaded from the given file into the current one, then delete
    // that file.
    private boolean mergeAndDelete(String fileName) {
        // Example: currentFile "a" and a merge load of "b". The map for "b" gets this service's
        // callbacks, merge is called on it with the current map, and it becomes cacheMap stored
        // under "a". The file "b" is then deleted, marked not found and unregistered. The method
        // returns true only when a map for the name was registered, so the loader receiver
        // broadcasts LOADED only in that case.
        if (fileName != null && fileName.length() > 0) {
            // Refusing the current file keeps the method from deleting the file the working map is
            // saved to.
            if (fileName.equals(currentFile)) {
                return false;
            }
            AudioCacheMap otherMap = findCacheMap(fileName);
            if (otherMap != null) {
                if (otherMap != null) {
                    otherMap.deleteListener = cacheMapCallback;
                    otherMap.stateListener = itemCallback;
                    // Merge is skipped when the two maps are the same object, or when no working
                    // map exists after onDestroy.
                    if (otherMap != cacheMap && cacheMap != null) {
                        otherMap.merge(cacheMap);
                    }
                    cacheMap = otherMap;
                    // save against the current file
                    AudioCacheService.putCacheMap(currentFile, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the loaded file is looked for.
                File file = getFileStreamPath(fileName);
                final String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete runs asynchronously and its result is not used; the map has
                    // already been adopted by then.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onFinished(boolean success) {
                            // nothing to do once the merged file is deleted
                        }
                    }).execute(filePath);
                }
                // After this, isNotFound reports true for the merged name, so callers can skip
                // loading it again.
                markNotFound(this, fileName);
                // we don't need this cached map anymore
                if (fileName != null && fileName.length() > 0) {
                    if (cacheMaps != null) {
                        // Removing the entry drops the shared reference to the merged name; the
                        // map itself stays registered under currentFile.
                        cacheMaps.remove(fileName);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Mark the given file name as not found in the shared preferences.
    private static void markNotFound(Context context, String fileName) {
        // Flags are stored under "notfound_" plus the name in the "AudioCacheService" preferences;
        // apply writes them asynchronously.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Check if we've marked this file as not found.
    static boolean isNotFound(Context context, String fileName) {
        // Requires a non-null name; an empty name, or a name that was never marked, gives false.
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    // Start loading the given cache file.
    final void loadFile(String fileName) {
        // Skips a null or empty name, and a name whose load is already in flight; loadingFile is
        // cleared by the loader receiver's replies.
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(loadingFile)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            // loadingFile is set before the loader starts, so a second request for the same name
            // made in the meantime is dropped.
            loadingFile = fileName;
            startService(intent);
            // A queued request for this name is satisfied by this load, so it is cleared to keep
            // the saver receiver from loading the file twice.
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    // Save the current map to the given file.
    final void saveFile(String fileName) {
        // After onDestroy, cacheMap is null and startSave ignores the call.
        startSave(fileName, cacheMap);
    }

    // Actually perform the work of saving the file.
    private void startSave(String fileName, AudioCacheMap acm) {
        // The map is registered under fileName in the shared maps, and only the name travels in
        // the intent. A save for a different name while one is in flight replaces savingFile, so
        // the saver receiver then ignores replies for the earlier name.
        if (fileName != null && fileName.length() > 0 && acm != null) {
                if (fileName.equals(savingFile)) {
                    return;
                }
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(fileName, acm);
                intent.putExtra(EXTRA_FILENAME, fileName);
                savingFile = fileName;
                // The start time, not the finish time, becomes lastSaveTime on success, so changes
                // made while the save runs still count as unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
        }
    }

    // Ask the updater to record a download made for another cache file.
    private void startUpdater(String fileName, String key, String path,
                              Intent autoplayIntent) {
        // Each of the three values must be non-empty; otherwise nothing is sent to the updater.
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent(UPDATER_SET_DOWNLOADED,
                null, getApplicationContext(), AudioCacheUpdater.class);
        // The extras of the given intent are copied first, which carries the autoplay flag and
        // pending intent over; the three puts that follow replace any copied values with the same
        // keys.
        if (autoplayIntent != null) {
            intent.putExtras(autoplayIntent.getExtras());
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_PATH, path);
        ContextCompat.startForegroundService(this, intent);
    }

    // Let us know if we currently have something cached.
    public final boolean isCached(String uri) {
        // cacheMap is null after onDestroy, so each lookup below falls back to a neutral answer
        // instead of failing.
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    // Let us know if the cache map knows about this item.
    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }
        return false;
    }

    // Let us know if we've requested this item for download but haven't done the actual download
    // yet.
    final boolean isPending(String uri) {
        // A null set means nothing is pending; a null URI is never pending.
        return pendingFiles != null && uri != null && pendingFiles.contains(uri);
    }

    // Return the path of the cached file for this item.
    public final String getFilePath(String url) {
        // Returns "" when there is no working map.
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        return "";
    }

    // Fetch either the actual item if it's in the map, or an empty one if it's not.
    public final CacheItem getItem(String uri) {
        // Returns CacheItem.empty() instead of null when there is no working map.
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    // Manually add a download to the list of pending downloads.
    private void addPending(String uri) {
        if (pendingFiles == null) {
            // Created lazily; ArraySet suits the few URIs pending at once.
            pendingFiles = new ArraySet<String>();
        }
        pendingFiles.add(uri);
    }

    // Manually remove a download from the list of pending downloads.
    private void removePending(String uri) {
        if (pendingFiles != null) {
            pendingFiles.remove(uri);
            // The set is dropped when it empties, so a null set is the only empty state isPending
            // sees.
            if (pendingFiles.isEmpty()) {
                pendingFiles = null;
            }
        }
    }

    // Return the base notification builder, that we use to send messages to the effect that
    // we're downloading something.
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for every download. downloadFile resets the content text, while
        // setProgress is only called on progress replies, so a progress value set earlier stays on
        // the builder until the next progress reply replaces it.
        if (notificationBuilder == null) {
            // The channel id must match the channel onCreate creates on API 26 and above.
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Count a download as finished, and leave the foreground once none are left.
    private void finishDownload() {
        // Each download that downloadFile starts adds one, and each finished, cancelled or
        // failed download takes one away; the clamp at zero keeps a stray extra finish from
        // leaving the count negative and stopping the next foreground notification from being
        // removed.
        activeDownloads--;
        // Example: two downloads started gives 2; the first finish leaves 1 and keeps the
        // notification. The second gives 0, which saves the map if needed and removes the
        // foreground notification.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // The save is started before leaving the foreground, while the working map is still
            // known to be current.
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Queue a file to be saved, when it's been changed.
    private void saveIfChanged() {
        // Saves under currentFile only when a change is newer than the last confirmed save.
        if (hasChangedSinceSave()) {
            startSave(currentFile, cacheMap);
        }
    }

    // Start the process of caching a file, given an Intent that will be activated when it's
    // downloaded successfully.
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URI already pending returns true without queuing a second download.
        if (isPending(uri)) {
            // Don't download the same item twice.
            return true;
        }
        // Returns false for a null or empty URI, when there is no working map, or when storage is
        // unavailable.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached item whose file still exists is reported as already in cache and played if
            // asked. A cached item whose file is gone falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String filePath = cacheMap.getFilePath(uri);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setState(uri, CacheItem.CacheItemState.READY);
                    Intent intent = new Intent(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, filePath);
                    broadcaster.sendBroadcast(intent);
                    if (autoPlay && autoPlayIntent != null) {
                        try {
                            // A cancelled pending intent is ignored; the item still counts as
                            // ready.
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ignore) {
                            // nothing
                        }
                    }
                    return true;
                }
            }
            // Without available storage, nothing is queued and the method returns false.
            if (StorageUtils.isStorageAvailable()) {
                cacheMap.setState(uri, CacheItem.CacheItemState.QUEUED);
                // The result of mkdirs is not checked; the download target path lies in this
                // directory.
                new File(cacheMap.getDirectory()).mkdirs();
                // The file name is stored in the map before getFilePath is read, because the
                // target path is derived from it.
                String name = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, name);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Tagging the intent with currentFile lets the downloader receiver tell whether a
                // reply belongs to the map in use when it arrives.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMime = new ArrayList<String>();
                unacceptableMime.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptableMime);
                // Only a download that really starts is counted and shown in the foreground.
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is incremented before startForeground, and every reply that calls
                // finishDownload takes one away again.
                activeDownloads++;
                // Progress replies notify with this same id, so they replace this notification
                // rather than adding new ones.
                startForeground(R.id.audio_download_notification, n);
                startService(intent);
                // The URI is marked pending after the downloader has started; a second request in
                // the meantime is then answered by the isPending check.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    // Download a file without overwriting it and without autoplay.
    public final boolean download(String uri) {
        // Same result rules as downloadFile.
        return downloadFile(uri, false, false, null);
    }

    // Delete the cached file for the given item.
    public final boolean deleteCachedFile(final String uri) {
        // Returns false for a null or empty URI, a missing working map, unavailable storage, or an
        // item that is not cached.
        if (cacheMap != null && uri != null && uri.length() > 0 && StorageUtils.isStorageAvailable()) {
            // Returns true for any cached item, even when the path is empty and nothing is
            // deleted.
            if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getFilePath(uri);
                // The map that holds the file; onDestroy clears cacheMap while the delete runs.
                final AudioCacheMap map = cacheMap;
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // For an existing file, the delete runs asynchronously; only on success is the
                    // item unpinned, set to READY, and a deleted broadcast sent.
                    if (file.exists()){
                        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public final void onFinished(boolean success) {
                                if (success) {
                                    map.setPinned(uri, false);
                                    map.setState(uri, CacheItem.CacheItemState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file,
                                            path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // When the file is already gone, the item is unpinned and reset at once,
                        // and no deleted broadcast is sent.
                        cacheMap.setPinned(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Switch to the cache map of the given file, loading it if it isn't known yet.
    // When push is set, the previous map is merged into the one found.
    final void setCurrentFile(String fileName, boolean push) {
        // Example: switching to "b" with no registered map creates and registers an empty map and
        // starts loading "b". If "b" is registered, that map gets this service's callbacks, the
        // previous map is merged into it when push is set, and it becomes cacheMap. A null or
        // empty name gives a fresh unregistered map and no load.
        AudioCacheMap otherMap = findCacheMap(fileName);
        if (otherMap == null) {
            // The new map starts empty; its entries arrive later through the loader's LOADED
            // reply.
            cacheMap = new AudioCacheMap(cacheMapCallback);
            cacheMap.stateListener = itemCallback;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            otherMap.deleteListener = cacheMapCallback;
            otherMap.stateListener = itemCallback;
            // Merging is skipped when the found map is already the working one, or when there is
            // no working map.
            if (push && cacheMap != null && otherMap != cacheMap) {
                otherMap.merge(cacheMap);
            }
            cacheMap = otherMap;
        }
        // currentFile changes only after the map has been chosen, and from then on it decides
        // which downloader replies count as for the current file.
        currentFile = fileName;
    }

    // Update the state of an item in the cache map.
    public final void setItemState(String uri, CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    // Update the progress of an item in the cache map.
    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    // Update the pin of an item in the cache map.
    public final void setItemPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(uri, pinned);
        }
    }

    // Broadcast the fact that an error occurred.
    final void broadcastError() {
        // An empty file extra marks an error that is not tied to one file.
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    // Same as broadcastError, but with an error message for the given file.
    final void broadcastErrorMessage(String file, String message) {
        // Receivers can tell this apart from broadcastError by the presence of the message extra.
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(intent);
    }

    // Let interested parties know that we've deleted a filename.
    final void broadcastDeleted(String source, String target) {
        // Carries the item URI as the source and the deleted path as the target.
        Intent intent = new Intent(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, source);
        intent.putExtra(EXTRA_TO_PATH, target);
        broadcaster.sendBroadcast(intent);
    }

    // Let interested parties know that we've downloaded something and where the source is.
    final void broadcastDownloaded(String source, String target) {
        // Sent for every finished download, both those this service queued and those recorded by
        // the updater.
        Intent intent = new Intent(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, source);
        intent.putExtra(EXTRA_TO_PATH, target);
        broadcaster.sendBroadcast(intent);
    }

    // Let interested parties know that we've loaded a file.
    final void broadcastLoaded(String fileName) {
        // Sent only after a load has been applied to the working map or merged into it.
        Intent intent = new Intent(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    // Let interested parties know that we've cancelled a load on a file.
    final void broadcastCancelled(String fileName) {
        // Sent for cancelled saves as well as cancelled loads, with the file name as the only
        // extra.
        Intent intent = new Intent(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    // Return a binder to this service.
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind, each wrapping this same service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    // Called on service creation.
    // Set up our notification channel and manager, and prepare the service to receive the
    // broadcasts from the various sub process services.
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = "audio_cache";
        // Notification channels exist from API 26 on; on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= 26) {
            String title = getString(R.string.audio_manager_notification_channel);
            NotificationChannel ch = new NotificationChannel(channelId, title,
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            notificationManager.createNotificationChannel(ch);
        }
        // The EMPTY sentinel is replaced with a real map, because the line after it attaches a
        // listener to cacheMap.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapCallback);
        }
        cacheMap.stateListener = itemCallback;

        // Each receiver is created and registered only while its field is null, so a repeat call
        // does not register a duplicate.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            downloaderFilter.addAction(DOWNLOADER_DOWNLOADING);
            downloaderFilter.addAction(DOWNLOADER_PROGRESS);
            downloaderFilter.addAction(DOWNLOADER_CANCELLED);
            downloaderFilter.addAction(DOWNLOADER_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(SAVER_SAVED);
            saverFilter.addAction(SAVER_CANCELLED);
            saverFilter.addAction(SAVER_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // Clearing savingFile here lets a new save start even when a name was left set
                // before registration.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(LOADER_LOADED);
            loaderFilter.addAction(LOADER_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_CANCELLED);
            loaderFilter.addAction(LOADER_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Clearing loadingFile here lets the first load request through.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(UPDATER_SAVED);
            updaterFilter.addAction(UPDATER_CANCELLED);
            updaterFilter.addAction(UPDATER_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    // Called when service is requested to be destroyed.
    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no helper reply can reach this service after
        // teardown.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save has to run before cacheMap is cleared, because startSave ignores a null
        // map.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can still be registered in the shared maps, so its listeners are detached so
            // that it no longer calls into this destroyed service.
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    // Handle an intent we've been sent.
    // For example a download request.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Relies on a non-null intent with a non-null action; START_NOT_STICKY means the system
        // does not restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to currentFile; when both are empty, saveFile
            // ignores the request.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With the only-if-changed flag set, the save runs only when a change is newer than
            // the last confirmed save; without it, the save always runs.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String songUrl = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // A missing autoplay extra gives null, which downloadFile accepts.
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFile(songUrl, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String songUrl = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is dropped; failures show only through broadcasts or their
            // absence.
            deleteCachedFile(songUrl);
        }
        // Don't restart the service if it gets killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A reply is applied only when it was made for the current cache file or its URI is tracked in
     * the working map. A downloaded reply for another cache file is also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // True only when the download was made for the cache file now in use.
            boolean forCurrentFile = false;
            String audioFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // The comparison uses currentFile at reply time, so a download started before a switch
            // of cache file counts as for another file.
            if (audioFileName != null && audioFileName.equals(AudioCacheService.this.currentFile)) {
                forCurrentFile = true;
            }
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String songUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (songUrl != null && songUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.isTracked(songUrl)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(songUrl, CacheItem.CacheItemState.DOWNLOADING);
                        // Marking the URI pending here also covers downloads that this service did
                        // not queue itself.
                        addPending(songUrl);
                        Intent downloadingIntent = new Intent(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, songUrl);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                        broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String songUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (songUrl != null && songUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.isTracked(songUrl)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Pinning a downloaded item before setting DOWNLOADED means the state
                        // listener sees it already pinned.
                        cacheMap.setPinned(songUrl, true /* persist */);
                        cacheMap.setState(songUrl, CacheItem.CacheItemState.DOWNLOADED);
                        // If a start intent was sent, send it now we've downloaded the song.
                        boolean start = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (start) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                    // nothing
                                }
                            }
                        }
                        // queuedElsewhere is true only for a download finished on behalf of another
                        // cache file that this service never queued; only then is the active
                        // download count left alone, so a download started here always gets exactly
                        // one finishDownload.
                        boolean queuedElsewhere = !forCurrentFile && !isPending(songUrl);
                        // Example: current file "b", a reply tagged "a" for a URI tracked in b's
                        // map but never marked pending: queuedElsewhere is true, so the counter
                        // stays as it is. A reply tagged "b" always counts down.
                        removePending(songUrl);
                        broadcastDownloaded(songUrl, filePath);
                        if (!queuedElsewhere) {
                            finishDownload();
                        }
                    }
                    // Runs whether or not the URI is tracked here, so the other cache file records
                    // the download through the updater.
                    if (!forCurrentFile) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(audioFileName, songUrl, filePath, intent);
                    }
                }
            }
            if (DOWNLOADER_PROGRESS.equals(action)) {
                String songUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (songUrl != null && songUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.isTracked(songUrl)) {
                        // Both byte counts default to 0 when absent, and they are cast to int for
                        // the notification's progress bar.
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long maximum = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown in the notification text.
                        String fileName = filePath != null ? fileNameOf(filePath) : "";
                        Notification n = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) maximum, (int) progress, false)
                                .build();
                        // The foreground notification is updated by reusing its id.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            if (DOWNLOADER_CANCELLED.equals(action)) {
                String songUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (songUrl != null && songUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.isTracked(songUrl)) {
                        cacheMap.setState(songUrl, CacheItem.CacheItemState.CANCELLED);
                        // The counter goes down only for the current file or a pending URI,
                        // matching the earlier increment.
                        if (forCurrentFile || isPending(songUrl)) {
                            removePending(songUrl);
                            finishDownload();
                        }
                    }
                }
            }
            if (DOWNLOADER_ERROR.equals(action)) {
                String songUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (songUrl != null && songUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.isTracked(songUrl)) {
                        // The error state is set before broadcasting, so receivers that query the
                        // item see ERROR.
                        cacheMap.setState(songUrl, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message from the downloader is passed on; otherwise a
                        // general error with an empty file is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(songUrl, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentFile || isPending(songUrl)) {
                            removePending(songUrl);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    // Extract a filename from a path
    private static String fileNameOf(String filePath) {
        // Example: "/data/music/song.mp3" gives "song.mp3", and "C:\\a\\b.mp3" gives "b.mp3". A
        // backslash is searched for only when there is no slash, a name without separators comes
        // back unchanged, and null gives "".
        String result;
        if (filePath == null) {
            result = "";
        } else {
            int lastIndex = filePath.lastIndexOf('/');
            if (lastIndex < 0) {
                lastIndex = filePath.lastIndexOf('\\');
            }
            if (lastIndex >= 0) {
                result = filePath.substring(lastIndex + 1);
            } else {
                result = filePath;
            }
        }
        return result;
    }

    /**
     * Each of the three replies is ignored unless its file name equals savingFile. Each accepted
     * reply clears savingFile and then loads any queued file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for a file other than the one being saved are ignored, and lastSaveTime
                // moves only on a confirmed save, to the time that save started.
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile = "";
                    // Loading waits until the save has finished, so the saved map is not replaced
                    // by a load of another file midway.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if (SAVER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if (SAVER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Loads flagged merge-and-delete are merged into the working map. Other loads are applied only
     * when they are for currentFile, and merge-path failures are not broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // The merge path does not check loadingFile and does not clear it.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean deleted = AudioCacheService.this.mergeAndDelete(fileName);
                        if (deleted) {
                            // Consider the map to have been updated. This will make AudioCacheService
                            // save it later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // With push set, the previous working map is merged into the map
                        // registered under this name.
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // Consider the map to have been updated. This will make AudioCacheService
                        // save it later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // loadingFile is cleared only once the load has been applied, so a repeat
                        // request for the same name is dropped until then.
                        loadingFile = "";
                    }
                }
            }
            if (LOADER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel for a name other than loadingFile is ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // A missing merge source is only flagged in preferences, so isNotFound reports
                    // it, and no error is broadcast.
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    // For a normal load, a missing file is reported only when it is the load in
                    // flight.
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if (LOADER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors on merge-and-delete loads are dropped silently; normal load errors clear
                // loadingFile when the name matches.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies by key. The active download count goes down only for keys
     * still pending, so downloads recorded for another cache file that this service never queued
     * leave the count alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay is handled here with the pending intent copied into the updater's
                    // request by startUpdater.
                    boolean start = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (start) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                                // nothing
                            }
                        }
                    }
                    // A pending key takes one from the active count after its broadcast. A key
                    // that was never pending is only reported as downloaded.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if (UPDATER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Cancels and errors for keys that are not pending are ignored, and neither
                    // sends a broadcast of its own.
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
            if (UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }
}
