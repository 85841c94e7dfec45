/*
 * Lists the kinds of player; STREAM is the only one.
 */
package com.jalvomex.ostdragonball;

/** The kind of player a screen uses, kept in the podcast preferences. */
public enum PlayerType {
    STREAM
}
