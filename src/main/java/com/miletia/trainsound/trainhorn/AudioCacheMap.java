package com.miletia.trainsound.trainhorn;

// SKELETON (API contract only): to be replaced by the real implementation.
public class AudioCacheMap implements AudioCache {
    interface DeleteListener {
        void onFileDeleted(String fileName, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCache.StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    boolean contains(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    void setStatus(String key, CacheItem.Status status) { }
    void setSize(String key, int size) { }
    void setSizeAndStatus(String key, int size, CacheItem.Status status) { }
    boolean isCached(String key) { return false; }
    void setCached(String key, boolean cached) { }
    String getFilePath(String key) { return ""; }
    String getName(String key) { return ""; }
    void setFileName(String key, String fileName) { }
    String generateFileName(String key) { return ""; }
    String getDirectory() { return ""; }
    void merge(AudioCacheMap other) { }
}
