/*
 * Recomputes the shared connected flag from the currently active network each time it runs,
 * whatever the intent carries.
 */
package com.ua.obvalin.rnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps AppUtils.isConnected up to date. Registered for connectivity changes by MainApplication;
 * AuthActivity also runs it once at start, with an intent that has no action.
 */
public class NetworkChangeListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        AppUtils.connected = info != null && info.isConnected();
    }
}
