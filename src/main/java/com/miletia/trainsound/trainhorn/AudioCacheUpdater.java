/*
 * Applies one finished download to a cache file on the IntentService worker thread: it finds or
 * creates that file's map, marks the key, saves the file and broadcasts the result with the
 * request's extras. A registered map is used in preference to the file, so the changes also reach
 * that map in memory.
 */
package com.miletia.trainsound.trainhorn;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file other than the service's current one: SET_DOWNLOADED
 * marks KEY as downloaded (cached, named after PATH) in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the map read from the file, else a new one) and saves that file. Broadcasts
 * SAVED, CANCELLED (the downloaded file is gone) or ERROR with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.miletia.trainsound.trainhorn.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA = "com.miletia.trainsound.trainhorn.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns before going into the foreground, so no notification appears
        // for it.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.cacheNotification(this, R.string.status_updating_cache));
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        File file = new File(path);
        // The file is checked first, so a download that is gone is never recorded as cached.
        if (!file.exists()) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A missing cache file starts a new empty map; any other read failure ends
                        // in ERROR. Maps made here have no delete listener, so their evictions are
                        // not reported.
                        cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    }
                }
                // Order: the name first, then the cached flag, which may evict older entries and
                // set them READY, then DOWNLOADED last, so this key ends with that status.
                cache.setFileName(key, file.getName());
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.miletia.trainsound.trainhorn.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", fileName);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The autoplay PendingIntent is forwarded only when the request carried one.
        PendingIntent autoplay = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplay != null) {
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
