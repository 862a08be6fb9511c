/*
 * Runs the download cache through its service as the app does. startApp builds the activity,
 * settles the host and fetches AudioCacheService. Tests then send it DOWNLOAD, DELETE, SAVE_CACHE
 * and LOAD_CACHE intents or call it directly, and check its items, the files on disk and the
 * broadcasts. A loopback HttpServer serves the 30000-byte SOUND for any path, with an HTML type
 * for /page, a 404 for /missing and, for /slow, a pause after 100 bytes that slowRelease ends.
 * Each cache broadcast is logged in heard as its action's last segment plus one detail, so tests
 * compare whole sequences.
 */
package com.miletia.trainsound.trainhorn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache's jobs, driven as the app runs them: the activity binds the cache service,
 * which is then sent its intents; the files come from an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    static final String X = "com.miletia.trainsound.trainhorn.extra.";
    static final String CACHE = "com.miletia.trainsound.trainhorn.AudioCache.";
    /**
     * Filled with 7s in setUp, so the downloaded bytes can be compared in full against the
     * payload.
     */
    static final byte[] SOUND = new byte[30000];

    private HttpServer server;
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<String> heard = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SOUND, (byte) 7);
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always SOUND.length, even for the 404 and the slow file, so
            // the slow response stays incomplete until it is released.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow file stops after 100 bytes until the test lets it go on.
                int first = path.startsWith("/slow") ? 100 : SOUND.length;
                out.write(SOUND, 0, first);
                out.flush();
                // await gives false after 10 s and the response is left cut short; tearDown counts
                // down, so a held handler never waits that long.
                if (first < SOUND.length && slowRelease.await(10, TimeUnit.SECONDS)) {
                    out.write(SOUND, first, SOUND.length - first);
                }
            } catch (IOException | InterruptedException ignore) {
                // The client went away (a cancelled download).
            }
        });
        // A cached thread pool keeps a held slow response from blocking the other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        host = new AppHost();
        listen(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
                "com.miletia.trainsound.trainhorn.FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        // Releasing first lets a handler still waiting on the slow file finish before the server
        // stops.
        slowRelease.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter matches only intents whose categories it all holds, so the default
        // category is added to every filter built here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Records each broadcast as "ACTION STATUS|FROM_URI|FILE".
     */
    void listen(String... actions) {
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // STATUS is preferred, then FROM_URI, then FILE; with none of them the detail is
                // logged as null.
                String detail = intent.hasExtra(X + "STATUS") ? intent.getStringExtra(X + "STATUS")
                        : intent.hasExtra(X + "FROM_URI") ? intent.getStringExtra(X + "FROM_URI")
                        : intent.getStringExtra(X + "FILE");
                heard.add(action.substring(action.lastIndexOf('.') + 1) + " " + detail);
            }
        }, filter(actions));
    }

    AudioCacheService startApp() {
        Robolectric.buildActivity(Audio443124.class).setup();
        // Settling after the activity's setup lets host.service return the cache service the tests
        // then call directly.
        host.settle();
        return host.service(AudioCacheService.class);
    }

    Intent cacheIntent(String action, String uri) {
        // Every cache action is addressed to AudioCacheService with the URL in FROM_URI.
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s, settling each time so queued work
        // can run, then fails if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadCachesFileShowsProgressAutoplaysOnce() throws Exception {
        AudioCacheService service = startApp();
        String uri = url("/sounds/horn.mp3");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> shown = new ArrayList<>();
        // Runs after the service's own receiver: reads the notification the progress went to.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter("com.miletia.trainsound.trainhorn.FileDownloader.broadcast.PROGRESS"));
        // An immutable PendingIntent with a test action; counting its sends shows autoplay fires
        // exactly once.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        heard.clear();

        host.app.startService(cacheIntent("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        host.settle();
        File file = new File(service.getItemPath(uri));
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED",
                "DOWNLOADED " + uri), heard);
        // The file lands in the current cache folder with exactly the bytes served, and the last
        // progress shown is the full 30000 bytes.
        assertEquals(service.getCurrentCachePath(), file.getParent());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(SOUND.length, (int) shown.get(shown.size() - 1));
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream()
                .filter(sent -> "test.AUTOPLAY".equals(sent.getAction())).count());

        heard.clear();
        // A second download of a cached URL reports READY and ALREADY_IN_CACHE without fetching,
        // and the service leaves the foreground.
        host.app.startService(cacheIntent("DOWNLOAD", uri));
        host.settle();
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE " + uri), heard);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeOrErrorStatusEndsInError() throws Exception {
        AudioCacheService service = startApp();
        // An HTML content type and a 404 both end in ERROR with no file left; the checks read the
        // third and fourth broadcasts of each run.
        for (String uri : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            heard.clear();
            host.app.startService(cacheIntent("DOWNLOAD", uri));
            host.settle();
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).state);
            assertEquals("STATUS_CHANGE ERROR", heard.get(2));
            assertEquals("ERROR " + uri, heard.get(3));
            assertFalse(service.isItemCached(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService service = startApp();
        String uri = url("/slow.mp3");
        service.download(uri, false, false, null);
        // The intent that download sent to the downloader is taken from the started-services list,
        // so it can be run here on a thread of its own.
        Intent job = shadowOf(host.app).getNextStartedService();
        // AppHost would run the download on this thread; here it runs as on a device, on the
        // downloader's own thread, while the CANCEL reaches onStartCommand on the main thread.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, job).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Waiting for DOWNLOADING means the worker is held in the 100-byte pause when the cancel
        // arrives.
        await(() -> service.getItem(uri).state == CacheItem.Status.DOWNLOADING);
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // Releasing the server after the cancel lets the worker's read end so join returns; the
        // item must end CANCELLED, with its partial file gone.
        slowRelease.countDown();
        worker.join(10000);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).state);
        assertTrue(heard.contains("CANCELLED " + uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService service = startApp();
        String uri = url("/sounds/horn.mp3");
        host.app.startService(cacheIntent("DOWNLOAD", uri));
        host.settle();
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());
        // The map is captured before the cache file changes, so the entry's removal can be checked
        // on the map it belonged to.
        AudioCacheMap map = service.cache;
        // The DELETE is handed over and the cache file switched before any settle, so the deletion
        // finishes after the switch.
        host.deliver(cacheIntent("DELETE", uri));
        // The cache file changes before the deletion ends: the item's own map records it.
        service.setCurrentFile("other.dat", false);
        await(() -> heard.contains("DELETED " + uri));
        assertFalse(file.exists());
        assertFalse(map.isCached(uri));
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void savedCacheComesBackInNewService() throws Exception {
        AudioCacheService service = startApp();
        String uri = url("/sounds/horn.mp3");
        String queued = url("/sounds/bell.mp3");
        host.app.startService(cacheIntent("DOWNLOAD", uri));
        host.settle();
        String name = service.getItemName(uri);
        // An entry that is only QUEUED and was never downloaded.
        service.setItemState(queued, CacheItem.Status.QUEUED);
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();

        // A new process: a new service that the activity binds again.
        host = new AppHost();
        AudioCacheService next = startApp();
        host.app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(next.isItemCached(uri));
        assertEquals(name, next.getItemName(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, next.getItem(uri).state);
        // Both the downloaded entry and the queued status survive the reload, and the queued item
        // is still not cached.
        assertEquals(CacheItem.Status.QUEUED, next.getItem(queued).state);
        assertFalse(next.isItemCached(queued));
    }

    @Test
    public void oldCacheFileIsMergedOnceAndDeleted() throws Exception {
        // The old cache file, named after the activity, is written before the service starts, so
        // the service finds it when it starts.
        String old = "Audio443124_cache.dat";
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName("http://h/old.mp3", "old.mp3");
        map.setCached("http://h/old.mp3", true);
        map.save(host.app, old);

        AudioCacheService service = startApp();
        File oldFile = host.app.getFileStreamPath(old);
        // The old file is deleted once its entries have been merged.
        await(() -> !oldFile.exists());
        // audio_cache.dat did not exist yet: its load reported the missing file.
        assertTrue(heard.contains("ERROR "));
        assertTrue(service.isItemCached("http://h/old.mp3"));
        assertTrue(AudioCacheService.isNotFound(host.app, old));

        // A second old file written later is neither merged nor deleted: the merge happens only
        // once.
        map.setCached("http://h/again.mp3", true);
        map.save(host.app, old);
        startApp();
        assertFalse(service.hasItem("http://h/again.mp3"));
        assertTrue(oldFile.exists());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws Exception {
        AudioCacheService service = startApp();
        String uri = url("/sounds/horn.mp3");
        service.download(uri, false, false, null);
        // The cache file changes while the download is queued for audio_cache.dat.
        service.setCurrentFile("other.dat", false);
        host.settle();
        assertTrue(heard.contains("DOWNLOADED " + uri));
        // The download was queued while audio_cache.dat was current, so its result is saved to
        // that file rather than to the new map: hasItem is false, yet loading audio_cache.dat
        // shows the item cached with the full bytes.
        assertFalse(service.hasItem(uri));
        AudioCacheMap saved = AudioCacheMap.load(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(saved.getFilePath(uri)).toPath()));

        // A failed download for the earlier cache file still ends the foreground notification.
        String missing = url("/missing.mp3");
        service.download(missing, false, false, null);
        service.setCurrentFile("third.dat", false);
        host.settle();
        // The failed job is gone from the pending downloads, and the service has left the
        // foreground.
        assertFalse(service.isPendingDownload(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
