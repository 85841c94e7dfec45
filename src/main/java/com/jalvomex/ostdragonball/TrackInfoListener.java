/*
 * The callback through which a track-info lookup hands back its result.
 */
package com.jalvomex.ostdragonball;

/**
 * Receives a track's tags, or null when none were found.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
