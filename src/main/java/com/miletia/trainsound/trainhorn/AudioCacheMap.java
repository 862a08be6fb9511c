/*
 * Holds the download cache's per-uri records (status, cached flag, file name, size) in insertion
 * order, persists them as JSON in a private file and deletes the oldest cached files when more
 * than capacity are flagged cached. Mutators change the map under its lock and collect evicted
 * keys; file deletion and listener calls happen afterwards, outside the lock. merge copies the
 * other map under that map's lock before taking this one, so two map locks are never held
 * together.
 */
package com.miletia.trainsound.trainhorn;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's entries keyed by the audio uri. Entries keep the order in which their files were
 * cached, oldest first, so that past the capacity the oldest cached file is the one deleted.
 * The service changes the map on the main thread while the saver and the activity's check read
 * it on others, so every access holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap implements AudioCache {

    /**
     * Told of each file the map deletes past its capacity; fileName is the entry's key, which the
     * service reports as FROM_URI, like its own deletions.
     */
    interface DeleteListener {
        void onFileDeleted(String fileName, String path, boolean deleted);
    }

    /**
     * With capacity 0, any entry flagged cached is unflagged again by the next overflow check.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder under the shared music folder that holds the downloaded files.
     */
    private static final String FOLDER_NAME = "com.miletia.trainsound.trainhorn";

    /**
     * Each listener is read once into a local before its call, so it can be set or cleared from
     * any thread.
     */
    volatile AudioCache.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * The LinkedHashMap's insertion order is the age order used for eviction.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry itself, or the shared empty item when the key has none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    /**
     * Adds the entry when missing. The status listener hears of each change of status.
     */
    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // changed is worked out under the lock, so the listener, called after release, fires
            // only when the status really moved; setting the same status again is silent.
            changed = item.state != status;
            item.state = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * Two separate lock sections: another thread can see the new size with the old status between
     * them.
     */
    void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * An entry that becomes cached moves to the newest place; past the capacity the oldest cached
     * entries lose their files (reported to the delete listener) and their flag.
     */
    void setCached(String key, boolean cached) {
        List<String> evicted;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Putting an existing key keeps its old place in a LinkedHashMap, so the entry is
            // removed and re-added to become the newest; an entry that is already cached keeps its
            // place.
            if (cached && !item.pinned) {
                items.remove(key);
                items.put(key, item);
            }
            item.pinned = cached;
            evicted = takeOverflow();
        }
        // Files go only after the lock is released; deleteFiles takes the lock again just inside
        // the calls it makes.
        deleteFiles(evicted);
    }

    /**
     * The path of the entry's file in the cache folder, or "" when it has no name.
     */
    String getFilePath(String key) {
        String name = getName(key);
        // Example: an entry named horn.mp3 gives <music
        // folder>/com.miletia.trainsound.trainhorn/horn.mp3; an empty name gives "" rather than
        // the folder itself.
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    /**
     * The entry's file name. A key with no entry (or no name yet) is taken for a file name itself:
     * its last path segment is the name.
     */
    synchronized String getName(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.fileName != null && item.fileName.length() > 0) {
            return item.fileName;
        }
        return baseName(key);
    }

    synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * A name for the key's file: the uri's last path segment, numbered before its extension when
     * another entry or another file in the cache folder already has it. The key's own current name
     * stays available to it.
     */
    synchronized String generateFileName(String key) {
        String base = baseName(key);
        if (base.length() == 0) {
            // A key with no usable last segment, such as one ending in '/', is named "audio".
            base = "audio";
        }
        String stem = base;
        String extension = "";
        int dot = base.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the stem: ".ogg" is not split, so its numbered form is
        // ".ogg_1".
        if (dot > 0) {
            stem = base.substring(0, dot);
            extension = base.substring(dot);
        }
        String name = base;
        // Counts up until a name is free: with horn.mp3 and horn_1.mp3 held by other keys the
        // result is horn_2.mp3. Each test may check the disk, while the lock is held.
        for (int n = 1; isTaken(key, name); n++) {
            name = stem + "_" + n + extension;
        }
        return name;
    }

    /**
     * The cache folder on external storage.
     */
    String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, FOLDER_NAME).getAbsolutePath();
    }

    /**
     * Takes a copy of each of the other map's entries that this map lacks.
     */
    void merge(AudioCacheMap other) {
        // Merging null or the map itself changes nothing.
        if (other == null || other == this) {
            return;
        }
        // The copies are taken under the other map's lock alone, so the entries added below are
        // new objects and not shared with the other map.
        Map<String, CacheItem> theirs = other.copyItems();
        List<String> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                // Existing entries win: a key present in both keeps this map's record. Added
                // entries go after the existing ones, so they count as newer for eviction.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            evicted = takeOverflow();
        }
        deleteFiles(evicted);
    }

    /**
     * Writes the map as JSON to the app's private file.
     */
    void save(Context context, String fileName) throws IOException {
        byte[] data;
        try {
            // The JSON is built under the lock in toJson and written without it, so changes made
            // after that point are not in this save.
            data = toJson().toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE overwrites any previous content of the file.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by {@link #save}. FileNotFoundException when the private file is
     * missing, IOException when its content is not such a map.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException, itself an IOException, for a missing file
        // before any parsing.
        String text = StorageHelper.readText(context.openFileInput(fileName));
        // The capacity comes from the service's current setting, not from the file, and no delete
        // listener is attached.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try {
            JSONArray array = new JSONObject(text).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // valueOf rejects an unknown status name with IllegalArgumentException, which is
                // caught below together with JSON errors.
                item.state = CacheItem.Status.valueOf(entry.getString("state"));
                item.pinned = entry.getBoolean("cached");
                item.fileName = entry.getString("fileName");
                item.size = entry.getInt("size");
                // Entries are added directly, without takeOverflow, so a loaded map may hold more
                // cached entries than its capacity until the next setCached or merge.
                map.items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + fileName, e);
        }
        return map;
    }

    /**
     * Writes the entries in map order, so a save followed by a load keeps the eviction order.
     */
    private synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("state", item.state.name())
                    .put("cached", item.pinned)
                    .put("fileName", item.fileName)
                    .put("size", item.size));
        }
        return new JSONObject().put("items", array);
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem twin = new CacheItem();
            twin.state = item.state;
            twin.pinned = item.pinned;
            twin.fileName = item.fileName;
            twin.size = item.size;
            copy.put(entry.getKey(), twin);
        }
        return copy;
    }

    /**
     * Creates an empty record when absent, appended as the newest; callers hold the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The comparison ignores case, so Horn.mp3 and horn.mp3 clash. A name this key already holds
     * stays free for it, and then the folder check is skipped, because a file on disk with that
     * name may be the key's own.
     */
    private boolean isTaken(String key, String name) {
        boolean own = false;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equalsIgnoreCase(entry.getValue().fileName)) {
                if (!entry.getKey().equals(key)) {
                    return true;
                }
                own = true;
            }
        }
        return !own && new File(getDirectory(), name).exists();
    }

    /**
     * Clears the flag of the oldest cached entries past the capacity and returns their keys.
     */
    private List<String> takeOverflow() {
        // Callers hold the lock; this clears flags but deletes nothing.
        List<String> evicted = new ArrayList<>();
        int cached = 0;
        for (CacheItem item : items.values()) {
            if (item.pinned) {
                cached++;
            }
        }
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Walks oldest first, unflagging cached entries only, until the count is back at capacity.
        // Example: capacity 2 with cached A, B, C in that order counts 3, so A alone is evicted.
        while (cached > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (entry.getValue().pinned) {
                entry.getValue().pinned = false;
                evicted.add(entry.getKey());
                cached--;
            }
        }
        return evicted;
    }

    /**
     * Deletes the evicted entries' files, sets them READY and tells the delete listener the key,
     * the path and whether the file is gone.
     */
    private void deleteFiles(List<String> keys) {
        for (String key : keys) {
            String path = getFilePath(key);
            File file = new File(path);
            // Counts as deleted when delete succeeds or the file is already absent; an unnamed
            // entry gives path "", which does not exist either.
            boolean deleted = file.delete() || !file.exists();
            // The record itself stays in the map, now READY, with its flag already cleared.
            setStatus(key, CacheItem.Status.READY);
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, path, deleted);
            }
        }
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The key's last path segment without query or fragment, with characters unsafe in a file
     * name replaced by '_'.
     */
    private static String baseName(String key) {
        if (key == null) {
            return "";
        }
        String path = key;
        int end = path.length();
        // Query and fragment are cut at whichever comes first: "a/x.mp3#t?q" ends at '#'.
        int query = path.indexOf('?');
        int fragment = path.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        String segment = path.substring(path.lastIndexOf('/') + 1);
        // Example: "my horn (1).mp3" becomes "my_horn__1_.mp3".
        return segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
