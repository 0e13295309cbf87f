/*
 * Reads the player type, kept by enum name in a private preferences file, and falls back to STREAM
 * when the stored value can't be used.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.velsatro.laguminang.andrarespatimp3.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() { }

    /** The saved player type; STREAM until another is saved, or when the saved name is unknown. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // valueOf throws IllegalArgumentException on a name no PlayerType constant has, for
            // example after a rename, and the catch turns that into STREAM.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
