/*
 * Keeps an in-memory map of audio items, keyed by source URI, and drives background work around
 * it. Downloads go to a FileDownloader service, and the map is written out by AudioCacheSaver,
 * read in by AudioCacheLoader and updated for other cache files by AudioCacheUpdater. Each of
 * these reports back by local broadcast; four inner receivers registered in onCreate turn those
 * results into status changes on the current map and into the service's own AudioCache broadcasts.
 * A static registry keeps maps for several cache file names so that setCurrentFile can pick them
 * up again. Downloads hold the service in the foreground through a shared count, and when that
 * count drops to zero the map is saved if it changed since the last confirmed save.
 */
package com.miletia.trainsound.trainhorn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService is a Service that manages downloading, deleting, loading and saving cached audio items.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Registry shared by every instance, mapping a cache file name to its map. registerCache
     * creates it on first use as a ConcurrentHashMap, and getCache reads it. Maps stay here after
     * they stop being current, which is why onDestroy walks it to detach this service's listeners.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Each receiver field is null until onCreate registers it and is set back to null in
     * onDestroy. The null checks in both methods therefore keep a receiver from being registered
     * or unregistered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is in cache, empty until setCurrentFile runs. SAVE_CACHE
     * and LOAD_CACHE use it as their default name, download copies it into each request so results
     * can be matched back, and saveCacheIfChanged saves under it.
     */
    String currentFileName = "";

    private long lastChangeTime = 0;
    private long lastSaveTime = 0;
    /**
     * Worked example of the timestamps: a save starts at 1000, a status change lands at 1200, and
     * SAVED arrives at 1500. lastSaveTime becomes 1000, and because 1200 > 1000,
     * isChangedSinceSave still reports a change.
     */
    private long saveStartTime = 0;

    /**
     * Names of the file a saver or loader is working on, blank when idle. startSaver and loadCache
     * do not start a second job for the same name. The saver's results and the loader's failure
     * results are acted on only when their FILENAME matches, so results for a replaced job are
     * dropped.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * File name waiting to be loaded; every matching saver result (SAVED, CANCELLED or ERROR)
     * loads it and then clears it.
     */
    private String pendingFileName = "";

    /**
     * Optional direct recipient of status changes. cacheCallback notifies it after sending the
     * broadcast and skips it when it is null.
     */
    private AudioCache.StatusListener listener;

    /**
     * Keys of downloads this service queued or saw start. The set is created on the first add and
     * dropped back to null when it empties. A key in it makes download return early, and a
     * finishing result for it gives back one share of foregroundCount.
     */
    private Set<String> pendingDownloads;

    /**
     * Never negative: stopForegroundNotification clamps it to zero.
     */
    private int foregroundCount;

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so the queue, progress and foreground
     * posts all update one notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns the map's delete reports into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path. It must be declared before the cache field, because that field's
     * initializer passes it in and Java runs field initializers in text order.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onFileDeleted(String fileName, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, path);
            }
            else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for currentFileName. It is created at construction with no status listener. onCreate
     * attaches cacheCallback, and setCurrentFile or a merge load can swap in another map.
     * onDestroy sets it to null, which is why most accessors below check it.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), cacheListener);

    /**
     * Installed as statusListener on every map made current. Each status change stamps
     * lastChangeTime, which later makes isChangedSinceSave true. The change is then rebroadcast as
     * STATUS_CHANGE, carrying the enum name and the item name as given.
     */
    private AudioCache.StatusListener cacheCallback = new AudioCache.StatusListener() {

        @Override
        public final void onStatusChanged(final String fileName, final CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.miletia.trainsound.trainhorn.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.STATUS", state.name());
            broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * Fixed capacity handed to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Null or empty names are ignored. A null map removes the entry; otherwise the map replaces
     * any earlier one under that name. Until some map is registered, getCache returns null for
     * every name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (cache != null) {
                caches.put(fileName, cache);
            }
            else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes into the private AudioCacheService preferences; for
     * the name sounds the key is notfound_sounds. An empty name returns false without reading. The
     * name must be non-null, since length() is called first.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() <= 0) {
            return false;
        }
        boolean value = false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            value = prefs.getBoolean("notfound_" + fileName, false);
        }
        return value;
    }

    /**
     * Starts AudioCacheSaver as a foreground service. The intent carries only the name, so the map
     * is first registered under that name where getCache can find it. savingFileName and
     * saveStartTime are set before the start, so that SAVED can be matched and can move
     * lastSaveTime to this save's start. A call for the name already being saved does nothing. A
     * call for a different name replaces savingFileName, so the earlier save's results no longer
     * match.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (!fileName.equals(savingFileName))) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            saverIntent.putExtra("com.miletia.trainsound.trainhorn.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if ((fileName != null) && (fileName.length() > 0) && (caches != null)) {
            cache = caches.get(fileName);
        }
        return cache;
    }

    /**
     * Sets notfound_<name> to true in the same preferences that isNotFound reads. apply() writes
     * to disk asynchronously but updates the in-memory preferences at once, so an isNotFound call
     * right after sees the flag. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * onCreate must run before any of them.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Runs when the last foreground download ends and in onDestroy. It saves the current map under
     * currentFileName only if something changed since the last confirmed save; with an empty
     * currentFileName, startSaver does nothing.
     */
    private void saveCacheIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Sent by download when a request without overwrite finds the item flagged cached and its file
     * present. It carries the key as FROM_URI and the existing path as TO_PATH, the same extras as
     * DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.trainsound.trainhorn.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI", key);
        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * lastChangeTime is set on status changes and loads. lastSaveTime is set only on a confirmed
     * SAVED for the file being saved, to the time that save started, so changes made while it ran
     * still count.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds once and then reuses the builder, so callers only change the text and progress before
     * build(). The channel id audio_cache matches the channel that onCreate creates on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a key already present leaves one entry, so a key counts once however many times it is
     * added.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Drops the set when it empties, so the null check in isPendingDownload also covers the empty
     * case.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Forces a save of the current map under the given name, with no change check. startSaver
     * ignores the call if that name is already being saved.
     */
    final void saveCache(String name) {
        startSaver(name, cache);
    }

    /**
     * The item setters below pass straight to the current map and do nothing when cache is null,
     * as it is after onDestroy.
     */
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final void setItemSizeAndState(String key, int size, CacheItem.Status state) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, state);
        }
    }

    public final void setItemState(String key, CacheItem.Status state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    /**
     * Announces a finished download with the source key and the file path. It is used for results
     * from both FileDownloader and AudioCacheUpdater.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.trainsound.trainhorn.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI", from);
        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Makes the map for fileName current. With no registered map, it creates and registers an
     * empty one, then starts a loader to fill it from disk. With a registered map, it re-attaches
     * this service's listeners, since onDestroy clears them, and when merge is set it folds the
     * outgoing map's items in. currentFileName is set before loadCache because the loader's LOADED
     * result is accepted only for currentFileName.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        boolean doLoad = false;
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            // No cache was found for fileName, so create a new empty cache
            cache = new AudioCacheMap(getCacheCapacity(), cacheListener);
            if (cache != null) {
                cache.statusListener = cacheCallback;
                registerCache(fileName, cache);
                doLoad = true;
            }
        }
        else {
            map.deleteListener = cacheListener;
            map.statusListener = cacheCallback;
            // If both a cache for fileName and a "current" cache were found...
            if (merge && cache != null && map != cache) {
                // Merge the current cache into the cache for fileName
                map.merge(cache);
            }
            // The old map is not unregistered here; it stays under whatever name it had.
            cache = map;
        }
        currentFileName = fileName;
        if (doLoad) {
            loadCache(fileName);
        }
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or
     * queued to FileDownloader. It returns false for a missing map or key, or when storage is not
     * writable. The early return for a pending key adds no count. For example, two calls for
     * different keys raise foregroundCount to 2, and the notification goes away only after both
     * finish.
     */
    public final boolean download(String key, boolean overwrite, boolean launchAudioPlayerAfterDownload, PendingIntent audioPlayerOpenFile) {
        if (isPendingDownload(key)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The notification goes up and the count rises before the key, cache and storage checks.
        // When nothing is queued, the count is given back before returning.
        startForegroundNotification(notification);
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            // An item flagged cached whose file is gone falls through and is downloaded again,
            // even without overwrite.
            if (!overwrite && cache.isCached(key)) {
                String path = cache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    // The file is already in the cache
                    broadcastAlreadyInCache(key, path);
                    stopForegroundNotification();
                    return true;
                }
            }
            if (StorageHelper.isWritable()) {
                // The status becomes QUEUED and a fresh file name is stored before the intent is
                // built, because TO_PATH is read back from the map after setFileName.
                cache.setStatus(key, CacheItem.Status.QUEUED);
                final File cacheDir = new File(cache.getDirectory());
                // mkdirs creates any missing parent folders and leaves an existing folder as it
                // is.
                cacheDir.mkdirs();
                String genName = cache.generateFileName(key);
                cache.setFileName(key, genName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI", key);
                downloadIntent.putExtra("com.miletia.trainsound.trainhorn.extra.TO_PATH", cache.getFilePath(key));
                downloadIntent.putExtra("com.miletia.trainsound.trainhorn.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.miletia.trainsound.trainhorn.extra.AUTOPLAY", launchAudioPlayerAfterDownload);
                // Records the file that is current at queue time. If the current file changes
                // before the download ends, FileDownloaderReceiver sees isCurrentFile false and
                // hands the result to AudioCacheUpdater.
                downloadIntent.putExtra("com.miletia.trainsound.trainhorn.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.miletia.trainsound.trainhorn.extra.TIMESTAMP", System.currentTimeMillis());
                if (audioPlayerOpenFile != null) {
                    downloadIntent.putExtra("com.miletia.trainsound.trainhorn.extra.AUTOPLAY_INTENT", audioPlayerOpenFile);
                }
                downloadIntent.putExtra("com.miletia.trainsound.trainhorn.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.miletia.trainsound.trainhorn.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
                addPendingDownload(key);
                return true;
            }
        }
        // Reached with no map, an empty or null key, or storage that is not writable.
        stopForegroundNotification();
        return false;
    }

    /**
     * Returns an empty string when no map is current.
     */
    public final String getCurrentCachePath() {
        return cache != null? cache.getDirectory() : "";
    }

    /**
     * Starts AudioCacheLoader unless that name is already loading. Results come back to
     * AudioCacheLoaderReceiver: LOADED is checked against currentFileName, while CANCELLED,
     * FILE_NOT_FOUND and ERROR clear loadingFileName when their name matches it.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.miletia.trainsound.trainhorn.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            // If the pending file is loaded from disk, then it should no longer be pending
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Used by the map's delete listener and by deleteItem's task; it carries the key and path like
     * DOWNLOADED does.
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.trainsound.trainhorn.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI", key);
        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Changes only the map's cached flag and leaves the file untouched.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setCached(key, flag);
        }
    }

    /**
     * ERROR with no ERROR_MESSAGE and an empty FILE, used for save and load failures and for
     * download errors without a message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.trainsound.trainhorn.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses the same ERROR action as broadcastError, so listeners tell the two apart by whether
     * ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.trainsound.trainhorn.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * False for a null name or when nothing is pending.
     */
    final boolean isPendingDownload(String name) {
        return ((pendingDownloads != null) && (name != null) && (pendingDownloads.contains(name)));
    }

    /**
     * Plain download: no overwrite, no playback afterwards and no PendingIntent.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns false for a missing map or key, for storage that is not writable, or for an item not
     * flagged cached. Otherwise it returns true, which only means deletion started or was not
     * needed. An existing file is deleted by a DeleteFileTask, and the map is updated in its
     * callback. An item with an empty path keeps its flags. An item whose file is already gone is
     * unflagged and set READY at once, with no DELETED broadcast.
     */
    public final boolean deleteItem(final String key) {
        if ((cache == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }
        if (!StorageHelper.isWritable()) {
            return false;
        }
        if (cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    final AudioCacheMap map = cache;
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onFinished(boolean success) {
                            // Runs when the task finishes and acts on the map that held the item,
                            // even if the cache field has changed or been cleared since.
                            if (success) {
                                map.setCached(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The lookups below return neutral values (CacheItem.empty(), false or an empty string) when
     * no map is current.
     */
    public final CacheItem getItem(String key) {
        return cache != null? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cache != null? cache.contains(key) : false;
    }

    public final boolean isItemCached(String key) {
        return cache != null? cache.isCached(key) : false;
    }

    public final String getItemPath(String key) {
        return cache != null? cache.getFilePath(key) : "";
    }

    public final String getItemName(String key) {
        return cache != null? cache.getName(key) : "";
    }

    /**
     * Sent after a load is applied, either by making the loaded file current or by merging it into
     * the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.trainsound.trainhorn.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for a cancelled save or load whose name matches the job in progress.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.trainsound.trainhorn.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles the five FileDownloader actions. Each one updates the current map only when the
     * download was queued for the current file or the map already holds the key. The
     * AUDIO_CACHE_FILENAME extra, copied from currentFileName in download, decides isCurrentFile.
     * The actions are tested one after another without else, but an intent has one action, so only
     * one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = (fileName != null) && fileName.equals(currentFileName);
            if ("com.miletia.trainsound.trainhorn.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cache.contains(key)) {
                        String path = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // The pending set holds each key once, so a key already added by download
                        // is not counted twice.
                        addPendingDownload(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.miletia.trainsound.trainhorn.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI", key);
                        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.miletia.trainsound.trainhorn.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cache.contains(key)) {
                        String path = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.TO_PATH");
                        // The cached flag is set before the status so that listeners reacting to
                        // DOWNLOADED see the item as cached.
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.miletia.trainsound.trainhorn.extra.AUTOPLAY", false);
                        // Playback starts by sending the caller's PendingIntent; a cancelled
                        // PendingIntent is skipped silently.
                        if (autoPlay) {
                            PendingIntent openAudioFile = intent.getParcelableExtra("com.miletia.trainsound.trainhorn.extra.AUTOPLAY_INTENT");
                            if (openAudioFile != null) {
                                try {
                                    openAudioFile.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would otherwise hide that this
                        // key held a share of the count.
                        final boolean wasForeground = isCurrentFile || isPendingDownload(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        // Stopping comes last, after the map is updated, so the save that runs
                        // when the count reaches zero starts after this item's new state is in
                        // place.
                        if (wasForeground) {
                            stopForegroundNotification();
                        }
                    }
                    // This also runs when the current map holds the key, so such a result is
                    // applied both here and to the named file.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file, so let the updater record it there
                        final String path = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.TO_PATH");
                        if ((fileName != null) && (fileName.length() > 0)) {
                            if ((key != null) && (key.length() > 0)) {
                                if ((path != null) && (path.length() > 0)) {
                                    // Copies every extra from the downloader's broadcast, then
                                    // sets the cache file name, KEY and PATH explicitly.
                                    Intent updateIntent = new Intent("com.miletia.trainsound.trainhorn.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("com.miletia.trainsound.trainhorn.extra.AUDIO_CACHE_FILENAME", fileName);
                                    updateIntent.putExtra("com.miletia.trainsound.trainhorn.extra.KEY", key);
                                    updateIntent.putExtra("com.miletia.trainsound.trainhorn.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            }
            // Only the last part of TO_PATH is shown: the text after the last '/', or after the
            // last '\' when there is no '/', or else the whole path. For example, /x/abc.mp3 shows
            // abc.mp3.
            if ("com.miletia.trainsound.trainhorn.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cache.contains(key)) {
                        final long currentBytes = intent.getLongExtra("com.miletia.trainsound.trainhorn.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.miletia.trainsound.trainhorn.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            int lastSlash = path.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = path.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                name = path.substring(lastSlash + 1);
                            }
                            else {
                                name = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) currentBytes, false)
                                .build();
                        // Posting with the id used by startForeground updates the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.miletia.trainsound.trainhorn.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cache.contains(key)) {
                        // The status is set only for a key the current map knows, but the count
                        // below is given back on a separate test.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                    }
                    // A download for another cache file whose key the current cache lacks still
                    // gives back its share of the foreground count.
                    if (isCurrentFile || isPendingDownload(key)) {
                        removePendingDownload(key);
                        stopForegroundNotification();
                    }
                }
            }
            if ("com.miletia.trainsound.trainhorn.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // A non-empty message from the downloader is passed on with the key. Otherwise
                    // the generic ERROR is sent, which carries an empty FILE.
                    if (isCurrentFile || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.miletia.trainsound.trainhorn.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                    // A download for another cache file whose key the current cache lacks still
                    // gives back its share of the foreground count.
                    if (isCurrentFile || isPendingDownload(key)) {
                        removePendingDownload(key);
                        stopForegroundNotification();
                    }
                }
            }
        }
    }

    /**
     * All three saver results are ignored unless they name the file in savingFileName. Each
     * matching result clears savingFileName and then loads pendingFileName if one is set. Only
     * SAVED moves lastSaveTime, so after a cancel or an error the map still counts as changed and
     * the next trigger saves again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miletia.trainsound.trainhorn.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        lastSaveTime = saveStartTime;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.miletia.trainsound.trainhorn.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.miletia.trainsound.trainhorn.extra.FILENAME", fileName);
                        localBroadcastManager.sendBroadcast(broadcast);
                        savingFileName = "";
                        if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                            // loadCache clears pendingFileName only when it actually starts a
                            // loader; the clear on the next line covers the case where that name
                            // was already loading.
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            if ("com.miletia.trainsound.trainhorn.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        broadcastCancelled(fileName);
                        savingFileName = "";
                        if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            if ("com.miletia.trainsound.trainhorn.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        broadcastError();
                        savingFileName = "";
                        if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED works in two modes, chosen by MERGE_AND_DELETE. Without it, a load for the current
     * file is applied through setCurrentFile with merge. With it, the map registered under another
     * name absorbs the current map and becomes current under currentFileName, and the other name's
     * file and registry entry are removed. Failure results are matched against loadingFileName in
     * the plain mode. In merge mode, FILE_NOT_FOUND only marks the name not found and ERROR is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miletia.trainsound.trainhorn.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    final boolean merge = intent.getBooleanExtra("com.miletia.trainsound.trainhorn.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean didMerge = false;
                        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(currentFileName))) {
                            AudioCacheMap prevCache = getCache(fileName);
                            if (prevCache != null) {
                                if (prevCache != null) {
                                    prevCache.deleteListener = cacheListener;
                                    prevCache.statusListener = cacheCallback;
                                    // merge pulls the current map's items into prevCache.
                                    // prevCache then becomes current and is registered under
                                    // currentFileName, so the combined items live under the
                                    // current name.
                                    if ((prevCache != cache) && (cache != null)) {
                                        // perform the merge
                                        prevCache.merge(cache);
                                    }
                                    cache = prevCache;
                                    registerCache(currentFileName, cache);
                                }
                                // Resolves the name in the app's private files directory and
                                // deletes that file in the background; the task's result is not
                                // used.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public final void onFinished(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // After these steps the old name has no registry entry, and
                                // isNotFound reports true for it.
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0) && (caches != null)) {
                                    caches.remove(fileName);
                                }
                                didMerge = true;
                            }
                        }
                        if (didMerge) {
                            // Stamping lastChangeTime makes the merged map count as changed, so
                            // the next saveCacheIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A LOADED result for a name other than currentFileName changes nothing
                        // here.
                        if (fileName.equals(currentFileName)) {
                            // With merge set, a registered map for this name that differs from the
                            // current map takes in the current map's items and becomes current.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.miletia.trainsound.trainhorn.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // In merge mode a missing file only sets the not-found flag. Otherwise an error is
            // broadcast when the name matches the load in progress.
            if ("com.miletia.trainsound.trainhorn.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.miletia.trainsound.trainhorn.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.miletia.trainsound.trainhorn.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.miletia.trainsound.trainhorn.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for a file that was not
     * current when they ended. These results touch only pendingDownloads and the foreground count,
     * never the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miletia.trainsound.trainhorn.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.KEY");
                // An empty or missing key ends handling before any playback or broadcast.
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                final String path = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.PATH");
                final boolean autoPlay = intent.getBooleanExtra("com.miletia.trainsound.trainhorn.extra.AUTOPLAY", false);
                if (autoPlay) {
                    PendingIntent openAudioFile = intent.getParcelableExtra("com.miletia.trainsound.trainhorn.extra.AUTOPLAY_INTENT");
                    if (openAudioFile != null) {
                        try {
                            openAudioFile.send();
                        } catch (PendingIntent.CanceledException ignore) {
                        }
                    }
                }
                // DOWNLOADED is broadcast either way, but only a pending key gives back its share
                // of the foreground count.
                final boolean wasForeground = isPendingDownload(key);
                if (wasForeground) {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    stopForegroundNotification();
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            if ("com.miletia.trainsound.trainhorn.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        stopForegroundNotification();
                    }
                }
            }
            if ("com.miletia.trainsound.trainhorn.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        stopForegroundNotification();
                    }
                }
            }
        }
    }

    private void startForegroundNotification(Notification notification) {
        // Every call adds one to the count. Each DOWNLOADED, CANCELLED or ERROR result for a
        // pending or current-file download, and each download call that queues nothing, takes one
        // away. Foreground mode and the notification end only when the count reaches zero, so
        // overlapping downloads share one notification.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamps the count at zero. For example, with a count of 1 and two results arriving, the first
     * result brings it to 0, saves and stops. The second brings it to -1, resets it to 0, and
     * calls the save check and stopForeground again. The save is started before foreground mode
     * ends.
     */
    private void stopForegroundNotification() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    /**
     * Order matters here. The broadcast manager is set before anything sends, the channel exists
     * before download first posts to it, and cacheCallback is attached to the map built at
     * construction so its status changes are broadcast. savingFileName and loadingFileName are
     * reset together with their receivers, so no leftover name blocks a new save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, and no badge, lights or vibration for the
            // download notification.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the EMPTY map is replaced with a fresh one, so listeners are never
        // attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), cacheListener);
        }
        cache.statusListener = cacheCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.trainsound.trainhorn.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miletia.trainsound.trainhorn.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miletia.trainsound.trainhorn.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miletia.trainsound.trainhorn.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miletia.trainsound.trainhorn.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.trainsound.trainhorn.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miletia.trainsound.trainhorn.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miletia.trainsound.trainhorn.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.trainsound.trainhorn.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miletia.trainsound.trainhorn.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miletia.trainsound.trainhorn.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miletia.trainsound.trainhorn.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.trainsound.trainhorn.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miletia.trainsound.trainhorn.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miletia.trainsound.trainhorn.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so no late result changes state. Then a save starts if the map
     * changed, and only after that are listeners cleared and cache nulled. startSaver registers
     * the map under currentFileName, so the saver can still find it after this service lets go of
     * it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Maps that were current before are still registered and point at this service too.
        if (caches != null) {
            for (AudioCacheMap map : caches.values()) {
                if (map.statusListener == cacheCallback) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        // With cache null, the item accessors return neutral values and the setters do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, which must be non-null because it is compared with equals.
     * START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFileName when no name is given. SAVE_CACHE with ONLY_IF_CHANGED saves only
     * when isChangedSinceSave is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.miletia.trainsound.trainhorn.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.miletia.trainsound.trainhorn.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.miletia.trainsound.trainhorn.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || (isChangedSinceSave())) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.miletia.trainsound.trainhorn.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        }
        else if (action.equals("com.miletia.trainsound.trainhorn.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.miletia.trainsound.trainhorn.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.miletia.trainsound.trainhorn.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.miletia.trainsound.trainhorn.extra.AUTOPLAY", false);
            PendingIntent openAudioFile = intent.getParcelableExtra("com.miletia.trainsound.trainhorn.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, openAudioFile);
        }
        else if (action.equals("com.miletia.trainsound.trainhorn.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI");
            deleteItem(key);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted until another
        // start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
