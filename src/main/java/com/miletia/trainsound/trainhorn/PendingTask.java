/*
 * Fixes the result contract for subclasses. doInBackground returns the tags, or returns null after
 * setting errorMessage. onPostExecute then calls exactly one listener method. readTags and release
 * are helpers for subclasses that use a MediaMetadataRetriever.
 */
package com.miletia.trainsound.trainhorn;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the track info tasks: reads an {@link AudioMetadata} in the background and
 * hands it to the listener on the main thread, or the error message when reading failed. A
 * cancelled task calls neither.
 */
abstract class PendingTask<P> extends AsyncTask<P, Void, AudioMetadata> {
    /**
     * Held strongly for the task's whole life.
     */
    final MetadataListener listener;

    /**
     * Why doInBackground returned null.
     */
    String errorMessage;

    PendingTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        // Any null result goes to onError, even if errorMessage was never set; onError then
        // receives null.
        if (metadata != null) {
            listener.onMetadataReady(metadata);
        } else {
            listener.onError(errorMessage);
        }
    }

    /**
     * The tags of the retriever's data source.
     */
    static AudioMetadata readTags(MediaMetadataRetriever retriever) {
        // Only artist, album and year are read. extractMetadata gives null for a tag the source
        // lacks, and the Shoutcast part is always empty.
        return new AudioMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                ShoutcastInfo.empty());
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed, so it cannot replace the task's result or
            // error.
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
    }
}
