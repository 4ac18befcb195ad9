/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Shows no ad: the layout meant for it stays hidden. */
    public static void showAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Nothing to reset: no ad is loaded. */
    public static void reset() {
    }
}
