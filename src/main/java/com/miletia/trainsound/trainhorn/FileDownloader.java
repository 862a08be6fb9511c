/*
 * Runs as an IntentService. Cancel intents are recorded as they arrive, while download requests
 * wait their turn on one worker thread. Each download checks that record before it starts and
 * after every read. It writes through a buffer, sends progress at most twice a second and ends
 * with one status broadcast. result copies the request's extras onto every broadcast, so receivers
 * can tell which request a message belongs to.
 */
package com.miletia.trainsound.trainhorn;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time, and reports each step as a local
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carrying the request's uri,
 * path, cache file name and autoplay extras.
 */
public class FileDownloader extends IntentService {

    /**
     * The only action handled specially. Any other intent, whatever its action, is treated as a
     * download request.
     */
    static final String ACTION_CANCEL = "com.miletia.trainsound.trainhorn.FileDownloader.action.CANCEL";

    private static final String EXTRA = "com.miletia.trainsound.trainhorn.extra.";
    private static final String BROADCAST = "com.miletia.trainsound.trainhorn.FileDownloader.broadcast.";

    /**
     * Half a second, the shortest gap between two progress broadcasts.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 500000000L;

    /**
     * Uri to the time of its latest CANCEL. Written on the main thread in onStartCommand, so it
     * reaches the download running in onHandleIntent, which stops when a cancel is at least as
     * recent as its request. A request still queued behind it is cancelled when its turn comes.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without a timestamp counts from the moment it arrives.
                long time = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
                Long earlier = cancels.get(uri);
                // Keeps the latest cancel time. For example, if a cancel at 2000 is recorded and a
                // later intent carries 1500, the entry stays 2000.
                cancels.put(uri, earlier != null ? Math.max(earlier, time) : time);
            }
        }
        // The CANCEL is still queued to onHandleIntent, which drops it. Only this method acts on
        // it, so a running download sees it without waiting in the queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was already noted in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        download(intent);
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancels.get(uri);
        // Equal times count as cancelled. A request made at 1000 is stopped by a cancel at 1000,
        // but a new request at 1001 runs.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void download(Intent job) {
        final String from = job.getStringExtra(EXTRA + "FROM_URI");
        // A request with no TIMESTAMP gets 0, so any cancel ever recorded for its uri stops it.
        final long requestTime = job.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(from, requestTime)) {
            send(result(job, "CANCELLED"));
            return;
        }
        send(result(job, "DOWNLOADING"));
        File file = new File(job.getStringExtra(EXTRA + "TO_PATH"));
        // Becomes true only once the output file is opened. A failure before that point leaves any
        // existing file at the path untouched.
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = job.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Any status outside 2xx, such as a 304 or a 404, ends with an ERROR broadcast and
            // writes nothing.
            if (status < 200 || status >= 300) {
                sendError(job, getString(R.string.download_error_status, status, from));
                return;
            }
            String type = mimeType(connection.getContentType());
            List<String> unacceptable = job.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // When the server sends no Content-Type, the refusal list is not consulted.
            if (unacceptable != null && type.length() > 0) {
                for (String refused : unacceptable) {
                    // The case-insensitive match lets refusals be listed in any case, since type
                    // is already lower case.
                    if (type.equalsIgnoreCase(refused)) {
                        sendError(job, getString(R.string.download_error_type, type, from));
                        return;
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown.
            long total = connection.getContentLength();
            File folder = file.getParentFile();
            if (folder != null) {
                // The mkdirs result is not checked. If the folder still does not exist, opening
                // the output stream throws and the catch below reports it.
                folder.mkdirs();
            }
            boolean cancelled = false;
            long count = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                writing = true;
                try {
                    byte[] buffer = new byte[8192];
                    long lastProgress = System.nanoTime();
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each read, so a cancel takes effect within one buffer of
                        // up to 8192 bytes. The bytes just read are not written.
                        if (isCancelled(from, requestTime)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        count += n;
                        if (System.nanoTime() - lastProgress >= PROGRESS_INTERVAL_NANOS) {
                            lastProgress = System.nanoTime();
                            // An unknown length is reported as a total of 0.
                            sendProgress(job, count, Math.max(total, 0));
                        }
                    }
                } finally {
                    // The nested finally blocks close out first and then in, even when the copy or
                    // the close of out throws.
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no partial file.
                file.delete();
                send(result(job, "CANCELLED"));
                return;
            }
            // The last progress always shows completion. With an unknown length, 12000 bytes read
            // are reported as 12000 of 12000.
            sendProgress(job, count, total >= 0 ? total : count);
            send(result(job, "DOWNLOADED"));
        } catch (IOException e) {
            // A partly written file is not kept.
            if (writing) {
                file.delete();
            }
            // String.valueOf turns a null exception message into the text "null".
            sendError(job, getString(R.string.download_failed, from, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or a refused
                // type.
                connection.disconnect();
            }
        }
    }

    /**
     * The media type of a Content-Type header without its parameters, lower case; "" if none.
     */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        // For example, " Audio/MPEG; charset=x" gives "audio/mpeg".
        return type.trim().toLowerCase(Locale.US);
    }

    /**
     * A broadcast for the request, carrying the extras its receivers read back.
     */
    private static Intent result(Intent job, String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", job.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", job.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", job.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // A request without AUTOPLAY is reported as false.
        broadcast.putExtra(EXTRA + "AUTOPLAY", job.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplay = job.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        // The pending intent is copied only when the request carried one.
        if (autoplay != null) {
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        }
        return broadcast;
    }

    private void sendProgress(Intent job, long bytes, long total) {
        Intent broadcast = result(job, "PROGRESS");
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(broadcast);
    }

    private void sendError(Intent job, String message) {
        Intent broadcast = result(job, "ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
