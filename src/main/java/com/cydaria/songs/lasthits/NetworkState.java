/*
 * Reports whether the device has a connected active network, using the context stored by init.
 * Until init has run, isAvailable returns false.
 */
package com.cydaria.songs.lasthits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether a network connection is up; needs the app context from init first. */
final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void init(Context appContext) {
        // Only the application context is kept, so the static field never holds an activity.
        context = appContext.getApplicationContext();
    }

    static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
