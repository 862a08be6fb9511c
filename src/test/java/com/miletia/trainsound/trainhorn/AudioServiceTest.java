/*
 * Drives playback end to end under Robolectric. The activity is started, the host settles, and the
 * AudioService is fetched; each test then taps rows, buttons and menu items or sends play intents,
 * and checks the service's state, its current item and the on-screen texts. A receiver on the
 * local broadcast manager records every state broadcast, and each error broadcast as ERROR, into
 * events in the order they arrive. Time moves only through idle, which advances the main looper's
 * clock and settles, so track ends, blinking and timer updates fall at exact offsets.
 */
package com.miletia.trainsound.trainhorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback through the screen and AudioService as the app joins them, then the service's rules.
 * Tracks: 0 diesel horn 1.0 s, 1 steam whistle 1.5 s, 2 crossing bell 2.0 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every extra the service reads and broadcasts; the play intents append TRACK_INDEX,
     * PLAYLIST_ID and PLAYLIST_LOAD_INTENT to it.
     */
    private static final String EXTRA = "com.miletia.trainsound.trainhorn.extra.";

    private AppHost host;
    private Audio443124 activity;
    private AudioService service;
    /**
     * The states and errors the service broadcast, in order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio443124.class).setup().get();
        // Settling between building the activity and asking the host for the service lets the
        // service the tests read directly be in place first.
        host.settle();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.miletia.trainsound.trainhorn.broadcast.STATE_CHANGED");
        filter.addAction("com.miletia.trainsound.trainhorn.broadcast.ERROR");
        // An IntentFilter matches an intent only if it holds every category the intent carries, so
        // the default category is added here as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // An error broadcast carries no STATE extra; that is how it is told apart and
                // logged as ERROR.
                events.add(state != null ? state : "ERROR");
            }
        }, filter);
    }

    @Test
    public void tappingARowPlaysIt() {
        activity.onItemClick(2);
        host.settle();
        // An asset track goes from Preparing to Playing within one settle, so only these two
        // events are seen.
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals("Crossing Bell", text(R.id.track_title));
        // The seek bar's maximum is the track length in milliseconds: 2000 for the 2.0 s crossing
        // bell.
        assertEquals(2000, ((SeekBar) view(R.id.seekbar)).getMax());
        idle(1000);
        // After 1000 ms of looper time the elapsed label reads 0:01, that is minutes and two-digit
        // seconds.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseResumesFromSamePlaceAndStopResets() {
        activity.onItemClick(2);
        host.settle();
        idle(1000);
        view(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        int position = service.getPosition();
        int visibility = view(R.id.time_current).getVisibility();
        // While paused the elapsed label blinks: 500 ms later its visibility has flipped, yet the
        // position has not moved.
        idle(500);
        assertNotEquals(visibility, view(R.id.time_current).getVisibility());
        assertEquals(position, service.getPosition());

        view(R.id.play).performClick();
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertResumedFrom(position);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // Stop comes from the options menu; it clears the title and resets the elapsed label and
        // the seek bar to zero, unlike pause.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPrevFollowPlayOrder() {
        activity.onItemClick(0);
        host.settle();
        view(R.id.next).performClick();
        host.settle();
        assertEquals("Steam Whistle", playing());
        view(R.id.prev).performClick();
        host.settle();
        assertEquals("Diesel Horn", playing());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        Playlist playlist = service.getPlaylist();
        // With shuffle on, shuffledItems is replaced by the fixed order 1, 0, 2. The diesel horn
        // (0) sits in the middle, so next goes to 2 and two prevs go back through 0 to 1, the
        // steam whistle.
        playlist.shuffledItems = new ArrayList<>(Arrays.asList(playlist.itemAt(1), playlist.itemAt(0), playlist.itemAt(2)));
        view(R.id.next).performClick();
        host.settle();
        assertEquals("Crossing Bell", playing());
        view(R.id.prev).performClick();
        host.settle();
        view(R.id.prev).performClick();
        host.settle();
        assertEquals("Steam Whistle", playing());
        assertEquals("Steam Whistle", text(R.id.track_title));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        activity.onItemClick(1);
        host.settle();
        // Track 1 lasts 1.5 s, so at 1600 ms it has ended and, in the default repeat mode,
        // playback has moved on to track 2.
        idle(1600);
        assertEquals("Crossing Bell", playing());
        // 2000 ms more ends track 2, the last one: playback stops and the current index stays 2
        // rather than wrapping to 0.
        idle(2000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(2, service.getPlaylist().currentIndex());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        activity.onItemClick(0);
        host.settle();
        // In single repeat the 1.0 s horn restarts: 1100 ms in, the same track plays again from
        // under 500 ms.
        idle(1100);
        assertEquals("Diesel Horn", playing());
        assertTrue(service.getPosition() < 500);

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        activity.onItemClick(2);
        host.settle();
        // In repeat-all mode, the end of the last track at 2100 ms wraps around to track 0.
        idle(2100);
        assertEquals("Diesel Horn", playing());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        activity.onItemClick(2);
        host.settle();
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 1500 ms
        // shows as 0:01, and 600 ms later the 2000 ms track has ended and playback has stopped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(1500, seekBar.getProgress());
        idle(600);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void unplayableTrackReportsErrorAndStops() {
        // Items are appended to the service's own playlist, so tracks 3 and 4 exist for
        // onItemClick.
        List<AudioItem> items = service.getPlaylist().items;
        items.add(new AudioItem("missing.wav", "Lost Horn", null, null, null, null, AudioItem.Kind.ASSET));
        String url = "http://127.0.0.1:9/broken.mp3";
        // The shadow player gets a 5000 ms duration and a 300 ms preparation delay for the remote
        // track, and an error scheduled 500 ms into playback.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 300);
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        items.add(new AudioItem(url, "Broken Horn", null, null, null, null, AudioItem.Kind.REMOTE_FILE));

        activity.onItemClick(0);
        host.settle();
        activity.onItemClick(3);
        host.settle();
        // The four events span both taps: Preparing and Playing from track 0, then Stopped and the
        // error once track 3 fails. The title shows the failure message in place of the track
        // name.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "ERROR"), events);
        assertEquals("Unable to play Lost Horn", text(R.id.track_title));
        assertFalse(service.hasTrack());

        events.clear();
        activity.onItemClick(4);
        host.settle();
        // A remote track is prepared asynchronously: no duration until the player is ready.
        assertEquals(AudioService.State.Preparing, service.getState());
        assertEquals(-1, service.getDuration());
        // Once the 300 ms preparation delay has passed, the player is ready and reports its 5000
        // ms duration.
        idle(300);
        assertEquals(5000, service.getDuration());
        // 600 ms more passes the 500 ms error offset; since events was cleared, the sequence
        // matches the asset failure's.
        idle(600);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "ERROR"), events);
        assertEquals("Unable to play Broken Horn", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void playOfAPlaylistNotHeldLoadsItThenPlays() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("other", null);
        builder.ownerName = Audio443124.class.getName();
        Playlist other = builder.addTracks(new String[] { "steam_whistle.wav", "crossing_bell.wav" },
                new String[] { "Whistle", "Bell" }, new String[] { "", "" },
                new String[] { "ASSET", "ASSET" }).build();
        // The other playlist is saved under the file name the load intent below names, so
        // honouring PLAYLIST_ID other requires loading it from there.
        new Playlist.Loader(other).save(host.app, "Audio443124_playlist.json");

        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "other");
        // The PendingIntent wraps the manager's load intent for that file. After the load, index 1
        // of the loaded list is Bell, which both the service and the screen show.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio443124_PlaylistManager.createLoadIntent(host.app, "Audio443124_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.settle();
        assertEquals("other", service.getPlaylist().id);
        assertEquals("Bell", playing());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Bell", text(R.id.track_title));

        // A playlist asked for through an expansion plays from the expanded tracks.
        Audio443124_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("expandable", null).build());
        play.putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", "expandable");
        // Request code 2 keeps this PendingIntent apart from the first one, since PendingIntents
        // compare their intents without the extras.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 2,
                new Intent("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.action.EXPAND", null,
                        host.app, Audio443124_PlaylistManager.class)
                        .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.FILES_RES_ID", R.array.Audio443124_track_files)
                        .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio443124_track_titles)
                        .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio443124_track_descriptions)
                        .putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio443124_track_types),
                PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.settle();
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Crossing Bell", playing());
    }

    @Test
    public void loadedPlaylistIsTakenOnlyWhenAskedFor() {
        Playlist held = service.getPlaylist();
        Playlist other = new Playlist.Builder("other", null)
                .addTracks(new String[] { "steam_whistle.wav" }, new String[] { "Whistle" },
                        new String[] { "" }, new String[] { "ASSET" }).build();
        // A loaded playlist that no play intent asked for is ignored: the very same playlist
        // object stays held.
        AudioService.onPlaylistLoaded(other);
        host.settle();
        assertSame(held, service.getPlaylist());

        // Asked for, but the activity then handed over its own playlist.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", "other");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 2,
                new Intent(host.app, AudioService.class), PendingIntent.FLAG_IMMUTABLE));
        // onStartCommand is called directly, without settling, so the request for other is
        // recorded first; its load intent only points at AudioService itself.
        service.onStartCommand(play, 0, 1);
        // The row tap hands over the activity's playlist before the expanded result arrives, so
        // that late result for other is dropped.
        activity.onItemClick(0);
        AudioService.onPlaylistExpanded(other);
        host.settle();
        assertSame(held, service.getPlaylist());
        assertEquals("Diesel Horn", playing());
    }

    @Test
    public void playWithoutIndexResumesOrStartsCurrentOrFirst() {
        Playlist playlist = service.getPlaylist();
        // Index -1 means no index is given: with no current track, play starts the first one.
        play(-1);
        assertEquals("Diesel Horn", playing());

        shadowOf(activity).clickMenuItem(R.id.stop);
        // After a stop, the current index set on the playlist is the track that play starts.
        playlist.setCurrentIndex(2);
        play(-1);
        assertEquals("Crossing Bell", playing());

        idle(500);
        view(R.id.pause).performClick();
        host.settle();
        int position = service.getPosition();
        // Paused with the current index cleared, a play without an index resumes the paused track
        // rather than starting another.
        playlist.setCurrentIndex(-1);
        play(-1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertResumedFrom(position);

        // Another track while paused starts that one from its beginning.
        view(R.id.pause).performClick();
        play(1);
        assertEquals("Steam Whistle", playing());
        assertTrue(service.getPosition() < 100);
    }

    /**
     * Playing on from the position, give or take the few milliseconds the screen's redraws take.
     */
    private void assertResumedFrom(int position) {
        int now = service.getPosition();
        assertTrue(now + " after " + position, now >= position && now < position + 100);
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        host.app.startService(intent);
        host.settle();
    }

    private String playing() {
        // Null when the service has no current item, so assertions on it fail instead of throwing.
        return service.getCurrentItem() != null ? service.getCurrentItem().title : null;
    }

    private void idle(long millis) {
        // idleFor advances the main looper's clock and runs everything that falls due, so timers
        // and track ends happen as if that much time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
