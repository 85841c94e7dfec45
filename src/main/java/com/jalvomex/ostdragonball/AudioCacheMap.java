/*
 * Keeps one cache file's entries keyed by track URI, each a CacheItem holding path, status, cached
 * flag and progress. Every setter creates the entry on first use through track, so any write makes
 * a key tracked, while the getters return defaults for unknown keys without adding them. Status
 * changes go to statusCallback, and save and load use a matching binary layout.
 */
package com.jalvomex.ostdragonball;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. The service works on it on the main
 * thread while the loader, saver and updater read and write it on their worker threads, so every
 * access is synchronized.
 */
public class AudioCacheMap {
    public interface FileRemovalListener {
        void onRemoved(String key, String path, boolean success);
    }

    /**
     * A single shared instance, created with no removal listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * setStatus reads it once into a local, so another thread may set or clear it between calls.
     */
    AudioCacheBinding.StatusCallback statusCallback;
    FileRemovalListener removalListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(FileRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * Takes over every entry of other. Where both maps hold a key, the entry of other wins.
     */
    void copyFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The entries are snapshotted under other's lock and added under this lock afterwards. The
        // two locks are never held together, so two maps copying from each other cannot deadlock.
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Returns the entry for key, adding a new one when the key is not tracked yet.
     */
    private CacheItem track(String key) {
        // Callers must hold this map's lock, or own a map not yet shared, as load does.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setProgress(String key, int value) {
        track(key).progress = value;
    }

    /**
     * A status that differs from the current one is reported to statusCallback, outside the lock.
     */
    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = track(key);
            // An equal status returns early and fires no callback, though track may already have
            // added the entry.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The callback runs after the lock is released, so it can call back into this map freely.
        AudioCacheBinding.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    synchronized void setCached(String key, boolean value) {
        track(key).cached = value;
    }

    synchronized void setPath(String key, String path) {
        track(key).path = path;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An untracked key reports false and adds no entry.
        return item != null && item.cached;
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Untracked keys get CacheItem.empty() instead of null.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The file of a tracked key. A key that is not tracked is taken as a file path already, since
     * the screens pass CacheItem.path here; null gives "".
     */
    synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        return key != null ? key : "";
    }

    /**
     * The app-private directory that downloaded tracks are written to.
     */
    String getDirectory() {
        // NetworkUtils.appContext is read on every call and must be set before any path is built.
        return new File(NetworkUtils.appContext.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the URI's last segment. The hash of the whole URI in
     * front keeps tracks of the same name from different places apart.
     */
    String generatePath(String fromUri) {
        // Integer.toHexString prints negative hash codes unsigned, so a hashCode of -1 becomes the
        // prefix ffffffff.
        String fileName = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    synchronized void save(OutputStream outputStream) throws IOException {
        DataOutputStream out = new DataOutputStream(outputStream);
        // The layout is an int count, then per entry the key, path and status name as UTF strings,
        // the cached boolean and the progress int. load reads the fields back in exactly this
        // order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
        // Only the wrapper is flushed, and closing outputStream is left to the caller.
        out.flush();
    }

    static AudioCacheMap load(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        // The new map has no removal listener and no status callback.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less yields an empty map, and a stream cut short throws EOFException,
        // which is an IOException.
        for (int count = in.readInt(); count > 0; count--) {
            // Calling track without the lock is fine here, because the map is still local.
            CacheItem item = map.track(in.readUTF());
            item.path = in.readUTF();
            // A name that is not a CacheStatus constant makes valueOf throw
            // IllegalArgumentException.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }
}
