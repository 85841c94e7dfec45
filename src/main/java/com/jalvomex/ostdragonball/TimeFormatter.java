/*
 * Formats milliseconds as m:ss for the player's time labels.
 */
package com.jalvomex.ostdragonball;

import java.util.Locale;

/** The screens' elapsed and total time text. */
public class TimeFormatter {

    /** A time in ms as minutes and seconds, "m:ss" (0 gives "0:00"). */
    public static String format(int millis) {
        // Integer division drops the remainder: 2999 ms is 2 s and gives "0:02", and 125000 ms
        // gives "2:05". Minutes are never wrapped into hours.
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
