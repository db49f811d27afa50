package com.oblario.brandboost.util.connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Treats every network except Wi-Fi as metered.
 */
public final class NotOnWifi {

    /**
     * Determine if the active network is something other than Wi-Fi.
     * 
     * @param service
     *            Connectivity manager service.
     * @return False if the active network is Wi-Fi, otherwise true.
     */
    public static boolean isActiveNetworkMetered(final ConnectivityManager service) {
        // No active network counts as metered. Every type except TYPE_WIFI, including Ethernet and
        // Bluetooth, is metered.
        boolean metered = true;

        final NetworkInfo activeNetwork = service.getActiveNetworkInfo();
        if (activeNetwork != null) {
            final int type = activeNetwork.getType();

            switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                metered = false;
                break;
            default:
                break;
            }
        }
        return metered;
    }
}
