/*
 * Keeps a bounded, insertion-ordered index from URIs to CacheItem records, each tied to a file in
 * the "audio" folder of the cache directory. Writers go through obtain, which creates a missing
 * item, so the setters never fail on an unknown key. The backing LinkedHashMap's removeEldestEntry
 * hook enforces the capacity on every insert. Every read and write synchronizes on the map object.
 * save and load round-trip the items through a JSON "items" array and keep their order, so the
 * eldest item stays eldest.
 */
package com.dralerio.lagukenanganpanbers;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of cached items keyed by URI, eldest first. Past its capacity the eldest item is dropped
 * and its file deleted. Cache files hold it as JSON in the app's private files. It is used from the
 * service and from background threads, so every access holds its lock.
 */
public class AudioCacheMap {

    /**
     * Told of each item dropped past the capacity: its key, its file's path and whether that file
     * is gone.
     */
    public interface ItemRemovedCallback {

        void onItemRemoved(String key, String filePath, boolean result);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * The eviction hook reads this field at each drop, so a callback set after construction still
     * hears later drops. It runs while the map's lock is held, because drops happen inside put.
     */
    public ItemRemovedCallback removedCallback;
    /**
     * setStatus reads it once into a local and calls it after the lock is released.
     */
    public StatusChangeCallback statusCallback;

    /**
     * Insertion order, not access order: reading or updating an existing key leaves it where it
     * is, so the eldest is always the key added first.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, ItemRemovedCallback removedCallback) {
        this.removedCallback = removedCallback;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put that adds a key. With capacity 3, the fourth distinct key
                // makes the size 4, so the first key added is dropped.
                if (size() <= capacity) {
                    return false;
                }
                String filePath = getFilePath(eldest.getValue());
                // An item with no file name counts as removed without touching disk; otherwise
                // result is whatever the delete reports.
                boolean result = filePath.length() == 0 || FileDeleteTask.deleteFile(filePath);
                if (AudioCacheMap.this.removedCallback != null) {
                    AudioCacheMap.this.removedCallback.onItemRemoved(eldest.getKey(), filePath, result);
                }
                return true;
            }
        };
    }

    /**
     * Copies the items of other into this map; an item of other replaces one under the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Snapshots the other map's entries under its lock and releases that lock before taking
        // this one, so the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                // Each item is a fresh object, so a later change through either map does not show
                // in the other. Each put can also drop this map's eldest item once the capacity is
                // passed.
                CacheItem item = new CacheItem();
                item.fileName = from.fileName;
                item.status = from.status;
                item.downloaded = from.downloaded;
                item.size = from.size;
                items.put(entry.getKey(), item);
            }
        }
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the item's download is complete.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The item of key, or an empty item when the map has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers never get null: a missing key gives CacheItem.empty(), and nothing is added to
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The item is added when the map has none; statusCallback is told when its status changes.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem.CacheState previous;
        synchronized (this) {
            // The old status is read and the new one written under one lock, so two racing calls
            // cannot both see the same previous value.
            CacheItem item = obtain(key);
            previous = item.status;
            item.status = status;
        }
        StatusChangeCallback callback = this.statusCallback;
        // Setting the status an item already has tells no one.
        if (previous != status && callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Gives the item the file at filePath, a path in the cache directory.
     */
    public synchronized void setPath(String key, String filePath) {
        // Only the last path segment is stored. getFilePath rebuilds the full path against
        // getDirectory, so the file must sit directly in that folder to be found again.
        obtain(key).fileName = new File(filePath).getName();
    }

    /**
     * The path of the item's file, or empty when it has none.
     */
    public synchronized String getFilePath(String key) {
        return getFilePath(getItem(key));
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The path that a download of key is written to: a name made from the URI, in the cache
     * directory.
     */
    public String getTempPath(String key) {
        // Keeps the text after the last slash and turns every character other than a letter,
        // digit, dot, underscore or dash into an underscore: "My Song (1).mp3" becomes
        // "My_Song__1_.mp3". The hex hashCode prefix gives URIs with the same last segment
        // different names.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * The folder "audio" in the app's cache directory, which Android gives every app process as
     * java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    private String getFilePath(CacheItem item) {
        // An empty name means the item has no file yet, so callers get "" rather than the bare
        // directory path.
        if (item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Adding goes through put, so creating an item can drop the eldest one.
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the items, eldest first, as JSON to the app's private file fileName.
     */
    void save(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Only building the JSON holds the lock; the file is written after the lock is released.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded)
                        .put("size", item.size));
            }
        }
        byte[] bytes = new JSONObject().put("items", array).toString().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /**
     * Reads the app's private file fileName into a new map of the service's capacity. Throws
     * FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // A file that is not JSON, or an item missing a field, throws JSONException. A status name
        // that CacheState lacks makes valueOf throw IllegalArgumentException.
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // Items are added in file order, so the eldest saved item is again the eldest. A file with
        // more items than the capacity drops its earliest items as it is read, and their files are
        // deleted.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = cache.obtain(object.getString("key"));
            item.fileName = object.getString("fileName");
            item.status = CacheItem.CacheState.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
            item.size = object.getInt("size");
        }
        return cache;
    }
}
