/*
 * Keeps a track list with a current index and a play order. advance and movePrevious step through
 * shuffledItems under SHUFFLE and map each position back to an index in items; otherwise they step
 * through items. Builder turns four parallel resource arrays into a playlist, and Loader checks
 * and keeps the JSON file form that the constructor then reads. Building and loading run under the
 * Playlist.class lock, and sync() enters the same lock so that another thread sees what they
 * wrote.
 */
package com.miletia.trainsound.trainhorn;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list with the current track, its play order and the repeat mode. Built by
 * {@link Builder}, kept in a private JSON file by {@link Loader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadPolicy { AUTOMATIC }

    /**
     * MANUAL is the user's next; AUTOMATIC is the end of a track, which honours the repeat mode.
     */
    public enum Advance { MANUAL, AUTOMATIC }

    /**
     * Compared together with ownerName in matches.
     */
    String id;
    String ownerName;
    /**
     * Asset folder of the tracks; null or empty means the assets root.
     */
    String folder;
    /**
     * currentIndex always indexes this list, even under SHUFFLE.
     */
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permuted copy of items that serves as the play order under SHUFFLE. It is null until first
     * drawn and is redrawn by playOrder whenever its size differs from items.
     */
    ArrayList<AudioItem> shuffledItems;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
    /**
     * Read back from the builder's stage, so a playlist built after a cancel carries CANCELLED.
     */
    Builder.Stage stage = Builder.Stage.COMPLETE;
    long timestamp;
    String defaultTimesString;
    boolean useRandomOrder;
    String title;
    String description;
    String source;

    /**
     * -1 means no current track. setCurrentIndex does not check the range, so the readers test it
     * with isValidIndex.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that the loader read from its file.
     */
    Playlist(Loader loader, Context context) {
        try {
            // The loader's json has already passed the same read in load, so only a loader that
            // never finished a load reaches the catch.
            read(loader.json);
        } catch (JSONException e) {
            // Turned into an unchecked exception, so callers must pass a loader whose load
            // completed.
            throw new IllegalStateException("The loader holds no valid playlist", e);
        }
    }

    /**
     * Makes this thread see the playlists the manager's worker thread published.
     */
    static void sync() {
        // Entering and leaving the monitor that build and load hold orders their earlier writes
        // before this thread's later reads. No other work is needed.
        synchronized (Playlist.class) {
            // The lock is the barrier: build and load publish under it.
        }
    }

    /**
     * True when the track arrays hold a remote entry: such a playlist is kept in a file and
     * refreshed by expanding it.
     */
    static boolean isExpandable(Context context) {
        // Only the file array is scanned, and the first remote uri ends the scan.
        for (String uri : context.getResources().getStringArray(R.array.Audio443124_track_files)) {
            if (AudioItem.isRemote(uri)) {
                return true;
            }
        }
        return false;
    }

    int size() {
        // A null list counts as empty, so every index is then invalid.
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem itemAt(int index) {
        // An index out of range gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    int currentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    boolean canPlayIndex(int index) {
        AudioItem item = itemAt(index);
        // A null or empty uri cannot be played. Index 5 of a 3-track list also gives false.
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    /**
     * Same id and owner.
     */
    boolean matches(Playlist other) {
        // Two null ids count as equal, as do two null owners.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerName, other.ownerName);
    }

    /**
     * Draws a new random play order.
     */
    void shuffle() {
        // A copy, so the stored order of items is left alone. A null list gives an empty order.
        shuffledItems = new ArrayList<>(items != null ? items : Collections.<AudioItem>emptyList());
        Collections.shuffle(shuffledItems);
    }

    /**
     * Moves to the next track in play order. AUTOMATIC keeps the track under ONE_TRACK, and after
     * the last one wraps under ALL_TRACKS and ends under OFF; MANUAL always wraps.
     * @return false when there is no next track; the current index is then left as it was.
     */
    boolean advance(Advance advance) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // On an automatic advance under ONE_TRACK the index stays put. A manual next falls through
        // and moves on.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track the position is -1, so this starts at the first track in play
        // order.
        int position = playOrderPosition() + 1;
        if (position >= size) {
            // For 3 tracks with the current one at position 2, position 3 is past the end. An
            // automatic advance under OFF stops; everything else wraps to 0.
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAtPlayOrder(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    boolean movePrevious() {
        int size = size();
        if (size == 0) {
            return false;
        }
        // With no current track this gives -2, which also wraps to the last track.
        int position = playOrderPosition() - 1;
        if (position < 0) {
            position = size - 1;
        }
        currentIndex = indexAtPlayOrder(position);
        return true;
    }

    private List<AudioItem> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // If items grew, say from 3 to 4, a new order is drawn and the old one is lost.
            if (shuffledItems == null || shuffledItems.size() != size()) {
                shuffle();
            }
            return shuffledItems;
        }
        return items;
    }

    /**
     * Where the current track stands in play order, -1 for none.
     */
    private int playOrderPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        List<AudioItem> order = playOrder();
        // indexOf takes the first equal element, so among equal items the first one's position is
        // used.
        return order == items ? currentIndex : order.indexOf(items.get(currentIndex));
    }

    private int indexAtPlayOrder(int position) {
        List<AudioItem> order = playOrder();
        // position must lie in 0..size-1, which both callers ensure.
        return order == items ? position : items.indexOf(order.get(position));
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, and the optString defaults in read bring it
        // back as null.
        json.put("id", id);
        json.put("ownerName", ownerName);
        json.put("folder", folder);
        json.put("timestamp", timestamp);
        json.put("loadPolicy", loadPolicy != null ? loadPolicy.name() : null);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        json.put("defaultTimesString", defaultTimesString);
        json.put("useRandomOrder", useRandomOrder);
        json.put("title", title);
        json.put("description", description);
        json.put("source", source);
        json.put("items", toJson(items));
        // The drawn order is saved, so a reload keeps the same shuffle.
        if (shuffledItems != null) {
            json.put("shuffledItems", toJson(shuffledItems));
        }
        return json;
    }

    private static JSONArray toJson(List<AudioItem> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : list) {
            JSONObject json = new JSONObject();
            json.put("uri", item.uri);
            json.put("title", item.title);
            json.put("description", item.description);
            json.put("artist", item.artist);
            json.put("album", item.album);
            json.put("year", item.year);
            json.put("kind", item.kind.name());
            array.put(json);
        }
        return array;
    }

    /**
     * Reads what toJson writes. A missing "items" or "timestamp", or an unknown enum name, throws.
     */
    private void read(JSONObject json) throws JSONException {
        try {
            // A missing key falls back to null.
            id = json.optString("id", null);
            ownerName = json.optString("ownerName", null);
            folder = json.optString("folder", null);
            // The timestamp is required, and getLong throws when it is absent.
            timestamp = json.getLong("timestamp");
            String policy = json.optString("loadPolicy", null);
            loadPolicy = policy != null ? LoadPolicy.valueOf(policy) : null;
            // valueOf throws IllegalArgumentException for an unknown name. The catch below
            // rethrows it as JSONException, so callers handle a single type.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            defaultTimesString = json.optString("defaultTimesString", null);
            useRandomOrder = json.optBoolean("useRandomOrder");
            title = json.optString("title", null);
            description = json.optString("description", null);
            source = json.optString("source", null);
            items = readItems(json.getJSONArray("items"));
            JSONArray shuffled = json.optJSONArray("shuffledItems");
            shuffledItems = shuffled != null ? readItems(shuffled) : null;
            // A missing index gives -1. It is not checked against the number of items read.
            currentIndex = json.optInt("currentIndex", -1);
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
        // Reached only when every field was read.
        stage = Builder.Stage.COMPLETE;
    }

    private static ArrayList<AudioItem> readItems(JSONArray array) throws JSONException {
        ArrayList<AudioItem> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Only "kind" is required; any other missing field becomes null.
            list.add(new AudioItem(json.optString("uri", null), json.optString("title", null),
                    json.optString("description", null), json.optString("artist", null),
                    json.optString("album", null), json.optString("year", null),
                    AudioItem.Kind.valueOf(json.getString("kind"))));
        }
        return list;
    }

    /**
     * Builds a playlist from its settings and from the four parallel track arrays.
     */
    static class Builder {

        /**
         * Stage is the progress of addTracks, copied into the playlist; State is the builder's own
         * run state.
         */
        enum Stage { LOADING, CANCELLED, COMPLETE }

        enum State { PENDING, RUNNING, COMPLETE, CANCELLED }

        String id;
        List<AudioItem> items;
        Stage stage = Stage.LOADING;
        long timestamp;
        LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        ShuffleMode defaultShuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode defaultRepeatMode = RepeatMode.OFF;
        String ownerName;
        boolean useRandomOrder;
        String title;
        String description;
        String source;
        /**
         * volatile, so a cancel from another thread is seen inside the loop of addTracks.
         */
        volatile State state = State.PENDING;

        /**
         * Fixed at construction, and null for a builder made from a Context.
         */
        private final String defaultTimesString;

        /**
         * A builder owned by the given context's class.
         */
        Builder(Context context) {
            // The owner is the context's class name. Together with the id, it is what matches
            // compares.
            ownerName = context.getClass().getName();
            defaultTimesString = null;
        }

        Builder(String id, String defaultTimesString) {
            this.id = id;
            this.defaultTimesString = defaultTimesString;
        }

        /**
         * Makes one item per entry, entry i of each array describing track i. Arrays of unequal
         * length give no items; a type that is not an AudioItem.Kind name throws
         * IllegalArgumentException. A cancel stops it, leaving the stage at LOADING.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // RUNNING is set even after an earlier cancel, so only a cancel made during the loop
            // stops this call.
            state = State.RUNNING;
            stage = Stage.LOADING;
            // Cleared first, so arrays that don't line up leave no items from an earlier call. For
            // example, 3 files with 2 titles give no items and build makes an empty playlist, yet
            // the stage still ends COMPLETE.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int index = 0; index < files.length; ++index) {
                    // A cancel returns the tracks made so far, and leaves the stage as cancel set
                    // it, CANCELLED.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[index];
                    builder.title = titles[index];
                    builder.description = descriptions[index];
                    builder.kind = AudioItem.Kind.valueOf(types[index]);
                    items.add(builder.build());
                }
            }
            // Marks when the tracks were made. It is saved with the playlist and read back by
            // Loader.
            timestamp = System.currentTimeMillis();
            stage = Stage.COMPLETE;
            return this;
        }

        Playlist build() {
            // Pairs with sync() and with the lock taken in Loader.load.
            synchronized (Playlist.class) {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.ownerName = ownerName;
                // A copy, so later changes to the builder's list leave the playlist alone.
                playlist.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
                playlist.stage = stage;
                playlist.timestamp = timestamp;
                playlist.loadPolicy = loadPolicy;
                playlist.shuffleMode = defaultShuffleMode;
                playlist.repeatMode = defaultRepeatMode;
                playlist.defaultTimesString = defaultTimesString;
                playlist.useRandomOrder = useRandomOrder;
                playlist.title = title;
                playlist.description = description;
                playlist.source = source;
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    // A playlist that starts in SHUFFLE gets its order drawn at build time.
                    playlist.shuffle();
                }
                // A cancelled builder still returns a playlist, but its state stays CANCELLED.
                if (!isCancelled()) {
                    state = State.COMPLETE;
                }
                return playlist;
            }
        }

        void cancel() {
            state = State.CANCELLED;
            stage = Stage.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files.
     */
    static class Loader {

        enum State { PENDING, RUNNING, COMPLETE, CANCELLED, FAILED }

        /**
         * volatile, so a state written on another thread is seen by isCancelled.
         */
        volatile State state = State.PENDING;
        /**
         * When the loaded playlist was built.
         */
        long timestamp;

        /**
         * Null for a loader made to read. save uses it, so a reading loader cannot save.
         */
        private final Playlist playlist;
        /**
         * Set only after the whole text has passed read, so the constructor never gets a
         * half-valid object.
         */
        private JSONObject json;

        Loader() {
            playlist = null;
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws FileNotFoundException when there is no such file; IOException when it cannot be
         * read or holds no playlist. Either sets FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                String text = StorageHelper.readText(context.openFileInput(filename));
                // Parsing and keeping json under the lock lets a thread that calls sync() see
                // them.
                synchronized (Playlist.class) {
                    JSONObject parsed = new JSONObject(text);
                    // A throwaway playlist checks the text. A file with no "items" fails here,
                    // before anything is kept.
                    new Playlist().read(parsed);
                    json = parsed;
                    timestamp = parsed.getLong("timestamp");
                }
                // A cancel made during the load keeps CANCELLED, even though json is already set.
                if (!isCancelled()) {
                    state = State.COMPLETE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("No playlist in " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name, and the try closes the stream
            // on every path.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The JSON is written as UTF-8 bytes.
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
                // Set before the stream closes. An IOException from close still reaches the catch
                // below and ends as FAILED.
                state = State.COMPLETE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
