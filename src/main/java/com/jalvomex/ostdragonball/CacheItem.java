/*
 * A mutable record kept for each track key. Its fields are public and set directly; a new entry
 * starts with status NONE, an empty path and cached false.
 */
package com.jalvomex.ostdragonball;

/**
 * One entry of the audio cache: where the downloaded track lies, whether it is cached, its
 * status and the saved playback position.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public boolean cached;
    public int progress;

    /**
     * An entry for a key the cache does not track.
     */
    public static CacheItem empty() {
        // Each call returns a new instance, so a caller can change it without affecting any other
        // entry.
        return new CacheItem();
    }
}
