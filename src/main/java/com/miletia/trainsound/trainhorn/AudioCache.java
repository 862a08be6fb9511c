/*
 * Declares the callback through which a cache reports each key's change of status.
 */
package com.miletia.trainsound.trainhorn;

/**
 * A cache of downloaded audio files, keyed by the file's uri.
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
