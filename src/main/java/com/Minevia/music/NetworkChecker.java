/*
 * Keeps an application context in a static field and asks ConnectivityManager for the active
 * network; a missing context, manager or network info yields false.
 */
package com.Minevia.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService gives it the application
 * context when it is created; before that it answers false.
 */
public final class NetworkChecker {

    private static volatile Context context;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // The application context outlives the caller, so holding it does not keep a service or
        // activity alive.
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        Context current = context;
        ConnectivityManager manager = current == null ? null : (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
