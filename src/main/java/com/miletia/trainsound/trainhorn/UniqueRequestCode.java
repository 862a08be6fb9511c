/*
 * Keeps one process-wide counter; the atomic increment gives distinct codes even when called from
 * several threads.
 */
package com.miletia.trainsound.trainhorn;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on every call, so intents differing only in extras
 * do not stand in for each other.
 */
final class UniqueRequestCode {

    private static final AtomicInteger last = new AtomicInteger();

    private UniqueRequestCode() {
    }

    static int next() {
        // The first code is 1; after Integer.MAX_VALUE calls the counter wraps to negative values.
        return last.incrementAndGet();
    }
}
