/*
 * Saves a registered cache map to its private file on the IntentService worker thread, under a
 * foreground notification, and builds the notification that the updater shares.
 */
package com.miletia.trainsound.trainhorn;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that private file, in the foreground, and
 * broadcasts SAVED, CANCELLED (no map registered under the name) or ERROR with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.miletia.trainsound.trainhorn.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Goes into the foreground before any work, so the whole write runs there;
        // stopForeground(true) at the end removes the notification.
        startForeground(R.id.audio_cache_saver_notification, cacheNotification(this, R.string.status_saving_cache));
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // The map is looked up by the same name it is saved under; when nothing is registered
        // there is nothing to write, and that is reported as CANCELLED, not as an error.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result;
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                // Only IOException is caught; save already wraps a JSON failure in one.
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.miletia.trainsound.trainhorn.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    /**
     * The foreground notification of the cache's file work, on the "audio_cache" channel that
     * AudioCacheService, the only starter of this work, creates in onCreate.
     */
    static Notification cacheNotification(Context context, int titleId) {
        // setOnlyAlertOnce keeps repeated posts from alerting again and setShowWhen(false) hides
        // the timestamp; the title is its only text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
