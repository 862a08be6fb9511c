/*
 * Runs as a PendingTask on a stream's URL string. doInBackground builds the status page URL,
 * fetches it with timeouts, parses it with ShoutcastInfo.parse and wraps the result in
 * AudioMetadata. Every failure returns null and leaves a reason in errorMessage instead of
 * throwing.
 */
package com.miletia.trainsound.trainhorn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page 7.html at the stream URL's
 * scheme, host and port.
 */
class StreamMetadataTask extends PendingTask<String> {
    private static final int TIMEOUT_MILLIS = 15000;

    StreamMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected AudioMetadata doInBackground(String... sources) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(sources[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server gives the status page to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any final code other than 200 counts as failure and is recorded with the status URL.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = status + ": HTTP " + code;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(StorageHelper.readText(connection.getInputStream()));
            if (info == null) {
                errorMessage = status + ": not a status line";
                return null;
            }
            // Only the ShoutcastInfo slot is filled; the first three arguments stay null.
            return new AudioMetadata(null, null, null, info);
        } catch (IOException e) {
            errorMessage = e.toString();
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and failure alike; on success readText has already read and
                // closed the body.
                connection.disconnect();
            }
        }
    }
}
