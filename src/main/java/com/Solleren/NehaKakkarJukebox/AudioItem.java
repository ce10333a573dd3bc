package com.Solleren.NehaKakkarJukebox;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is a bundled asset (a path with no scheme, relative to the
 * playlist's folder), a file path or an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as named in the track types array.
     */
    public enum TrackType {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing name reads as FILE.
         */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String title;

    public String uri;

    public String artist;

    public String album;

    public String year;

    public String description;

    public TrackType trackType = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String title, String uri, String description, TrackType trackType) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean hasShareableUri() {
        return isDownloadable();
    }

    /**
     * Two tracks are the same when both exist and their normalized uris match, ignoring case.
     */
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        return first != null && second != null && first.uri != null && second.uri != null
                && normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
    }

    public static AudioItem createEmpty() {
        return new AudioItem();
    }

    /**
     * Trims the uri and drops trailing slashes, so "http://a/b/ " and "http://a/b" compare equal.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public final AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem();
            item.title = source.readString();
            item.uri = source.readString();
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.description = source.readString();
            item.trackType = TrackType.valueOf(source.readString());
            return item;
        }

        @Override
        public final AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
