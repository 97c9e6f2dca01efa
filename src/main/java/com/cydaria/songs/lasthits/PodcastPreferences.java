/*
 * Reads the chosen PlayerType from the default shared preferences, where it is stored by constant
 * name under "player_type"; STREAM when nothing is stored.
 */
package com.cydaria.songs.lasthits;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
