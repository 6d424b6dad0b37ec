/*
 * Stand-in for the core SDK's network state, read from ConnectivityManager.
 */
package com.reyun.solar.engine.utils.store;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private static NetworkInfo activeNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isCanConnectionNetWork(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** The connected network's type name, or "NONE". */
    public static String getNetworkConnectionState(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }
}
