/*
 * Holds a single switch for automatic downloading of queued items. It is always off.
 */
package com.miletia.trainsound.trainhorn;

final class DownloadPolicy {

    private DownloadPolicy() {
    }

    /**
     * Queued items are downloaded only when the user asks; the app has no automatic download.
     */
    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
