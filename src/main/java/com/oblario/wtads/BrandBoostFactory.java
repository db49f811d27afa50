/*
 * Makes a BrandBoost for an activity, with an option for auto-hover and a callback object for its
 * events.
 */
package com.oblario.wtads;

import android.app.Activity;

import com.oblario.brandboost.BrandBoost;
import com.oblario.brandboost.BrandBoostCallbacks;

public interface BrandBoostFactory {
	BrandBoost createBrandBoost(Activity activity, boolean useAutoHover, BrandBoostCallbacks callback);
}
