/*
 * Reads the chosen player type from the app's default shared preferences, turning the stored name
 * back into a PlayerType.
 */
package com.garleno.skssf;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, in the app's default preferences.
 */
public final class PodcastPreferences {

    /** Key of the player type, a PlayerType name. */
    static final String PLAYER_TYPE = "player_type";

    /**
     * Only static access; no instances.
     */
    private PodcastPreferences() {
    }

    /** The player type set in the preferences, STREAM when none or an unknown one is set. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant, which
            // falls back to STREAM like a missing key.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
