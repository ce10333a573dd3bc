package com.Solleren.NehaKakkarJukebox;

/**
 * Marks a party that follows the audio cache. AudioCacheService is one; the screen keeps a
 * field of this type for a pending load.
 */
public interface CacheItemListener {
}
