/*
 * Removes one file on the background thread, then hands the result to the callback on the main
 * thread.
 */
package com.miletia.trainsound.trainhorn;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports whether it is gone.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onFinished(boolean success);
    }

    private final Callback callback;

    DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false when the file is absent or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
