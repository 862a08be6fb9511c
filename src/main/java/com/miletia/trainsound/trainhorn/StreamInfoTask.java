/*
 * A holder that cannot be instantiated and whose only member is Listener. The listener receives
 * parsed status info and, separately, the status code answered for a URL.
 */
package com.miletia.trainsound.trainhorn;

/**
 * Holds the listener for stream status results (what TrackInfoStreamListener implements).
 */
final class StreamInfoTask {

    private StreamInfoTask() {
    }

    interface Listener {
        void onStreamInfo(ShoutcastInfo info);

        /**
         * Reports the status code the stream's status page answered with for the URL.
         */
        void onResponse(String url, int statusCode);
    }
}
