/*
 * Reads tags on the PendingTask pattern. It picks a network source or a file descriptor for the
 * retriever, and reads the tags. It always releases the retriever, and on failure it leaves the
 * error text for onPostExecute to pass on.
 */
package com.miletia.trainsound.trainhorn;

import android.media.MediaMetadataRetriever;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path, or by an http(s) URL for a remote file.
 */
class FileMetadataTask extends PendingTask<String> {
    FileMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected AudioMetadata doInBackground(String... sources) {
        String source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isRemote(source)) {
                // Remote sources are opened with an empty header map.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                // A missing local file throws FileNotFoundException here, which the catch turns
                // into an error message.
                FileInputStream in = new FileInputStream(source);
                try {
                    retriever.setDataSource(in.getFD());
                } finally {
                    // Closed as soon as setDataSource returns; the tags are read after this.
                    in.close();
                }
            }
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a source the retriever rejects ends as an onError
            // call.
            errorMessage = e.toString();
            return null;
        } finally {
            release(retriever);
        }
    }
}
