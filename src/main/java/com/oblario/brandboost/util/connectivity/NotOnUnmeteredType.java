package com.oblario.brandboost.util.connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Metered network detection strategy.
 * 
 * Treats Wi-Fi, Bluetooth and Ethernet as unmetered.
 */
public final class NotOnUnmeteredType {

    /**
     * Determine if the active network is of a type treated as metered.
     * 
     * @param service
     *            Connectivity manager service.
     * @return False if the active network is Wi-Fi, Bluetooth or Ethernet,
     *         otherwise true.
     */
    public static boolean isActiveNetworkMetered(final ConnectivityManager service) {
        // Starts as metered, so no active network counts as metered.
        boolean metered = true;

        final NetworkInfo activeNetwork = service.getActiveNetworkInfo();
        if (activeNetwork != null) {
            final int type = activeNetwork.getType();

            // TYPE_BLUETOOTH and TYPE_ETHERNET exist from API 13, which is why NetworkPolicy uses
            // this check only from HONEYCOMB_MR2.
            switch (type) {

            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_BLUETOOTH:
            case ConnectivityManager.TYPE_ETHERNET:
                metered = false;
                break;
            default:
                break;
            }
        }
        return metered;
    }
}
