package com.oblario.brandboost.util.connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Reports whether the active network should be treated as metered, using a
 * check chosen by API level.
 */
public final class NetworkPolicy {

    private static NetworkStrategy strategy;

    interface NetworkStrategy {
        boolean isDataAllowed(final ConnectivityManager service);
    }

    static class LegacyStrategy implements NetworkStrategy {

        @Override
        public boolean isDataAllowed(final ConnectivityManager service) {
            boolean allowed = true;

            final NetworkInfo activeNetwork = service.getActiveNetworkInfo();
            if (activeNetwork != null) {
                final int type = activeNetwork.getType();

                switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    allowed = false;
                    break;
                default:
                    break;
                }
            }
            return allowed;
        }
    }

    static class WifiStrategy implements NetworkStrategy {

        @Override
        public boolean isDataAllowed(final ConnectivityManager service) {
            return NotOnWifi.isDataAllowed(service);
        }
    }

    static class ExtendedWifiStrategy implements NetworkStrategy {

        @Override
        public boolean isDataAllowed(final ConnectivityManager service) {
            return NotOnUnmeteredType.isDataAllowed(service);
        }
    }

    static class MeteredStrategy implements NetworkStrategy {

        @Override
        public boolean isDataAllowed(final ConnectivityManager service) {
            return MeteredNetworkCheck.isDataAllowed(service);
        }
    }

    static {
        if (Build.VERSION.SDK_INT >= 16) {
            strategy = new MeteredStrategy();
        } else if (Build.VERSION.SDK_INT >= 13) {
            strategy = new ExtendedWifiStrategy();
        } else if (Build.VERSION.SDK_INT >= 8) {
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
    public static boolean isDataAllowed(final ConnectivityManager service) {
        // Delegate the selection of strategy to version-specific implementers.
        return strategy.isDataAllowed(service);
    }
}
