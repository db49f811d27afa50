/*
 * Stand-in for the AdMarvel ad SDK's banner view: a plain ad service, no real ads. The view shows a
 * solid blue ad with its word; a tap expands it (orange) and another tap closes it again.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdMarvelView extends TextView {
    public interface AdMarvelViewListener {
        void onClickAd(AdMarvelView view, String url);

        void onClose();

        void onExpand();

        void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason reason);

        void onReceiveAd(AdMarvelView view);

        void onRequestAd(AdMarvelView view);
    }

    private static final int SHOWN = Color.rgb(20, 90, 190), EXPANDED = Color.rgb(210, 110, 0);

    private AdMarvelViewListener listener;
    private boolean shown, expanded, paused;
    private final ArrayList<Runnable> held = new ArrayList<Runnable>();

    public AdMarvelView(Activity activity) {
        super(activity);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && shown) {
                    expanded = !expanded;
                    setBackgroundColor(expanded ? EXPANDED : SHOWN);
                    if (expanded)
                        listener.onExpand();
                    else
                        listener.onClose();
                }
            }
        });
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    /** The plain service needs no set-up: requests are answered from the start. */
    public static void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
    }

    /** Stops the service: answers not yet delivered are dropped. */
    public static void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
        AdMarvelUtils.MAIN.removeCallbacksAndMessages(null);
    }

    /** While paused, the view's answers are held; resume delivers them. */
    public static void pause(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds, AdMarvelView view) {
        view.paused = true;
    }

    public static void resume(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds, AdMarvelView view) {
        view.paused = false;
        for (Runnable answer : view.held)
            AdMarvelUtils.MAIN.post(answer);
        view.held.clear();
    }

    /** May be called from any thread; the listener hears the request and its answer on the main thread. */
    public void requestNewAd(HashMap<String, Object> params, String partnerId, String siteId, Activity activity) {
        final AdMarvelAd ad = AdMarvelUtils.serve("banner", params, partnerId, siteId);
        AdMarvelUtils.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (paused) {
                    held.add(this);
                    return;
                }
                listener.onRequestAd(AdMarvelView.this);
                if (ad == null) {
                    listener.onFailedToReceiveAd(AdMarvelView.this, AdMarvelUtils.NO_AD_FOUND_CODE,
                            AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                } else {
                    shown = true;
                    expanded = false;
                    setText(ad.text);
                    setBackgroundColor(SHOWN);
                    listener.onReceiveAd(AdMarvelView.this);
                }
            }
        });
    }

    /** The view stops answering and shows nothing more. */
    public void destroy() {
        listener = null;
        held.clear();
        setVisibility(View.GONE);
    }
}
