/*
 * Reads the player type from a private preferences file, falling back to STREAM when none is
 * stored.
 */
package com.jalvomex.ostdragonball;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The audio screens' player settings, kept in one preferences file.
 */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.jalvomex.ostdragonball.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The player type chosen, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Enum.valueOf throws IllegalArgumentException if the stored text names no PlayerType
        // constant.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
