/*
 * Marker type for ad providers, with a callback through which one reports that it is ready.
 */
package com.oblario.wtads;

public interface AdProvider {
	static interface ProviderCallback {
		void onProviderReady(AdProvider provider);
	}
}
