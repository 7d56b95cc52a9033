/*
 * Reads the chosen player type from the default shared preferences, where it is kept as the enum
 * constant's name under one key.
 */
package com.Minevia.music;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "com.Minevia.music.PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The player type stored in the default shared preferences; STREAM when unset or unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        if (name != null) {
            // Matching names in a loop rather than calling valueOf means a stale or misspelled
            // stored value falls back to STREAM instead of throwing.
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) return type;
            }
        }
        return PlayerType.STREAM;
    }
}
