package com.Solleren.NehaKakkarJukebox;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of the tracks, one {@link CacheItem} per track uri. Every method may be
 * called from any thread. The file form, read by {@link #load} and written by {@link #save}, is
 * a DataOutputStream: an int version, an int count, then per entry the uri, the state name, the
 * downloaded flag, the file name and the progress.
 */
public class AudioCacheMap {
    /** Reports a deleted cached file; the service keeps its listener here, the map deletes none. */
    public interface CacheMapDeleteListener {
        void onFileDeleted(String fileName, String filePath, boolean deleted);
    }

    /** A map standing for "no map"; compared by reference. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    public CacheMapDeleteListener deleteListener;
    public CacheItemStateListener stateListener;

    public AudioCacheMap(CacheMapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The directory that holds the cached files: audio_cache in the app's folder under
     * Android/data on external storage, built from the storage root and the package name.
     */
    public String getDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");
        return dir.getAbsolutePath();
    }

    /** A file name for the track: a hash of the uri, which tells tracks apart, and its last part. */
    public String createFileName(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** True when the track is kept in the cache under a file name. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded && item.filename.length() > 0;
    }

    /** The full path of the track's file, or "" when it has no file name. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.filename.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    /** A copy of the track's entry, or a blank one when it is not tracked. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    /** The track's state, NONE when it is not tracked. */
    public synchronized CacheItem.CacheItemState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public void setState(String uri, CacheItem.CacheItemState state) {
        CacheItem.CacheItemState changed = null;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.state != state) {
                item.state = state;
                changed = state;
            }
        }
        notifyChanged(uri, changed);
    }

    /** Sets the downloaded flag: a pinned track is kept in the cache. */
    public void setPinned(String uri, boolean pinned) {
        CacheItem.CacheItemState changed = null;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.downloaded != pinned) {
                item.downloaded = pinned;
                changed = item.state;
            }
        }
        notifyChanged(uri, changed);
    }

    public void setProgress(String uri, int progress) {
        CacheItem.CacheItemState changed = null;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.progress != progress) {
                item.progress = progress;
                changed = item.state;
            }
        }
        notifyChanged(uri, changed);
    }

    public void setFileName(String uri, String name) {
        CacheItem.CacheItemState changed = null;
        synchronized (this) {
            CacheItem item = obtain(uri);
            String newName = name != null ? name : "";
            if (!item.filename.equals(newName)) {
                item.filename = newName;
                changed = item.state;
            }
        }
        notifyChanged(uri, changed);
    }

    /**
     * Copies the entries of the other map into this one. An entry of the other map replaces
     * this map's, except that an entry with no file name keeps this map's file name and
     * downloaded flag.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<String, CacheItem>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copy.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem ours = items.get(entry.getKey());
                if (ours != null && theirs.filename.length() == 0) {
                    theirs.filename = ours.filename;
                    theirs.downloaded = ours.downloaded;
                }
                items.put(entry.getKey(), theirs);
            }
        }
    }

    /**
     * Reads the entries saved in the app's file of that name. Returns early, with part of the
     * entries, once the signal is cancelled. Throws FileNotFoundException when there is no such
     * file.
     */
    public void load(Context context, String filename, Cancellable cancellable) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)));
        try {
            int version = in.readInt();
            if (version != FILE_VERSION) {
                throw new IOException("Unknown cache file version " + version);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (cancellable != null && cancellable.isCancelled()) {
                    return;
                }
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache item state", e);
                }
                item.downloaded = in.readBoolean();
                item.filename = in.readUTF();
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(uri, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries to the app's file of that name. The file is replaced only by a whole
     * write: returns false, leaving the old file, when the signal is cancelled.
     */
    public boolean save(Context context, String filename, Cancellable cancellable) throws IOException {
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                copy.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        file.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(temp)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (cancellable != null && cancellable.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.filename);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (cancellable != null && cancellable.isCancelled()) {
            temp.delete();
            return false;
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
        return true;
    }

    // The entry for the uri, added when the map has none. Called with the lock held.
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.downloaded = item.downloaded;
        copy.filename = item.filename;
        copy.progress = item.progress;
        return copy;
    }

    // Tells the state listener about a change; state is null when nothing changed.
    private void notifyChanged(String uri, CacheItem.CacheItemState state) {
        CacheItemStateListener listener = stateListener;
        if (state != null && listener != null) {
            listener.onStateChanged(uri, state);
        }
    }
}
