/*
 * Tests the track info flow from the row context menu. The choice shows progress dialog 3, a
 * metadata task runs, and then popup dialog 2 shows the title, description and stream status, or
 * no popup if the task fails. An HttpServer on loopback serves /7.html with a status code and body
 * that each test sets; the stream URL points at the same host. screen() builds the activity and
 * can load a custom playlist, and SetRingtoneTest reuses it. fetch() runs StreamMetadataTask
 * directly to check how the status line is parsed.
 */
package com.miletia.trainsound.trainhorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Track info from the row context menu: progress dialog 3, the metadata task, popup dialog 2.
 * Streams point at a status page served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * These fields are volatile because the server's handler thread reads them while the test
     * thread sets them.
     */
    private volatile int status = 200;
    private volatile String page = "";
    private volatile boolean hold;
    private AppHost host;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // When holding, the request stays unanswered until the server stops.
        server.createContext("/7.html", exchange -> {
            if (!hold) {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no response body, which the empty page
                // uses.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        host = new AppHost();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        // Only /7.html is served, so the tests depend on the metadata task reading that page from
        // this stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** The screen, with (unless null) a playlist of the files loaded; each titles and describes itself. */
    static Audio443124 screen(AppHost host, String[] files, String[] kinds) throws Exception {
        Audio443124 a = Robolectric.buildActivity(Audio443124.class).setup().get();
        host.settle();
        if (files != null) {
            Playlist playlist = new Playlist.Builder("Audio443124/playlist_0", null)
                    .addTracks(files, files, files, kinds).build();
            // The owner name is set to the activity's class before saving, and the load service is
            // given the saved file's name, so the playlist is loaded for this screen.
            playlist.ownerName = Audio443124.class.getName();
            new Playlist.Loader(playlist).save(a, "Audio443124_playlist.json");
            a.startService(Audio443124_PlaylistManager.createLoadIntent(a, "Audio443124_playlist.json"));
            host.settle();
        }
        return a;
    }

    /**
     * Chooses "track info" on row index and lets the task finish. Robolectric's removeDialog
     * forgets a managed dialog without dismissing it, so a closed dialog is one no longer held.
     */
    private void trackInfo(Audio443124 a, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        a.onContextItemSelected(item);
        // Dialog 3 is already showing when onContextItemSelected returns, before the task has
        // finished.
        assertTrue(shadowOf(a).getDialogById(3).isShowing());
        PendingTask task = a.pendingTask;
        // While the server is holding, get() would wait for a response that never comes, so the
        // test leaves the task running for the caller to cancel.
        if (task != null && !hold) {
            task.get(10, TimeUnit.SECONDS);
        }
        host.settle();
    }

    /** The popup's text view, null when hidden. */
    private static String text(Audio443124 a, int id) {
        TextView view = shadowOf(a).getDialogById(2).findViewById(id);
        // A view that is hidden gives null, so a null result means that field was not shown for
        // this track.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledSoundShowsTitleAndDescription() throws Exception {
        Audio443124 a = screen(host, null, null);
        // Row 1 of the bundled list is expected to be the steam whistle, which has a title and
        // description but no artist, album, year or stream status.
        trackInfo(a, 1);
        assertNull(shadowOf(a).getDialogById(3));
        assertTrue(shadowOf(a).getDialogById(2).isShowing());
        assertEquals("Steam Whistle", text(a, R.id.title_text));
        assertEquals("A steam engine's whistle.", text(a, R.id.description_text));
        assertNull(text(a, R.id.artist_text));
        assertNull(text(a, R.id.album_text));
        assertNull(text(a, R.id.year_text));
        assertNull(text(a, R.id.shoutcast_text));
    }

    @Test
    public void unreadableFileClosesDialogButMissingAssetStillShowsPopup() throws Exception {
        String gone = new File(host.app.getFilesDir(), "gone.wav").getPath();
        Audio443124 a = screen(host, new String[] { gone, "missing.wav" }, new String[] { "REMOTE_FILE", "ASSET" });

        // A REMOTE_FILE whose path does not exist closes the progress dialog and shows no popup. A
        // missing ASSET still gets a popup, titled by its file name.
        trackInfo(a, 0);
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));

        trackInfo(a, 1);
        assertNull(shadowOf(a).getDialogById(3));
        assertTrue(shadowOf(a).getDialogById(2).isShowing());
        assertEquals("missing.wav", text(a, R.id.title_text));
    }

    @Test
    public void liveStreamShowsStatusAndNowPlaying() throws Exception {
        // The fields are read in order: current listeners 12, online 1, peak 40, max 100, unique
        // 9, bitrate 128. Everything after the sixth comma, commas included, is the now-playing
        // text, as the expected strings below show.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
        Audio443124 a = screen(host, new String[] { streamUrl() }, new String[] { "LIVE_STREAM" });
        trackInfo(a, 0);
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals(streamUrl() + "\n\nArtist - Song, Live", text(a, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(a, R.id.shoutcast_text));
    }

    @Test
    public void streamWithoutStatusPageClosesDialog() throws Exception {
        // A 404 from the status page makes the task fail, so neither dialog is left.
        status = 404;
        Audio443124 a = screen(host, new String[] { streamUrl() }, new String[] { "LIVE_STREAM" });
        trackInfo(a, 0);
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));
    }

    @Test
    public void cancellingProgressDialogCancelsStreamTask() throws Exception {
        // The request is held so that the task is still waiting when the progress dialog is
        // cancelled.
        hold = true;
        page = "0,1,0,10,0,64,Song";
        Audio443124 a = screen(host, new String[] { streamUrl() }, new String[] { "LIVE_STREAM" });
        trackInfo(a, 0);
        PendingTask task = a.pendingTask;
        shadowOf(a).getDialogById(3).cancel();
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(a).getDialogById(3));
    }

    /** Runs the stream task on the page: the info it read, or null after onError. */
    private ShoutcastInfo fetch(String body) throws Exception {
        page = body;
        // A one-element array lets the anonymous listener pass its result out to this method.
        ShoutcastInfo[] result = new ShoutcastInfo[1];
        StreamMetadataTask task = new StreamMetadataTask(new MetadataListener() {
            @Override
            public void onMetadataReady(AudioMetadata metadata) {
                result[0] = metadata.getShoutcastInfo();
            }

            @Override
            public void onError(String errorMessage) {
                assertNotNull(errorMessage);
            }
        });
        // get() waits for the background work, and idling the main looper then delivers the
        // listener callback that was posted to it.
        task.execute(streamUrl()).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void statusLineRules() throws Exception {
        // An online flag of 0 is still parsed, and an empty seventh field gives an empty
        // now-playing text.
        ShoutcastInfo offline = fetch("<html><body>3,0,5,50,2,96,</body></html>");
        assertEquals(0, offline.online);
        assertEquals("", offline.getNowPlaying());
        // Spaces around each field and the trailing newline are accepted, and the commas inside
        // the now-playing text are kept.
        assertEquals("A, B, C", fetch(" 7 , 1 , 8 , 9 , 4 , 320 , A, B, C \n").getNowPlaying());
        // Six fields, a non-numeric count, a page without commas and an empty body each end in
        // onError.
        assertNull(fetch("12,1,40,100,9,128"));
        assertNull(fetch("12,1,forty,100,9,128,Song"));
        assertNull(fetch("<html><body>Not found</body></html>"));
        assertNull(fetch(""));
    }
}
