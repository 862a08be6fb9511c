/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, keeping file
 * reading off the main thread and reporting the outcome by local broadcast.
 */
package com.miletia.trainsound.trainhorn;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a cache map, registers it under that name for the cache
 * service, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE
 * echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.miletia.trainsound.trainhorn.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // The map is registered only after a successful load; on failure nothing is registered
            // and only the broadcast tells the result.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.miletia.trainsound.trainhorn.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        // MERGE_AND_DELETE is passed through unchanged, false when the request lacks it, for the
        // receiver to act on.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
