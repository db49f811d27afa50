package com.oblario.brandboost.util.connectivity;

import android.net.ConnectivityManager;

/**
 * Implementer of {@link ConnectivityManager#isActiveNetworkMetered()}.
 * 
 * <p>
 * Requires API level 16 or greater.
 * </p>
 */
public final class MeteredNetworkCheck {

    /**
     * Call only on API 16 or later; NetworkPolicy picks this check only there.
     */
    public static boolean isActiveNetworkMetered(final ConnectivityManager service) {
        return service.isActiveNetworkMetered();
    }
}
