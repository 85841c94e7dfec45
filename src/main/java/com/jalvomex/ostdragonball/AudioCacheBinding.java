/*
 * Declares what a bound caller can do with the audio cache: set per-key progress, status and
 * cached flag, start, queue, cancel or delete downloads, switch cache files, and look up entries
 * and their files.
 */
package com.jalvomex.ostdragonball;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of the audio cache. Keys are the track URIs.
 */
public interface AudioCacheBinding {
    interface StatusCallback {
        /**
         * Receives the key whose status changed and the status it now holds.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemProgress(String key, int value);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemCached(String key, boolean value);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void switchFile(String fileKey);

    boolean enqueueDownload(String url);

    void cancelDownload(String tag);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getItemPath(String key);
}
