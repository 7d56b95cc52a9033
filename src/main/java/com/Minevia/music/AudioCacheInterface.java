/*
 * Holds the callback through which a cache map reports item changes to its owner.
 */
package com.Minevia.music;

/**
 * Implemented by AudioCacheService.
 */
public interface AudioCacheInterface {

    /** Told of every change made to an item of a cache map. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
