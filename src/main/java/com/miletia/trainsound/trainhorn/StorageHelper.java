package com.miletia.trainsound.trainhorn;

import android.os.Environment;

final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * True when external storage is mounted for writing.
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
