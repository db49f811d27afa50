/*
 * Stand-in for the AdMarvel ad SDK: a plain ad service inside the app, no real ads and no network.
 * Every request is logged under the tag "AdMarvel" (with its targeting params) and answered on the
 * main thread with a plain ad, or with NO_AD_FOUND while noAd is on.
 */
package com.admarvel.android.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AdMarvelUtils {
    public enum SDKAdNetwork { ADMARVEL }

    public enum ErrorReason { NO_AD_FOUND }

    /** Stand-in only: while true (a user's or a test's "no ad"), every request is answered NO_AD_FOUND. */
    public static boolean noAd = false;

    static final String TAG = "AdMarvel";
    static final int NO_AD_FOUND_CODE = 204;
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static int served = 0;

    /** Logs a request and picks its answer: the next plain ad, or null for NO_AD_FOUND. */
    static synchronized AdMarvelAd serve(String kind, Map<String, Object> params, String partnerId, String siteId) {
        AdMarvelAd ad = noAd ? null : new AdMarvelAd("AdMarvel " + kind + " " + ++served);
        Log.i(TAG, kind + " request partner=" + partnerId + " site=" + siteId + " params="
                + new TreeMap<String, Object>(params) + " -> " + (ad == null ? ErrorReason.NO_AD_FOUND : ad.text));
        return ad;
    }
}
