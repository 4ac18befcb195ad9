/*
 * Reads the player type from a private SharedPreferences file under the PREF_PLAYER_TYPE key.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The saved player type, STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, so renaming a constant affects existing saved preferences.
        return PlayerType.valueOf(name);
    }
}
