/*
 * Stand-in for the AdMarvel ad SDK's video interstitial activity: a plain ad service, no real ads.
 * The plain service serves no video ads, so it never starts this activity; the type is the one the
 * interstitial listener's launch report names.
 */
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
