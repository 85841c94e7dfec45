/*
 * The load, expand and save steps of a playlist, each with its error or cancelled end; renaming a
 * constant changes the stored and broadcast text.
 */
package com.jalvomex.ostdragonball;

/**
 * The state of a screen's playlist manager. Its name() is stored in the manager's preferences and
 * sent in the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
