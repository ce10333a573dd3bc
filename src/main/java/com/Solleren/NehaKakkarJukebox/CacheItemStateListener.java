package com.Solleren.NehaKakkarJukebox;

/**
 * Told when an entry of an {@link AudioCacheMap} changes.
 */
public interface CacheItemStateListener {
    /**
     * Gets the uri that the entry is kept under and the entry's state after the change.
     */
    void onStateChanged(String uri, CacheItem.CacheItemState state);
}
