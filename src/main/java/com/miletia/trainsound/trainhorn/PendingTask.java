package com.miletia.trainsound.trainhorn;

import android.os.AsyncTask;

// SKELETON (API contract only): to be replaced by the real implementation.
abstract class PendingTask<P> extends AsyncTask<P, Void, AudioMetadata> {
    final MetadataListener listener;

    PendingTask(MetadataListener listener) { this.listener = listener; }
}
