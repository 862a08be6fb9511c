/*
 * Both methods are called on the main thread, from PendingTask.onPostExecute.
 */
package com.miletia.trainsound.trainhorn;

/**
 * Receives the result of a metadata task.
 */
interface MetadataListener {
    void onMetadataReady(AudioMetadata metadata);

    void onError(String errorMessage);
}
