package com.oblario.brandboost.util.connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Reports whether the active network should be treated as metered, using a
 * check chosen by API level.
 */
public final class NetworkPolicy {

    /**
     * Chosen once in the static block below and never reassigned.
     */
    private static NetworkStrategy strategy;

    interface NetworkStrategy {
        boolean isActiveNetworkMetered(final ConnectivityManager service);
    }

    static class LegacyStrategy implements NetworkStrategy {

        @Override
        public boolean isActiveNetworkMetered(final ConnectivityManager service) {
            // No active network counts as metered, and only Wi-Fi is unmetered.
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

    static class WifiStrategy implements NetworkStrategy {

        @Override
        public boolean isActiveNetworkMetered(final ConnectivityManager service) {
            return NotOnWifi.isActiveNetworkMetered(service);
        }
    }

    static class ExtendedWifiStrategy implements NetworkStrategy {

        @Override
        public boolean isActiveNetworkMetered(final ConnectivityManager service) {
            return NotOnUnmeteredType.isActiveNetworkMetered(service);
        }
    }

    static class MeteredStrategy implements NetworkStrategy {

        @Override
        public boolean isActiveNetworkMetered(final ConnectivityManager service) {
            return MeteredNetworkCheck.isActiveNetworkMetered(service);
        }
    }

    static {
        // The newest check comes first, and each branch covers its level up to the next. API 16+
        // uses the system metered flag. API 13–15 treats Wi-Fi, Bluetooth and Ethernet as
        // unmetered. API 8–12 treats only Wi-Fi as unmetered, and older versions use the legacy
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            strategy = new MeteredStrategy();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            strategy = new ExtendedWifiStrategy();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            strategy = new WifiStrategy();
        } else {
            strategy = new LegacyStrategy();
        }
    }

    /**
     * Determine if the active network is (or may be) metered.
     * 
     * @param service
     *            Connectivity manager service.
     * @return True if the active network is treated as metered.
     */
    public static boolean isActiveNetworkMetered(final ConnectivityManager service) {
        // Delegate the selection of strategy to version-specific implementers.
        return strategy.isActiveNetworkMetered(service);
    }
}
