/*
 * Runs on PendingTask's background thread and reads the tags of the first asset descriptor it is
 * given into AudioMetadata.
 */
package com.miletia.trainsound.trainhorn;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled sound through its asset descriptor, which it closes.
 */
class AssetMetadataTask extends PendingTask<AssetFileDescriptor> {
    AssetMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... sources) {
        AssetFileDescriptor descriptor = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine the retriever to this asset's slice of the descriptor's
            // file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A failure is kept in errorMessage and the result is null; the finally block still
            // releases the retriever and closes the descriptor on both paths.
            errorMessage = e.toString();
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already read or failed.
            }
        }
    }
}
