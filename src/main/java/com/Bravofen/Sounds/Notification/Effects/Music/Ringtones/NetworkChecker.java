/*
 * Answers connectivity questions from a static context that initialize must set first; until then
 * both isOnline and canDownload report false. canDownload needs a connected network that the
 * platform does not mark as metered.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * The device's connectivity, for the cache. AudioCacheService hands it the application context.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    static void initialize(Context context) {
        // Keeping the application context means the static field does not hold on to the service
        // that passed itself in.
        NetworkChecker.context = context.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager() {
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /**
     * Is there a connected network?
     */
    public static boolean isOnline() {
        ConnectivityManager manager = getConnectivityManager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * May downloads start by themselves: online, on a network that is not metered?
     */
    public static boolean canDownload() {
        // isOnline is tested first, so the metered check is never reached with a null manager.
        return isOnline() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }
}
