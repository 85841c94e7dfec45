/*
 * Holds a track's artist, album and year; a tag that was not found stays null.
 */
package com.jalvomex.ostdragonball;

/**
 * The tags found in a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
