/*
 * Drives the playlist manager service for the Audio443124 screen through its LOAD, SAVE, EXPAND
 * and CANCEL intents and checks the broadcasts it sends back. setUp passes the host's record a
 * filter for the five broadcast actions along with the broadcasts list, and the tests read caught
 * broadcasts from that list. run clears the list, starts the service, settles the host and reduces
 * the last broadcast to its action suffix plus any status extra. Playlists are seeded by saving
 * through Playlist.Loader under the same file name the intents carry. The manager's static current
 * playlist is read and set directly, so every test sets it before acting. The last test goes
 * through a full screen whose track files are patched so its playlist can be expanded.
 */
package com.miletia.trainsound.trainhorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the file in the app's private files directory that every intent here names and that
     * seeded playlists are written to.
     */
    private static final String FILE = "Audio443124_playlist.json";
    /**
     * Actions are built as PREFIX plus "action." or "broadcast." plus a name. Extras use a key
     * prefix without Audio443124, so the two prefixes must not be swapped.
     */
    private static final String PREFIX = "com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.";

    private AppHost host;
    /**
     * Every caught broadcast, in order of arrival. Tests clear it before each step, so indices 0
     * and 1 always refer to the broadcasts of the current step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded. A job that sent nothing else would leave the list
        // empty, and run would then fail on get(-1).
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter must list every category an intent carries, so adding the default category lets
        // broadcasts sent with CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.record(filter, broadcasts);
    }

    /**
     * Builds a two-track playlist with the id and owner the screen uses: one ASSET track and one
     * REMOTE_FILE track, so both kinds go through save and load. The timestamp decides whether a
     * load with a max age sees the playlist as fresh or stale.
     */
    private static Playlist playlist(long timestamp) {
        Playlist.Builder builder = new Playlist.Builder("Audio443124/playlist_0", null);
        builder.ownerName = Audio443124.class.getName();
        builder.addTracks(new String[] { "a.wav", "http://127.0.0.1:1/b.mp3" }, new String[] { "A", "B" },
                new String[] { "first", "second" }, new String[] { "ASSET", "REMOTE_FILE" });
        builder.timestamp = timestamp;
        return builder.build();
    }

    /** Runs one intent of the manager and returns the last broadcast name and its status extra. */
    private String run(Intent intent) {
        // Cleared first so that the last entry can only come from this intent.
        broadcasts.clear();
        // setClass aims the intent at the manager; the action already set on it decides which job
        // runs.
        host.app.startService(intent.setClass(host.app, Audio443124_PlaylistManager.class));
        host.settle();
        // Only the last broadcast counts. An EXPAND that saves afterwards sends PLAYLIST_EXPANDED
        // first and reports PLAYLIST_SAVED last.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.STATUS");
        // For the action PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with status STALE this returns
        // "PLAYLIST_NOT_LOADED STALE". Without a status extra it returns only the suffix, for
        // example "PLAYLIST_LOADED".
        return last.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : "");
    }

    /**
     * A LOAD intent built by hand so the max age can be chosen. Tests pass 0 where no age limit
     * should apply, as the stale case below shows.
     */
    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD")
                .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * An EXPAND intent that names the resource arrays to build tracks from and asks for a save to
     * FILE afterwards. The caller picks the titles array, so a test can pass one of a different
     * length.
     */
    private Intent expand(int titlesResId) {
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.FILES_RES_ID", R.array.Audio443124_track_files)
                .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.TITLES_RES_ID", titlesResId)
                .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio443124_track_descriptions)
                .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio443124_track_types)
                .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsTheSavedPlaylist() throws Exception {
        // A timestamp of now keeps the saved file fresh.
        Playlist saved = playlist(System.currentTimeMillis());
        new Playlist.Loader(saved).save(host.app, FILE);

        // Goes through the manager's own load-intent factory rather than the hand-built load
        // intent.
        assertEquals("PLAYLIST_LOADED", run(Audio443124_PlaylistManager.createLoadIntent(host.app, FILE)));
        Playlist loaded = Audio443124_PlaylistManager.getCurrentPlaylist();
        // matches compares only id and owner, as PlaylistTest shows, so the items are compared
        // separately.
        assertTrue(loaded.matches(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(PlaylistStatus.FRESH, Audio443124_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // Nothing has been written yet in this test, so the load reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load(0)));

        // The file is two days old (2 × 86400000 ms) and the max age is one day, so the load
        // reports STALE.
        new Playlist.Loader(playlist(System.currentTimeMillis() - 2 * 86400000L)).save(host.app, FILE);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load(86400000L)));
        // Without a max age the same file loads.
        assertEquals("PLAYLIST_LOADED", run(load(0)));

        // Overwrites the file with truncated JSON, an items array that is never closed. The file
        // exists but cannot be parsed, which gives ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(load(0)));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        // With no current playlist there is nothing to save. The manager sends ERROR with
        // ERROR_SAVING and writes no file.
        Audio443124_PlaylistManager.setCurrentPlaylist(null);
        Intent save = new Intent(PREFIX + "action.SAVE")
                .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.FILENAME", FILE);
        assertEquals("ERROR ERROR_SAVING", run(save));
        assertTrue(!new File(host.app.getFilesDir(), FILE).exists());

        Playlist playlist = playlist(123L);
        Audio443124_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED", run(save));
        // Reads the file back through a fresh Loader and Playlist, apart from the manager's static
        // state.
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(host.app, FILE);
        assertEquals(playlist.items, new Playlist(loader, host.app).items);
    }

    @Test
    public void expandsFromTheTrackArraysKeepingTheIdAndSaves() throws Exception {
        Playlist original = playlist(1L);
        // The current playlist's id must survive expansion even though its items are replaced by
        // those from the resource arrays.
        Audio443124_PlaylistManager.setCurrentPlaylist(original);

        // run returns the last broadcast, PLAYLIST_SAVED, because SAVE_AFTER_EXPANDING is set; the
        // earlier EXPANDED broadcast is checked at index 0.
        assertEquals("PLAYLIST_SAVED", run(expand(R.array.Audio443124_track_titles)));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = Audio443124_PlaylistManager.getCurrentPlaylist();
        assertEquals(original.id, expanded.id);
        // The three tracks from the resource arrays replace the two seeded ones.
        assertEquals(3, expanded.size());
        assertEquals("Steam Whistle", expanded.itemAt(1).title);
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());

        // Arrays of unequal length give an empty, complete playlist.
        run(expand(R.array.activity_000_classes));
        // The result of that run is not checked; only the playlist it leaves behind is.
        expanded = Audio443124_PlaylistManager.getCurrentPlaylist();
        assertEquals(0, expanded.size());
        // The empty playlist is still marked COMPLETE rather than left at an earlier builder
        // stage.
        assertEquals(Playlist.Builder.Stage.COMPLETE, expanded.stage);
    }

    @Test
    public void cancelStopsALoadOrExpandOfTheSameService() throws Exception {
        // Both a saved file and a current playlist are prepared, so neither job lacks data and any
        // outcome other than success comes from the cancel.
        new Playlist.Loader(playlist(System.currentTimeMillis())).save(host.app, FILE);
        Audio443124_PlaylistManager.setCurrentPlaylist(playlist(1L));
        // The service is built and created directly so that onStartCommand and onHandleIntent can
        // be called on it by hand.
        Audio443124_PlaylistManager manager =
                Robolectric.buildIntentService(Audio443124_PlaylistManager.class).create().get();
        // CANCEL reaches onStartCommand on the main thread while a job runs on the worker, which
        // takes the queued CANCEL only after its jobs.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        // IntentService keeps its worker looper in a private field; it is read by reflection so it
        // can be paused.
        field.setAccessible(true);
        Looper worker = (Looper) field.get(manager);
        // With the worker paused, the CANCEL that onStartCommand queues stays unhandled, so only
        // the main-thread side of the cancel has taken effect.
        shadowOf(worker).pause();
        // Passes no flags and start id 1.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        broadcasts.clear();
        // Jobs are run by calling onHandleIntent directly on the test thread, as the worker would,
        // while the cancel is still pending.
        manager.onHandleIntent(load(0));
        manager.onHandleIntent(expand(R.array.Audio443124_track_titles));
        host.settle();
        // Both jobs were cancelled, each with its own status and in call order: the load first,
        // then the expand.
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.STATUS"));

        // A LOAD after the queued CANCEL is not cancelled.
        shadowOf(worker).idle();
        // Once the worker has handled the queued CANCEL, the cancel no longer applies to later
        // jobs.
        broadcasts.clear();
        manager.onHandleIntent(load(0));
        host.settle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
    }

    /** The screen with a remote entry in its track files, which makes its playlist expandable. */
    public static class ExpandableScreen extends Audio443124 {
        /**
         * Created on first use and then kept, so every caller gets the same patched Resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // Wraps the base assets, display metrics and configuration and overrides only
                // getStringArray.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        String[] array = super.getStringArray(id);
                        // Only the track files array is altered, and only its entry at index 2, so
                        // that array must hold at least three entries. Every other array passes
                        // through unchanged.
                        if (id == R.array.Audio443124_track_files) {
                            array[2] = "http://127.0.0.1:1/crossing_bell.mp3";
                        }
                        return array;
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void expandablePlaylistIsLoadedOrExpandedAndSaved() throws Exception {
        // setup takes the activity to resumed while no saved playlist file exists yet.
        ActivityController<ExpandableScreen> controller = Robolectric.buildActivity(ExpandableScreen.class).setup();
        host.settle();
        // No saved file: NOT_LOADED, then the screen expands the playlist and the manager saves it.
        ExpandableScreen screen = controller.get();
        // The expanded playlist reaches the list as three rows, one per track file.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio443124_PlaylistManager.getStatus(host.app));

        // The refresh action is shown, shows progress while expanding, and expands again.
        ShadowActivity shadow = shadowOf(screen);
        // The refresh item appears only on this expandable screen; ScreenTest finds none on the
        // plain screen.
        MenuItem refresh = shadow.getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        broadcasts.clear();
        shadow.clickMenuItem(R.id.refresh);
        // While the expand runs, the item carries an action view as progress, and that view is
        // removed once the job finishes.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.settle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());

        // Stopping saves it.
        broadcasts.clear();
        // Pausing and stopping the screen makes the manager save the playlist.
        controller.pause().stop();
        host.settle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(0).getAction());

        // A new screen takes the fresh saved file.
        broadcasts.clear();
        Robolectric.buildActivity(ExpandableScreen.class).setup();
        host.settle();
        // The first broadcast is now LOADED rather than NOT_LOADED, because the file was just
        // saved.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
    }
}
