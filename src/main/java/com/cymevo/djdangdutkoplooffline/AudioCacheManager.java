/*
 * Holds only the listener contract that reports a URI key's new cache status.
 */
package com.cymevo.djdangdutkoplooffline;

/**
 * The audio cache as AudioCacheService offers it.
 */
public interface AudioCacheManager {

    /**
     * Told of every status change of a cached URI.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
