/*
 * Static connectivity queries: each call fetches the current active network from
 * ConnectivityManager and asks it one question. Nothing is cached, so two calls can give different
 * answers.
 */
package com.garleno.skssf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, read from the ConnectivityManager of the application context
 * (AppContext), so callers need no Context.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when there is an active network and connecting over it is possible, even if it is not
     * connected yet.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isAvailable();
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and both queries
        // turn that into false.
        return cm.getActiveNetworkInfo();
    }
}
