/*
 * Keeps one CacheItem per track uri string, guarded by the map's own monitor, and hands out copies
 * so callers never hold a live entry. Setters create missing entries through item(). setState and
 * setProgressAndState tell statusCallback after the lock is released. writeTo and readFrom move
 * the entries to and from a JSON file, and mergeFrom combines two maps by keeping whichever
 * entry's download has got further.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by track uri. Shared between services through
 * AudioCacheService.putCacheMap, so it is thread-safe. Its file is a JSON object mapping each uri
 * to {"state": CacheState name, "fileName": path (absent when none), "cached": boolean,
 * "progress": ms}.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String filename, String path, boolean success);
    }

    /** An empty map, shared. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every state change. */
    public volatile TrackInfoLoader.StatusCallback statusCallback;
    /** Told of files the map deletes; the map itself deletes none, the service sets it. */
    public volatile DeleteCallback deleteCallback;

    /**
     * Accessed under this map's monitor, except in readFrom while the new map is still private to
     * that method.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    /**
     * readFrom passes null here, so maps it builds have no delete callback until one is assigned.
     */
    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Takes the other map's entries that this one lacks or whose download is further along:
     * cached, then DOWNLOADED, DOWNLOADING, QUEUED, then any other state.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken holding only other's lock and inserted holding only this one, so no
        // thread holds both and two maps merging into each other at once cannot deadlock. The
        // copies also keep later changes in other from showing up here.
        List<String> keys = new ArrayList<String>();
        List<CacheItem> otherItems = new ArrayList<CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                keys.add(entry.getKey());
                otherItems.add(copy(entry.getValue()));
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                CacheItem item = items.get(keys.get(i));
                // Ties keep this map's entry. Example: here QUEUED (rank 1) against other's
                // DOWNLOADED (3) gives other's copy; both DOWNLOADING (2) keeps this one. Merged
                // entries send no status notification.
                if (item == null || rank(otherItems.get(i)) > rank(item))
                    items.put(keys.get(i), otherItems.get(i));
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or an empty one when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The caller may change the returned item; the stored entry is not affected.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean hasPath(String key) {
        CacheItem item = items.get(key);
        // A null or empty fileName counts as no path.
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    /** The entry's file path, or "" when it has none. */
    public synchronized String getPath(String key) {
        // hasPath takes the same monitor again, which Java allows because monitors are reentrant.
        return hasPath(key) ? items.get(key).fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        // An unknown key gets a new entry here, with every other field as CacheItem.empty() leaves
        // it.
        item(key).fileName = path;
    }

    /**
     * The path a download of key is written to: in getDirectory(), named by the uri's hash and,
     * when it has one, the uri's file name.
     */
    public String createTempPath(String key) {
        // Not synchronized: this method reads only the key and cacheDir, never the entries.
        String path = Uri.parse(key).getPath();
        String name = path != null ? new File(path).getName() : "";
        // toHexString treats the hash as unsigned, so a hashCode of -1 gives ffffffff with no
        // minus sign.
        String hash = Integer.toHexString(key.hashCode());
        // Example: a key whose uri path is /a/b.mp3 and whose hash is -1 gives
        // cacheDir/audio_cache/ffffffff_b.mp3; a path of / has an empty name and gives just
        // ffffffff.
        return new File(getDirectory(), name.length() > 0 ? hash + "_" + name : hash).getPath();
    }

    /** The app's cache directory, which AudioCacheService sets when it is created. */
    static volatile File cacheDir = new File(System.getProperty("java.io.tmpdir"));

    /** Where downloads go: "audio_cache" in the app's cache directory. */
    public String getDirectory() {
        // cacheDir is read on each call, so changing it affects later paths but not paths already
        // stored in entries.
        return new File(cacheDir, "audio_cache").getPath();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // A missing key reports NONE without creating an entry.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // Notified after the lock is released, so the callback never runs while holding this map's
        // monitor and does not hold up other threads using the map.
        notifyStatusChanged(key, state);
    }

    /** The stored playback position in ms, 0 when none is stored. */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // As with getState, a missing key creates no entry.
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        // Both fields change under one lock, so no reader sees the new progress with the old
        // state; a single notification follows.
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.state = state;
        }
        notifyStatusChanged(key, state);
    }

    public synchronized void setInCache(String key, boolean inCache) {
        item(key).cached = inCache;
    }

    /** Writes the entries to file as JSON. */
    public void writeTo(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The JSON is built under the lock, but the file is written after the lock is released, so
        // disk I/O does not block other users of the map.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("state", item.state.name());
                // JSONObject.put with a null value removes the key, so an entry without a path has
                // no fileName field in the file.
                object.put("fileName", item.fileName);
                object.put("cached", item.cached);
                object.put("progress", item.progress);
                json.put(entry.getKey(), object);
            }
        }
        // FileOutputStream truncates an existing file, and finally closes it even when the write
        // throws.
        FileOutputStream out = new FileOutputStream(file);
        try {
            // UTF-8, matching the decoding in readFrom.
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a map that writeTo wrote. */
    public static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        // The buffer is sized from the file's length; readFully throws EOFException, an
        // IOException, if fewer bytes can be read.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // The new map has no status callback, so filling it through item() sends no notifications.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject object = json.getJSONObject(key);
            CacheItem item = map.item(key);
            // A missing state, cached or progress value throws JSONException; an unknown state
            // name makes valueOf throw IllegalArgumentException.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            // An absent fileName reads back as null, matching the key that writeTo drops.
            item.fileName = object.optString("fileName", null);
            item.cached = object.getBoolean("cached");
            item.progress = object.getInt("progress");
        }
        return map;
    }

    /** The entry for key, made when missing; called holding the lock. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatusChanged(String key, CacheItem.CacheState state) {
        // The volatile field is read once into a local, so a concurrent change to null between the
        // check and the call cannot cause a NullPointerException.
        TrackInfoLoader.StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, state);
    }

    /** How far an entry's download has got. */
    private static int rank(CacheItem item) {
        // Being in cache outranks any state: a cached entry in state NONE ranks 4, above an
        // uncached DOWNLOADED entry at 3.
        if (item.cached)
            return 4;
        switch (item.state) {
            case DOWNLOADED:
                return 3;
            case DOWNLOADING:
                return 2;
            case QUEUED:
                return 1;
            default:
                return 0;
        }
    }

    private static CacheItem copy(CacheItem item) {
        // Copies the same four fields that writeTo stores.
        CacheItem copy = CacheItem.empty();
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.cached = item.cached;
        copy.progress = item.progress;
        return copy;
    }
}
