/*
 * Answers connectivity and cache-folder questions through static methods, using the application
 * context that init stores in a static field. Every check reads appContext, so init must run
 * before any of them, or they throw NullPointerException.
 */
package com.jalvomex.ostdragonball;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network checks without a Context argument. They use the application context that init stores;
 * AudioCacheService calls init when it is created.
 */
public final class NetworkUtils {
    static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // Keeps the application context, not the caller's, so the static field holds no
        // shorter-lived component.
        appContext = context.getApplicationContext();
    }

    /**
     * True while the active network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // When there is no active network, getActiveNetworkInfo returns null, and that counts as
        // not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True while the folder that downloaded tracks are kept in can be read.
     */
    public static boolean isCacheAvailable() {
        // The folder is "audio_cache" inside the app's private files directory; a missing folder,
        // or a plain file with that name, gives false.
        File directory = new File(appContext.getFilesDir(), "audio_cache");
        return directory.isDirectory() && directory.canRead();
    }

    /**
     * Queued downloads start by themselves only on a connected network that is not metered.
     */
    public static boolean isAutoDownloadAllowed() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // All three conditions must hold: an active network, connected, and not metered; a metered
        // connection blocks automatic downloads.
        return networkInfo != null && networkInfo.isConnected() && !connectivityManager.isActiveNetworkMetered();
    }
}
