/*
 * Exercises the Audio443124 screen end to end under Robolectric. It covers the first title, rows
 * and idle controls, the shuffle and repeat toggles and whether they survive a restart, the
 * options and row context menus, moving the current row without playback, and the track info popup
 * across a configuration change. setUp starts the activity and reads the active and inactive
 * colours that the tint checks compare against. Helpers lay the list out before reading rows,
 * click a view and settle the host, and read the text of the next shared intent. Toasts are read
 * from ShadowToast, and menu items are clicked through the activity's shadow.
 */
package com.miletia.trainsound.trainhorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private AppHost host;
    private ActivityController<Audio443124> controller;
    private Audio443124 screen;
    /**
     * These hold resolved colour values rather than resource ids, because assertTint compares them
     * inside a colour filter.
     */
    private int active;
    private int inactive;

    @Before
    public void setUp() {
        host = new AppHost();
        start();
        active = ContextCompat.getColor(screen, R.color.control_active);
        inactive = ContextCompat.getColor(screen, R.color.control_inactive);
    }

    /**
     * setup takes a new activity to resumed, and the host is settled before any check.
     */
    private void start() {
        controller = Robolectric.buildActivity(Audio443124.class).setup();
        screen = controller.get();
        host.settle();
    }

    /**
     * Tears the screen fully down and builds a new one, so any setting still seen afterwards was
     * kept outside the activity instance.
     */
    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // A RecyclerView creates row views only after a layout pass, so the list is measured and
        // laid out at 480 by 800 first. findViewByPosition returns null for a row that is not laid
        // out.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Tints are compared as SRC_IN colour filters on the image; a tint applied any other way would
     * not be equal.
     */
    private void assertTint(int color, int id) {
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(id)).getColorFilter());
    }

    /**
     * Returns the resource id that the image's drawable was created from, read through its shadow.
     */
    private int drawableOf(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Takes the next activity the screen started, which must be a send intent, and returns its
     * text. Each call consumes one started intent.
     */
    private String sharedText() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleTracksAndIdleControls() {
        assertEquals("Train Horns", screen.getSupportActionBar().getTitle());
        assertEquals("Diesel Horn", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        assertEquals("The bell of a level crossing.", ((TextView) row(2).findViewById(R.id.row_description)).getText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // Controls on the toolbar's colour, tinted from the toolbar theme.
        assertEquals(ContextCompat.getColor(screen, R.color.primary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // The track title text and the play button use the active colour. Shuffle starts off, so
        // its indicator is inactive.
        assertEquals(active, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertTint(active, R.id.play);
        assertTint(inactive, R.id.indicator_shuffle);
    }

    @Test
    public void shuffleSwitchesAndSurvivesARestart() {
        // Shuffle turned on from the indicator must survive a restart. Turning it off from the
        // menu must update the indicator at once.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTint(active, R.id.indicator_shuffle);
        restart();
        assertTint(active, R.id.indicator_shuffle);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertTint(inactive, R.id.indicator_shuffle);
        // Two clicks from off come back to off, and the last toast reports it.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        restart();
        assertTint(inactive, R.id.indicator_shuffle);
    }

    @Test
    public void repeatCyclesAndSurvivesARestart() {
        // Each click moves repeat one step: off, then current song, then all songs, then off
        // again, each with a matching toast and icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        assertTint(active, R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTint(inactive, R.id.indicator_repeat);

        // Setting single repeat from the menu is enough for the one-track icon to come back after
        // a restart.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        restart();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertTint(active, R.id.indicator_repeat);
    }

    @Test
    public void optionsMenu() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The plain screen has no refresh item, unlike the expandable screen in
        // PlaylistManagerTest.
        assertNull(menu.findItem(R.id.refresh));
        // onPrepareOptionsMenu is called by hand so the check marks reflect the modes set before
        // it.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // With nothing current, the go-to action only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stop is sent to the audio service as a STOP action.
        assertEquals("com.miletia.trainsound.trainhorn.audio.action.STOP", shadowOf(host.app).getNextStartedService().getAction());

        // Nothing current: the app's name; a current track: its description.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Train Horn", sharedText());
        // Shuffle is turned off first so that next moves to the first track in list order, whose
        // name then appears in the shared text.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        click(R.id.next);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Diesel Horn", sharedText());
    }

    @Test
    public void prevAndNextMoveTheCurrentRowWhenNothingPlays() {
        // With nothing playing, next and prev only move the selected row. From row 1, prev reaches
        // row 0 and then wraps to the last row, 2.
        click(R.id.next);
        assertTrue(row(0).isSelected());
        click(R.id.next);
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(row(2).isSelected());
    }

    @Test
    public void rowContextMenu() {
        // The context menu is built directly for row 1, so its items can be read and selected
        // without a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(menu);
        assertEquals("Steam Whistle", menu.getHeaderTitle());
        assertEquals(5, menu.size());
        String[] titles = { "Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share" };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle());
        }
        // Item 4 is Share, and selecting it sends the row's track.
        screen.onContextItemSelected(menu.getItem(4));
        assertEquals("Listening to Steam Whistle", sharedText());

        // A device without telephony offers no ringtone.
        shadowOf((android.telephony.TelephonyManager) screen.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        menu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(menu);
        // Without telephony the ringtone entry is left out, so the other items move up by one.
        assertEquals(4, menu.size());
        assertEquals("Set as notification sound", menu.getItem(1).getTitle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void trackInfoPopupScrollAndTitleComeBackAfterRotation() throws Exception {
        // 300 copies of the sentence make the description long enough for the popup's scroll view
        // to scroll to 200.
        StringBuilder description = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            description.append("A long horn blast. ");
        }
        Playlist.Builder builder = new Playlist.Builder("Audio443124/playlist_0", null);
        builder.ownerName = Audio443124.class.getName();
        Playlist playlist = builder.addTracks(new String[] { "diesel_horn.wav" }, new String[] { "Diesel Horn" },
                new String[] { description.toString() }, new String[] { "ASSET" }).build();
        // The one-track playlist is saved under the screen's own file name and loaded through the
        // manager, so the screen shows it.
        new Playlist.Loader(playlist).save(screen, "Audio443124_playlist.json");
        screen.startService(Audio443124_PlaylistManager.createLoadIntent(screen, "Audio443124_playlist.json"));
        host.settle();
        // Clicking row 0 makes that track current; the last check expects its title in the
        // controls after the rotation.
        screen.onItemClick(0);
        host.settle();

        // Selecting an item with group id 6 starts pendingTask. The test waits up to ten seconds
        // for that task before reading dialog 2.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        host.settle();
        // Scrolling down 200 sets the position that must come back after recreate.
        View scrollView = shadowOf(screen).getDialogById(2).findViewById(R.id.scrollview);
        scrollView.scrollTo(0, 200);
        assertEquals(200, scrollView.getScrollY());

        // recreate builds a new activity instance from saved state, so the screen field must be
        // fetched again.
        controller.recreate();
        screen = controller.get();
        host.settle();
        // Android re-creates and re-prepares a managed dialog that was showing; Robolectric's
        // showDialog keeps no such record, so the test does that step.
        assertTrue(screen.showingTrackInfo);
        // Dialog 2 is shown again on the new instance, which prepares it from what it restored.
        screen.showDialog(2);
        host.settle();
        Dialog popup = shadowOf(screen).getDialogById(2);
        assertTrue(popup.isShowing());
        assertEquals("Diesel Horn", ((TextView) popup.findViewById(R.id.title_text)).getText().toString());
        // Both the title and the scroll position of 200 survive the rotation.
        assertEquals(200, popup.findViewById(R.id.scrollview).getScrollY());
        // The controls still show the current track after recreation.
        assertEquals("Diesel Horn", text(R.id.track_title));
    }
}
