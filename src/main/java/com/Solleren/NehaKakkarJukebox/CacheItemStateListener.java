package com.Solleren.NehaKakkarJukebox;

/**
 * Told when an entry of an {@link AudioCacheMap} changes.
 */
public interface CacheItemStateListener {
    /**
     * @param fileName the uri the entry is kept under
     * @param state    the entry's state after the change
     */
    void onStateChanged(String fileName, CacheItem.CacheItemState state);
}
