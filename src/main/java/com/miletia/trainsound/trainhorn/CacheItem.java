/*
 * Keeps what the cache records for one uri: a status from the enum, a pinned flag, the cached
 * file's name and its size. empty() always returns the single shared instance.
 */
package com.miletia.trainsound.trainhorn;

/**
 * What the cache knows of one uri: its status, whether its file is cached, the file's name and
 * size.
 */
public class CacheItem {

    public enum Status {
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

    /**
     * Every caller of empty() gets this one object, so a field written through it is seen by all
     * of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    Status state = Status.NONE;
    /**
     * True while the file is in the cache.
     */
    boolean pinned;
    String fileName = "";
    int size;

    /**
     * The shared item that stands for none.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
