package com.Solleren.NehaKakkarJukebox;

/**
 * One track's entry in an {@link AudioCacheMap}.
 */
public class CacheItem {
    /** What is happening to the track, as the cache and the screen see it. */
    public enum CacheItemState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheItemState state = CacheItemState.NONE;
    /** Set while the file is kept in the cache (the map's pinned flag). */
    public boolean downloaded;
    /** Name of the cached file inside the cache directory; empty when there is none. */
    public String filename = "";
    /** The saved play position of the track, in milliseconds. */
    public int progress;

    /** A new blank entry, given for an uri the map does not track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
