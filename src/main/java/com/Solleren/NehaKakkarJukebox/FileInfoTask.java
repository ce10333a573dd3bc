package com.Solleren.NehaKakkarJukebox;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's title, artist, album and year from a file path or a URL.
 */
public class FileInfoTask extends LoadTask<String, FileInfoTask.TrackMetadata> {
    /** The tags read from a track; a missing tag is an empty string. */
    public static class TrackMetadata {
        public final String title;
        public final String artist;
        public final String album;
        public final String year;

        TrackMetadata(String title, String artist, String album, String year) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.year = year;
        }
    }

    public FileInfoTask(LoadTask.Listener<TrackMetadata> listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL is read through the retriever's own HTTP client; a path is read directly.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readMetadata(retriever);
        } finally {
            retriever.release();
        }
    }

    /** Reads the four tags from a retriever whose data source is set. */
    static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        return new TrackMetadata(extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
