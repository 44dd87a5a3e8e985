package com.cydevia.laguran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system's ConnectivityManager about the active network. The app hands in its Context
 * once with init (AudioCacheService does so in onCreate). Before that there is no way to ask, so
 * both checks report no network.
 */
public final class NetworkUtils {

    /** The application context given to init, or null before it. */
    static Context appContext;

    private NetworkUtils() {
    }

    /**
     * Stores the application context of the given context for the checks below.
     */
    public static void init(Context context) {
        // The application context lives as long as the process, so holding it in a static field
        // keeps no activity or service alive. A second call just replaces it.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected and data can pass.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is connected or about to be.
     */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // Stays null before init or without a connectivity service, so both checks answer false.
        NetworkInfo info = null;
        if (appContext != null) {
            ConnectivityManager manager =
                    (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null)
                info = manager.getActiveNetworkInfo();
        }
        return info;
    }
}
