/*
 * Exercises AudioCacheMap on its own: eviction past capacity, status notifications, merging two
 * maps, generating file names, and loading a saved map. The map helper sends both callbacks, the
 * deletion listener given to the constructor and the statusListener field, into one events list,
 * so each test can compare the exact order of notifications. cachedFile creates a real empty file
 * at the map's path for a key before marking it cached, so eviction has a file on disk to delete.
 */
package com.miletia.trainsound.trainhorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of AudioCacheMap that the cache's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    private final List<String> events = new ArrayList<>();

    private AudioCacheMap map(int capacity) {
        AudioCacheMap map = new AudioCacheMap(capacity,
                (key, path, deleted) -> events.add("deleted " + key + " " + new File(path).getName() + " " + deleted));
        // statusListener is a field set after construction, unlike the deletion listener, which
        // the constructor takes.
        map.statusListener = (key, status) -> events.add(key + " " + status);
        return map;
    }

    private File cachedFile(AudioCacheMap map, String key) throws IOException {
        // The name is set first because getFilePath builds the key's path from it.
        map.setFileName(key, map.generateFileName(key));
        File file = new File(map.getFilePath(key));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The file already exists when the entry is marked cached, since an eviction started by
        // this call deletes files on disk.
        map.setCached(key, true);
        return file;
    }

    @Test
    public void pastCapacityOldestCachedFileIsDeletedAndReported() throws Exception {
        AudioCacheMap map = map(2);
        File a = cachedFile(map, "http://h/a.mp3");
        File b = cachedFile(map, "http://h/b.mp3");
        // Marking an already cached entry again does not make it the newest.
        map.setCached("http://h/a.mp3", true);
        // A third cached entry with capacity 2 evicts a, the oldest: its file goes and the
        // listener gets true for the deletion.
        File c = cachedFile(map, "http://h/c.mp3");
        assertFalse(a.exists());
        assertTrue(b.exists() && c.exists());
        assertFalse(map.isCached("http://h/a.mp3"));
        assertTrue(map.isCached("http://h/b.mp3") && map.isCached("http://h/c.mp3"));
        assertEquals(Arrays.asList("http://h/a.mp3 READY", "deleted http://h/a.mp3 a.mp3 true"), events);
    }

    @Test
    public void statusChangesAreNotifiedOnce() {
        AudioCacheMap map = map(4);
        map.setStatus("k", CacheItem.Status.QUEUED);
        // The repeated QUEUED is not reported, and setSizeAndStatus stores the size of 5 along
        // with a single DOWNLOADING event.
        map.setStatus("k", CacheItem.Status.QUEUED);
        map.setSizeAndStatus("k", 5, CacheItem.Status.DOWNLOADING);
        assertEquals(Arrays.asList("k QUEUED", "k DOWNLOADING"), events);
        assertEquals(5, map.getItem("k").size);
    }

    @Test
    public void mergeTakesOnlyEntriesThisMapLacks() {
        AudioCacheMap mine = map(4);
        mine.setFileName("http://h/a.mp3", "a.mp3");
        AudioCacheMap theirs = map(4);
        theirs.setFileName("http://h/a.mp3", "other.mp3");
        theirs.setFileName("http://h/b.mp3", "b.mp3");
        theirs.setCached("http://h/b.mp3", true);
        theirs.setStatus("http://h/b.mp3", CacheItem.Status.DOWNLOADED);
        // mine already has a.mp3, so its name stays; b is missing, so it comes across with its
        // name, cached flag and DOWNLOADED status.
        mine.merge(theirs);
        assertEquals("a.mp3", mine.getName("http://h/a.mp3"));
        assertEquals("b.mp3", mine.getName("http://h/b.mp3"));
        assertTrue(mine.isCached("http://h/b.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, mine.getStatus("http://h/b.mp3"));
        // The merged entry is a copy: changing it leaves the other map alone.
        mine.setCached("http://h/b.mp3", false);
        assertTrue(theirs.isCached("http://h/b.mp3"));
    }

    @Test
    public void generatedNamesAreDistinctAndKeepTheExtension() throws Exception {
        AudioCacheMap map = map(8);
        String first = map.generateFileName("http://h/one/horn.mp3");
        // The first name generated for a URL is its last path segment.
        assertEquals("horn.mp3", first);
        map.setFileName("http://h/one/horn.mp3", first);
        String second = map.generateFileName("http://h/two/horn.mp3");
        map.setFileName("http://h/two/horn.mp3", second);
        // The query string is left out, so the third name still ends in .mp3.
        String third = map.generateFileName("http://h/three/horn.mp3?session=1");
        assertTrue(second.endsWith(".mp3") && third.endsWith(".mp3"));
        // A set of three shows all three names differ.
        assertEquals(3, new java.util.HashSet<>(Arrays.asList(first, second, third)).size());
        // A file left in the cache folder by another cache file is not overwritten.
        new File(map.getDirectory()).mkdirs();
        new File(map.getDirectory(), "bell.ogg").createNewFile();
        // generateFileName checks the folder on disk as well as the map's own entries.
        assertNotEquals("bell.ogg", map.generateFileName("http://h/bell.ogg"));
    }

    @Test
    public void loadTellsMissingFileFromBadContent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A missing file gives FileNotFoundException. A file that is present but unreadable as a
        // map gives another kind of IOException, so callers can tell the two apart.
        assertThrows(FileNotFoundException.class, () -> AudioCacheMap.load(app, "none.dat"));
        try (OutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("<html>".getBytes("UTF-8"));
        }
        IOException bad = assertThrows(IOException.class, () -> AudioCacheMap.load(app, "bad.dat"));
        assertFalse(bad instanceof FileNotFoundException);
    }
}
