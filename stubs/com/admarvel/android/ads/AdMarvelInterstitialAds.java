/*
 * Stand-in for the AdMarvel ad SDK's interstitials: a plain ad service, no real ads. A request is
 * answered through the listener set last; a displayed ad shows full screen in AdMarvelActivity.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class AdMarvelInterstitialAds {
    public interface AdMarvelInterstitialAdListener {
        void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);

        void onAdmarvelActivityLaunched(AdMarvelActivity activity);

        void onClickInterstitialAd(String url);

        void onCloseInterstitialAd();

        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, String publisherId, int errorCode,
                AdMarvelUtils.ErrorReason errorReason);

        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, String publisherId, AdMarvelAd ad);

        void onRequestInterstitialAd();
    }

    static AdMarvelInterstitialAdListener listener;

    /** The numbers are display options of the real SDK; the plain service has one look and takes none. */
    public AdMarvelInterstitialAds(Context context, int... displayOptions) {
    }

    public static void setListener(AdMarvelInterstitialAdListener listener) {
        AdMarvelInterstitialAds.listener = listener;
    }

    /** Plain ads carry no link, so there is nothing to redirect to. */
    public static void setEnableClickRedirect(boolean enable) {
    }

    public void requestNewInterstitialAd(Context context, HashMap<String, Object> params, final String partnerId,
            String siteId, Activity activity) {
        final AdMarvelAd ad = AdMarvelUtils.serve("interstitial", params, partnerId, siteId);
        listener.onRequestInterstitialAd();
        AdMarvelUtils.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (ad == null)
                    listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, partnerId,
                            AdMarvelUtils.NO_AD_FOUND_CODE, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                else
                    listener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, partnerId, ad);
            }
        });
    }

    public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork adNetwork, String publisherId,
            AdMarvelAd ad) {
        activity.startActivity(new Intent(activity, AdMarvelActivity.class).putExtra(AdMarvelActivity.TEXT, ad.text));
    }
}
