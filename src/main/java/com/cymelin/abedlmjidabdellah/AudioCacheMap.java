/*
 * Holds CacheItem records by key in insertion order, up to capacity, with the instance as lock.
 * Lookups never add a key. Every setter goes through item(), which adds a missing key and may
 * evict the eldest entry; that entry's existing file is deleted in the background and reported to
 * mapListener. setStatus tells statusListener of real changes after the lock is released. read and
 * write turn the map into and out of one JSON object per key, and mergeFrom copies another map's
 * entries in through the same eviction path.
 */
package com.cymelin.abedlmjidabdellah;

import android.app.ActivityThread;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cached items by key, at most capacity of them: past it the eldest item is dropped, its file
 * deleted and the map listener told. The files lie in the app's own storage.
 */
final class AudioCacheMap {
    interface MapListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /** Stands for "no map yet". */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener can be set without the lock; readers copy it to a local before the
     * null check, so it cannot turn null between the check and the call.
     */
    volatile MapListener mapListener;
    volatile StatusListener statusListener;
    /**
     * Size limit applied by put: with capacity 2, adding a third key removes the first one added.
     */
    private final int capacity;
    /**
     * Insertion order: putting an existing key replaces its item but keeps its place, so the
     * eldest is the first key added, not the least used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            // May add the key and evict the eldest; the listener call below runs after this block,
            // without this map's lock held.
            CacheItem item = item(key);
            old = item.status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (old != status && listener != null) listener.onStatusChanged(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Two separate locked steps: between them another thread can see the new progress with the old
     * status.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setCompleted(String key, boolean completed) {
        item(key).completed = completed;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.completed;
    }

    synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /** A new file path in the cache directory for the key's download. */
    synchronized String createTempPath(String key) {
        // A random UUID name makes each call return a new path; only the path is built, no file or
        // directory is made here.
        String path = new File(getDirectory(), UUID.randomUUID() + ".tmp").getPath();
        item(key).tempPath = path;
        return path;
    }

    String getDirectory() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
    }

    /** Takes in every item of the other map; where both hold a key, the other's item wins. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and then put here without it, so the two
        // locks are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) put(entry.getKey(), entry.getValue());
    }

    /** Gets the key's item, adding it, and dropping the eldest past capacity, if it is new. */
    private CacheItem item(String key) {
        // Not synchronized itself: each caller holds this map's lock when it gets here.
        CacheItem item = items.get(key);
        if (item == null) put(key, item = new CacheItem());
        return item;
    }

    private synchronized void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() <= capacity) return;
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        Map.Entry<String, CacheItem> entry = eldest.next();
        eldest.remove();
        String path = entry.getValue().filePath;
        // Only a non-empty path of a file that exists is deleted, on a FileDeleteTask; mapListener
        // is read when the task reports, not when it starts.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(result -> {
                MapListener listener = mapListener;
                if (listener != null) listener.onFileDeleted(entry.getKey(), path, result);
            }).execute(path);
        }
    }

    /** Reads the items saved in a file; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(File file, int capacity) throws IOException {
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Items go through put, so a file with more items than capacity keeps only the last
            // ones read and deletes the files of those evicted.
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject saved = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(saved.getString("status"));
                item.progress = saved.getInt("progress");
                item.filePath = saved.getString("filePath");
                item.tempPath = saved.getString("tempPath");
                item.completed = saved.getBoolean("completed");
                map.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // A JSON error or a status name that valueOf rejects both surface as IOException with
            // the cause kept.
            throw new IOException("Unreadable cache map " + file, e);
        }
    }

    /** Writes every item to a file. */
    synchronized void write(File file) throws IOException {
        // Opening truncates any existing file, and the lock is held for the whole write so items
        // cannot change midway.
        try (FileOutputStream out = new FileOutputStream(file)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                    .put("progress", item.progress).put("filePath", item.filePath)
                    .put("tempPath", item.tempPath).put("completed", item.completed));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
