/*
 * Stream and storage helpers shared across the app. readText builds on copy; the two differ in
 * what they close, since readText closes its input and copy closes its output.
 */
package com.miletia.trainsound.trainhorn;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * True when external storage is mounted for writing.
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // All bytes are decoded in one pass at the end, so multi-byte characters split across
            // buffer reads come out whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Copies the rest of the stream into out and closes out; in stays open.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // An empty input writes nothing, but out is still closed.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
