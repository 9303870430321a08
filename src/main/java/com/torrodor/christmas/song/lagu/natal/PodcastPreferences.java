/*
 * Turns the stored player_type string into a PlayerType, falling back to STREAM when nothing is
 * stored.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings, from its default shared preferences.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf needs the exact constant name; any other stored text throws
        // IllegalArgumentException here.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
