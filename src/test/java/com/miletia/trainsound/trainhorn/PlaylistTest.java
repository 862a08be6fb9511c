/*
 * Tests Playlist on its own. They cover how advance and movePrevious walk the items in sequential
 * and shuffled order under each repeat mode, how indexes are checked, when two playlists match,
 * and that Loader reads back every field it writes. Every playlist comes from the local helper,
 * which reuses the same strings as file, title and description and marks each track an ASSET.
 */
package com.miletia.trainsound.trainhorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The uris double as titles and descriptions. Every playlist built here shares the id "list"
     * and the owner "owner", so any two of them match.
     */
    private static Playlist playlist(String... uris) {
        String[] kinds = new String[uris.length];
        java.util.Arrays.fill(kinds, "ASSET");
        Playlist.Builder builder = new Playlist.Builder("list", null);
        builder.ownerName = "owner";
        return builder.addTracks(uris, uris, uris, kinds).build();
    }

    @Test
    public void sequentialOrderFollowsTheRepeatMode() {
        Playlist playlist = playlist("a", "b", "c");
        // A new playlist has no current item, shown as index -1; a manual advance moves it to 0.
        assertEquals(-1, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.currentIndex());

        playlist.setCurrentIndex(2);
        // With repeat off, an automatic advance from the last index, 2, returns false and keeps
        // the index, while a manual advance wraps to 0.
        assertFalse(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 on an automatic advance, but a manual advance still moves on,
        // from 0 to 1.
        assertTrue(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(1, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps an automatic advance from 2 to 0, and movePrevious then wraps back from
        // 0 to 2.
        assertTrue(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.currentIndex());

        assertTrue(playlist.movePrevious());
        assertEquals(2, playlist.currentIndex());
        assertTrue(playlist.movePrevious());
        assertEquals(1, playlist.currentIndex());
    }

    @Test
    public void shuffleModeWalksTheShuffledOrder() {
        Playlist playlist = playlist("a", "b", "c", "d", "e");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle fills shuffledItems with the same items in another order, and in SHUFFLE mode
        // advancing follows that order instead of the item list.
        playlist.shuffle();
        java.util.List<AudioItem> order = playlist.shuffledItems;
        assertEquals(new HashSet<>(playlist.items), new HashSet<>(order));
        assertEquals(playlist.size(), order.size());

        // The current index stays an index into items, so the item at shuffled position 3 is
        // looked up there.
        playlist.setCurrentIndex(playlist.items.indexOf(order.get(3)));
        assertTrue(playlist.advance(Playlist.Advance.MANUAL));
        assertSame(order.get(4), playlist.currentItem());
        // At the end of the shuffled order an automatic advance stops, as in sequential order with
        // repeat off, and a manual one wraps to the start of the shuffled order.
        assertFalse(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertTrue(playlist.advance(Playlist.Advance.MANUAL));
        assertSame(order.get(0), playlist.currentItem());
        assertTrue(playlist.movePrevious());
        assertSame(order.get(4), playlist.currentItem());
        assertTrue(playlist.movePrevious());
        assertSame(order.get(3), playlist.currentItem());
    }

    @Test
    public void indexesAndIdentity() {
        // The second track has an empty uri. canPlayIndex is false for it as well as for
        // out-of-range indexes.
        Playlist playlist = playlist("a", "");
        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(2));
        assertNull(playlist.itemAt(2));
        assertTrue(playlist.canPlayIndex(0));
        assertFalse(playlist.canPlayIndex(1));
        assertFalse(playlist.canPlayIndex(5));
        // An empty playlist can neither advance nor move back.
        assertFalse(playlist().advance(Playlist.Advance.MANUAL));
        assertFalse(playlist().movePrevious());

        // The same id and owner match whatever the tracks; another id or owner, or none, does not.
        assertTrue(playlist.matches(playlist("x", "y", "z")));
        Playlist other = playlist("a", "");
        // Changing only the owner is enough to break a match.
        other.ownerName = "someone else";
        assertFalse(playlist.matches(other));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void loaderKeepsEveryFieldItWrites() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One local and one remote track, so both kinds make the round trip.
        Playlist playlist = playlist("a.wav", "http://127.0.0.1:1/b.mp3");
        playlist.folder = "sounds";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffling before the save gives a shuffled order to compare after the load.
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        playlist.timestamp = 42L;
        playlist.useRandomOrder = true;
        playlist.title = "Horns";
        playlist.description = "All horns";
        playlist.source = "bundle";
        new Playlist.Loader(playlist).save(context, "round.json");

        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "round.json");
        // After load the timestamp is already available on the loader, before any Playlist is
        // built from it.
        assertEquals(42L, loader.timestamp);
        Playlist loaded = new Playlist(loader, context);
        assertTrue(loaded.matches(playlist));
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffledItems, loaded.shuffledItems);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.currentIndex());
        // loadPolicy was never set on the saved playlist, and AUTOMATIC is the value that comes
        // back.
        assertEquals(Playlist.LoadPolicy.AUTOMATIC, loaded.loadPolicy);
        assertTrue(loaded.useRandomOrder);
        assertEquals("Horns", loaded.title);
        assertEquals("All horns", loaded.description);
        assertEquals("bundle", loaded.source);
    }
}
