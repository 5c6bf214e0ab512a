package com.bratevik.vialatm_utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_WIFI = 2;

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final static int getStatus(Context context) {
        // 0: no connection, 1: connected (mobile or other), 2: connected over Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network.
        NetworkInfo info = (cm == null ? null : cm.getActiveNetworkInfo());
        // A network that is still connecting, or is disconnecting, counts as none.
        if (info == null || !info.isConnected()) {
            return STATUS_NONE;
        }
        return (info.getType() == ConnectivityManager.TYPE_WIFI ? STATUS_WIFI : STATUS_CONNECTED);
    }
}
