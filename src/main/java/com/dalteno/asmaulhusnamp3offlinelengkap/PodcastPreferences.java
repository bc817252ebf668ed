/*
 * Reads the podcast player type from the app's default shared preferences.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, from the app's default preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // STREAM when the preference was never set; a stored value that names no PlayerType
        // constant throws IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
