/*
 * Stand-in for the AdMarvel ad SDK's interstitial activity: a plain ad service, no real ads. It shows
 * the ad full screen (a solid purple page with the ad's word) with a Close button; it reports its
 * launch, and a close by the button or the back key, to the interstitial listener.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdMarvelActivity extends Activity {
    static final String TEXT = "text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout page = new FrameLayout(this);
        TextView ad = new TextView(this);
        ad.setText(getIntent().getStringExtra(TEXT));
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(32);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(120, 30, 140));
        page.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        page.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(page);
        AdMarvelInterstitialAds.listener.onAdmarvelActivityLaunched(this);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        AdMarvelInterstitialAds.listener.onCloseInterstitialAd();
        finish();
    }
}
