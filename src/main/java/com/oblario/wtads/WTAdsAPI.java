/*
 * Declares the public contract of the ad client: delegate and activity access, banner,
 * interstitial and factory creation, lifecycle forwarding, version reporting and shutdown.
 */
package com.oblario.wtads;

import android.app.Activity;

import com.oblario.brandboost.BrandBoost;
import com.oblario.brandboost.BrandBoostCallbacks;

public interface WTAdsAPI
{
	/**
	 * getVersion reports this value unless it equals the placeholder the implementation checks
	 * for.
	 */
	String VERSION = "1.0.8.15";
	
	void setLogLevel(int level);
	
	void setDelegate(WTAdsDelegate delegate);
	WTAdsDelegate getDelegate();
	
	void setActivity(Activity activity);
	Activity getActivity();
	
	enum AdSizes
	{
	  AdSize160x600,
	  AdSize200x200,
	  AdSize250x250,
	  AdSize300x250,
	  AdSize300x50,
	  AdSize320x50,
	  AdSize728x90,
	  AdSize1024x90
	};

	AdView registerAdView(AdSizes size, String adZone, AdViewDelegate adViewDelegate);

	void unregisterAdView(AdView view);
	void unregisterAllAdViews();
	
	BrandBoost brandBoost(boolean useAutoHover, BrandBoostCallbacks callbacks);
	
	
	/**
	 * May return null when no interstitial provider is available.
	 */
	Interstitial interstitial(InterstitialDelegate callbacks, boolean autoLaunch);
	
	void onPause();
	void onResume();
	void onStart();
	void onStop();	
	void onDestroy();	

	String getVersion();
	
	void shutdown();
}
