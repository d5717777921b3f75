package com.gardelio.kendang.dangdutkoplo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network checks for the audio cache. They take no Context: {@link AudioCacheService} hands in the
 * application context when it is created, and the screens only ask while they are bound to it.
 * {@link AudioCacheMap} finds its folder through the same context.
 */
final class NetworkUtils {

    static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True on any connected network, which is what a download into the cache needs. Most
     * callers read it as "connected" or "online".
     */
    static boolean isWifiAvailable() {
        return isConnected(getConnectivityManager());
    }

    /**
     * True when a download may run on the current network: always on an unmetered network such as
     * Wi-Fi, and on a metered network unless Data Saver restricts this app's background data.
     */
    static boolean isDownloadAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        if (!isConnected(manager)) return false;
        if (!ConnectivityManagerCompat.isActiveNetworkMetered(manager)) return true;
        return ConnectivityManagerCompat.getRestrictBackgroundStatus(manager) != ConnectivityManagerCompat.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static boolean isConnected(ConnectivityManager manager) {
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
