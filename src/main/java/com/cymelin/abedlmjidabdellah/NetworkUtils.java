/*
 * Reports whether the device's active network is connected, reading the connectivity service
 * through the current application, so callers need no Context.
 */
package com.cymelin.abedlmjidabdellah;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether the device has a network connection.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
