/*
 * Makes an interstitial for an activity and extra params, reporting its events to the delegate.
 */
package com.oblario.wtads;

import android.app.Activity;

import java.util.Hashtable;

public interface InterstitialFactory {
	Interstitial createInterstitial(Activity activity, InterstitialDelegate delegate, Hashtable<String, String>params);
}
