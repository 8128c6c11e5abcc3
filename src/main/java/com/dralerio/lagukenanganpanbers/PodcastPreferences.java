/*
 * Reads one value from a private SharedPreferences file and maps the stored enum name back to a
 * PlayerType.
 */
package com.dralerio.lagukenanganpanbers;

import android.content.Context;

/**
 * The player settings that the app stores.
 */
final class PodcastPreferences {

    private static final String FILE_NAME = "podcast_preferences";
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(PLAYER_TYPE, null);
        // valueOf throws IllegalArgumentException for a stored name that PlayerType does not have.
        return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
