/*
 * Works as a queue of HTTP downloads: onStartCommand runs on the main thread and records cancels
 * in cancelTimes, while onHandleIntent takes requests one at a time on the worker thread. Each
 * request is checked for a source, a target and an earlier cancel. Then download streams the body
 * into a sibling .part file, checking cancelTimes after every read and sending progress at a
 * limited rate. Only a complete body is renamed onto the target. Every outcome goes out through
 * broadcast, which copies the whole request into a local broadcast.
 */
package com.Solleren.NehaKakkarJukebox;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. It broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras (among them
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT). The CANCEL action stops the download of
 * FROM_URI that was requested before its TIMESTAMP, whether it runs or waits.
 */
public class FileDownloader extends IntentService {
    /**
     * Recorded in onStartCommand and skipped by onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.Solleren.NehaKakkarJukebox.FileDownloader.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get them.
     */
    private static final String BROADCAST_DOWNLOADED = "com.Solleren.NehaKakkarJukebox.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.Solleren.NehaKakkarJukebox.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.Solleren.NehaKakkarJukebox.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.Solleren.NehaKakkarJukebox.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.Solleren.NehaKakkarJukebox.FileDownloader.broadcast.ERROR";

    /**
     * Every broadcast carries all of the request's extras back, these keys among them.
     */
    private static final String EXTRA_FROM_URI = "com.Solleren.NehaKakkarJukebox.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.Solleren.NehaKakkarJukebox.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.Solleren.NehaKakkarJukebox.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.Solleren.NehaKakkarJukebox.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.Solleren.NehaKakkarJukebox.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Solleren.NehaKakkarJukebox.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.Solleren.NehaKakkarJukebox.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Solleren.NehaKakkarJukebox.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.Solleren.NehaKakkarJukebox.extra.ERROR_MESSAGE";

    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * At most one PROGRESS broadcast per interval.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** The time of the last cancel for each uri; requests made up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted here rather than in onHandleIntent, because the worker thread is busy
        // with the download it must stop. It is still queued, so the service stops as usual.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // Without a timestamp the cancel is dated now. A request stamped 1000 and a cancel
                // stamped 1500 give 1500 >= 1000, so that request is cancelled, but a later
                // request stamped 2000 still runs.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel reaches this queue only so the service counts it; it was already handled in
        // onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // An empty string is refused the same way as a missing one.
        if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            broadcast(BROADCAST_ERROR, intent, EXTRA_ERROR_MESSAGE, "No source or target");
            return;
        }
        // Checked before connecting, so a request cancelled while it waits in the queue never
        // touches the network.
        if (isCancelled(intent)) {
            broadcast(BROADCAST_CANCELLED, intent, null, null);
            return;
        }
        File target = new File(path);
        // A file left by an earlier download is kept unless overwriting was asked for.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_DOWNLOADED, intent, null, null);
            return;
        }
        // The body is written here and moved to the target only when complete, so an error or a
        // cancel never leaves a partial file at path.
        File part = new File(path + ".part");
        try {
            boolean done = download(intent, uri, part);
            // This only runs when done is true: the old target is deleted if present, then .part
            // is renamed. A failed delete or rename short-circuits to the ERROR branch.
            if (done && (!target.exists() || target.delete()) && part.renameTo(target)) {
                broadcast(BROADCAST_DOWNLOADED, intent, null, null);
            } else if (done) {
                broadcast(BROADCAST_ERROR, intent, EXTRA_ERROR_MESSAGE, "Unable to write " + path);
            } else {
                broadcast(BROADCAST_CANCELLED, intent, null, null);
            }
        } catch (IOException e) {
            String message = e.getMessage();
            broadcast(BROADCAST_ERROR, intent, EXTRA_ERROR_MESSAGE,
                    message != null ? message : e.toString());
        } finally {
            // Runs for every outcome. After a successful rename the .part file is gone, so this
            // does nothing.
            part.delete();
        }
    }

    // Copies the uri's body to the file. Returns false when cancelled.
    private boolean download(Intent intent, String uri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // A non-2xx status becomes an IOException, which onHandleIntent broadcasts as ERROR.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped and the type is lower-cased, so "Text/HTML;
                // charset=UTF-8" becomes "text/html". Entries in the refused list must be lower
                // case to match.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null && refused.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + ": " + uri);
                }
            }
            // This is -1 when the server gives no length, and that -1 is what goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            // Sent only after the status and type pass, so a refused response goes straight to
            // ERROR with no DOWNLOADING first.
            broadcast(BROADCAST_DOWNLOADING, intent, null, null);
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                // Starting one interval in the past makes the first chunk always send PROGRESS,
                // because elapsedRealtime is never negative.
                long lastProgress = -PROGRESS_INTERVAL_MILLIS;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write. Returning here still closes both streams and
                    // disconnects through the finally blocks.
                    if (isCancelled(intent)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcast(BROADCAST_PROGRESS, intent, progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Catches a cancel that arrives after the last read.
            return !isCancelled(intent);
        } finally {
            connection.disconnect();
        }
    }

    // True when a cancel for the request's uri came at or after the request was made.
    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        // A request without a timestamp counts as 0, so any recorded cancel for its uri stops it.
        // Entries are never removed, so a cancel stays in force for every request stamped at or
        // before it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(String action, Intent request, String extra, String value) {
        Intent extras = new Intent();
        if (extra != null) {
            extras.putExtra(extra, value);
        }
        broadcast(action, request, extras);
    }

    // Sends the action with the request's extras and the given ones.
    private void broadcast(String action, Intent request, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so a key also in extras takes the value from extras.
        intent.putExtras(request);
        intent.putExtras(extras);
        broadcaster.sendBroadcast(intent);
    }
}
