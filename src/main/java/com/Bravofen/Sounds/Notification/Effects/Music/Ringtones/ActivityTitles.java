/*
 * Maps a screen's index to its title string resource, falling back to the app's launcher label for
 * any index outside TITLES.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * The titles of the app's screens, by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles {

    /**
     * In the order of R.array.activity_000_classes.
     */
    private static final int[] TITLES = { R.string.Audio530389_activity_title };

    private ActivityTitles() {
    }

    /**
     * The title of the screen at activityIndex, or the app's name for an index off the list.
     */
    public static String getTitle(Context context, int activityIndex) {
        // TITLES holds one entry, so only index 0 gets a screen title; -1 or 1 both return the
        // application label.
        if (activityIndex < 0 || activityIndex >= TITLES.length)
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return context.getString(TITLES[activityIndex]);
    }
}
