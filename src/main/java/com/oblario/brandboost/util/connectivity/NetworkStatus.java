/*
 * Answers two connectivity questions from the system ConnectivityManager: whether any network
 * reports a connection, logging which one, and whether the active network counts as metered under
 * NetworkPolicy's API-level strategy. Both methods are static and keep no state.
 */
package com.oblario.brandboost.util.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblario.brandboost.util.BrandBoostLog;

public final class NetworkStatus {
    private static final String logTag = "com.oblario.brandboost__" + NetworkStatus.class;

    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean online = false;

        // The loop stops at the first connected network; with no networks it never runs and the
        // result stays false.
        for (NetworkInfo ni : connMgr.getAllNetworkInfo()) {
            online = ni.isConnected();
            if (online) {
                BrandBoostLog.debug(logTag, "Is online with " + ni.getTypeName());
                break;
            }
        }

        if (!online) {
            BrandBoostLog.warn(logTag, "No active network connection");
        }

        return online;
    }

    /**
     * Checks the active network against {@link NetworkPolicy}.
     * 
     * @param ctx
     *            Application context.
     * @return False without a context or connectivity service, otherwise the
     *         result of {@link NetworkPolicy#isActiveNetworkMetered(ConnectivityManager)}.
     */
    public static boolean isActiveNetworkMetered(final Context ctx) {
        boolean metered = false;

        if (ctx != null) {
            final ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                metered = NetworkPolicy.isActiveNetworkMetered(connMgr);
            }
        }
        return metered;
    }
}
