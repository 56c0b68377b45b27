package com.bridanix.fm.bridanix.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks on the network that is active at the time of the call.
 */
public class NetworkUtil {
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        // No active network, or one still connecting, counts as unavailable.
        return info != null && info.isConnected();
    }

    /** True on a connection that the user may pay for by volume, such as mobile data. */
    public static boolean isMeteredConnection(Context context) {
        return connectivity(context).isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
