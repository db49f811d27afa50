/*
 * Makes a banner view of the given pixel size for a placement, reporting its events to the
 * delegate.
 */
package com.oblario.wtads;

import java.util.Hashtable;

public interface AdViewFactory {
	AdView createAdView(int width, int height, String placementID, AdViewDelegate delegate, Hashtable<String, String>params);
}
