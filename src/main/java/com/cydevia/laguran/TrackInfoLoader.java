package com.cydevia.laguran;

/**
 * Implemented by AudioCacheService. It reports the cache status of tracks to a StatusListener.
 */
public interface TrackInfoLoader {

    /**
     * Told whenever the cache status of a track changes. The key is the track's URI.
     */
    interface StatusListener {
        /**
         * status is the status the track has after the change.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
