package com.Solleren.NehaKakkarJukebox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current position and the shuffle and repeat modes that decide which
 * track comes next.
 */
public class Playlist {

    public enum PlayMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the listener asked for it, or the track played to its end.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_END
    }

    public String playlistId;

    public String name;

    /**
     * The asset folder that bundled tracks are opened from; null or empty for the assets root.
     */
    public String folder;

    public String ownerClassName;

    public PlayMode playMode = PlayMode.SEQUENTIAL;

    public RepeatMode repeatMode = RepeatMode.OFF;

    public PlaylistSource source = PlaylistSource.AUTOMATIC;

    public long lastModified;

    public List<AudioItem> items = new ArrayList<>();

    public List<Integer> shuffleOrder;

    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * The resource arrays the tracks were built from, 0 when unknown.
     */
    public int filesSource;

    public int descriptionsSource;

    public int titlesSource;

    public int trackTypesSource;

    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * A playlist from a loaded file, dated by the file.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        playlistId = json.optString("playlistId", null);
        name = json.optString("name", null);
        folder = json.optString("folder", null);
        ownerClassName = json.optString("ownerClassName", null);
        playMode = PlayMode.valueOf(json.optString("playMode", PlayMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
        lastModified = file.lastModified;
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            AudioItem audioItem = new AudioItem(item.optString("title", null), item.optString("uri", null),
                    item.optString("description", null), AudioItem.TrackType.fromName(item.optString("trackType")));
            audioItem.artist = item.optString("artist", null);
            audioItem.album = item.optString("album", null);
            audioItem.year = item.optString("year", null);
            items.add(audioItem);
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * Playlists are compared and swapped on the main thread only.
     */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared on the main thread");
        }
    }

    /**
     * A playlist can be expanded and saved through the manager while the device is online;
     * offline it is built straight from the resource arrays.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The play order: the shuffle order in SHUFFLE mode (made anew when it no longer fits), else
     * the list order.
     */
    private List<Integer> playOrder() {
        List<Integer> order = new ArrayList<>();
        if (playMode == PlayMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            order.addAll(shuffleOrder);
        } else {
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
        }
        return order;
    }

    public boolean movePrevious() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
        return true;
    }

    /**
     * At a track's end ONE_TRACK stays on it. Past the last track the list wraps to the first for
     * ALL_TRACKS or a manual move, and stops (false, the index unchanged) at a track's end with
     * repeat OFF.
     */
    public boolean moveNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from the four track arrays: files, titles, descriptions and track types.
     */
    public static class PlaylistBuilder {

        public enum BuilderSourceKind {
            RESOURCE_ARRAYS,
            PENDING,
            BUILDING
        }

        public String id;

        public String name;

        public PlaylistSource source = PlaylistSource.AUTOMATIC;

        public PlayMode playMode = PlayMode.SEQUENTIAL;

        public RepeatMode repeatMode = RepeatMode.OFF;

        public String ownerClassName;

        public BuilderSourceKind sourceKind = BuilderSourceKind.PENDING;

        public int filesSource;

        public int descriptionsSource;

        public int titlesSource;

        public int trackTypesSource;

        private String[] files = new String[0];

        private String[] titles;

        private String[] descriptions;

        private String[] trackTypes;

        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String name) {
            this.id = playlistId;
            this.name = name;
        }

        /**
         * Missing titles, descriptions or types are left empty; the files array sets the length.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns null when cancelled part way.
         */
        public Playlist build() {
            sourceKind = BuilderSourceKind.BUILDING;
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.name = name;
            playlist.source = source;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.filesSource = filesSource;
            playlist.descriptionsSource = descriptionsSource;
            playlist.titlesSource = titlesSource;
            playlist.trackTypesSource = trackTypesSource;
            playlist.lastModified = System.currentTimeMillis();
            for (int i = 0; i < files.length; i++) {
                if (cancelled) {
                    return null;
                }
                playlist.items.add(new AudioItem(valueAt(titles, i), files[i], valueAt(descriptions, i),
                        AudioItem.TrackType.fromName(valueAt(trackTypes, i))));
            }
            sourceKind = BuilderSourceKind.RESOURCE_ARRAYS;
            return playlist;
        }

        private static String valueAt(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist saved as JSON in the app's files. Its age is the file's modification time.
     */
    public static class PlaylistFile {

        public enum FileState {
            LOADING,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        public volatile FileState state;

        public long lastModified;

        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                json = new JSONObject();
                json.put("playlistId", playlist.playlistId);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("playMode", playlist.playMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("source", playlist.source.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("trackType", item.trackType.name()));
                }
                json.put("items", array);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException and an unreadable one
         * IOException. A cancel while reading leaves the state CANCELLED and no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            lastModified = context.getFileStreamPath(filename).lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                state = FileState.SAVED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void write(DataOutputStream stream) throws IOException {
            stream.write(json.toString().getBytes("UTF-8"));
        }
    }
}
