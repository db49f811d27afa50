/*
 * Builds the enabled ad providers, counts down until each reports ready, and assigns the providers
 * that serve banners, interstitials and brand boosts by numeric id. The primary provider is id 1
 * and the AdMarvel provider id 2; providerListener registers each one and signals readiness once
 * pendingProviders reaches zero after construction. A second callback on the primary provider
 * fills asset URLs and the bitrate and fires an optional assets callback. Banners made here are
 * tracked so they can be paused, resumed and removed together, and start and stop forward to both
 * providers.
 */
package com.oblario.wtads;

import android.app.Activity;

import com.oblario.brandboost.util.BrandBoostLog;

import java.util.ArrayList;
import java.util.Hashtable;

public class AdProviderManager {

	/**
	 * Static, so shared by all managers; the constructor may overwrite both flags.
	 */
	public static boolean primaryProviderEnabled = true;
	public static boolean adMarvelEnabled = false;

	public interface ReadyCallback {
		void onAllReady();
	}
	
	public interface AssetsCallback {
		void onAssetsLoaded();
	}
	
	public interface ProviderListener {
		void onProviderReady(AdProvider provider);
	}
	
	/**
	 * Kept parallel to sizeDimensions: the size at position i has width sizeDimensions[2i] and
	 * height sizeDimensions[2i+1].
	 */
	private static WTAdsAPI.AdSizes[] supportedSizes = new WTAdsAPI.AdSizes[] {
		WTAdsAPI.AdSizes.AdSize1024x90,
		WTAdsAPI.AdSizes.AdSize728x90,
		WTAdsAPI.AdSizes.AdSize320x50,
		WTAdsAPI.AdSizes.AdSize300x250,
		WTAdsAPI.AdSizes.AdSize300x50,
		WTAdsAPI.AdSizes.AdSize250x250,
		WTAdsAPI.AdSizes.AdSize200x200,
		WTAdsAPI.AdSizes.AdSize160x600,		
	};

	private static int[] sizeDimensions = new int[] {
		1024, 90,
		728, 90,
		320, 50,
		300, 250,
		300, 50,
		250, 250,
		200, 200,
		160, 600		
	};
	
	private ReadyCallback readyCallback;
	private AssetsCallback assetsCallback;
	
	/**
	 * Ids match registerProvider calls below: 1 is the primary provider, 2 the AdMarvel provider.
	 */
	public static int defaultBannerProviderId = 1;
	public static int defaultInterstitialProviderId = 1;
	public static int defaultBrandBoostProviderId = 1;
	
	public int bannerProviderId = defaultBannerProviderId;
	public int interstitialProviderId = defaultInterstitialProviderId;
	public int brandBoostProviderId = defaultBrandBoostProviderId;
	
	/**
	 * Six slots, matching getAssetUrl's 0 to 5 range; the primary provider may replace slots 0, 1,
	 * 2, 3 and 5.
	 */
	private String[] assetUrls = new String[] {
		"http://assets.example/img/ios/close_button.png",
		"http://assets.example/img/ios/forward_button.png",
		"http://assets.example/img/ios/back_button.png",
		"http://assets.example/img/ios/refresh_button.png",
		"http://assets.example/img/ios/skip_button.png",
		"http://ads.example/static/js/mraid.js",
	};
	
	private AdController primaryProvider = null;
	private AdMarvelAdProvider adMarvelProvider;
	/**
	 * Enabled providers that have not yet reported ready.
	 */
	private int pendingProviders;
	private InterstitialFactory interstitialProvider = null;
	private AdViewFactory bannerProvider = null;
	private BrandBoostFactory brandBoostProvider = null;
	/**
	 * Used until a provider supplies a bitrate.
	 */
	private int cellBitRate = 400;
	/**
	 * Set only at the end of the constructor, so a provider that reports during construction
	 * decrements the count but cannot fire onAllReady early; the constructor checks afterwards.
	 */
	private boolean started = false;
	private boolean ready = false;
	private boolean assetsLoaded = false;
	
	private ArrayList<AdView> activeBanners = new ArrayList<AdView>();
	
	public AdProviderManager(String gameName, String partnerName, String siteName, String userId, 
			Activity activity, Hashtable<String, String> params, ReadyCallback callback) {
		readyCallback = callback;
        boolean adMarvelPresent = true;
        
        // The SDK is detected by whether one of its classes can be loaded.
        try {
            Class.forName("com.admarvel.android.ads.AdMarvelActivity");
        }
        catch (java.lang.ClassNotFoundException ex) {
            adMarvelPresent = false;
        }
        
        if (!adMarvelPresent) {
    		BrandBoostLog.debug("AdProviderManager", "AdMarvel SDK not present. Defaulting to Acme provider");
            bannerProviderId = 1;
            interstitialProviderId = 1;
            brandBoostProviderId = 1;
            primaryProviderEnabled = true;
            adMarvelEnabled = false;
        }		
		
		// Loading asset URLs needs the primary provider, so it is forced on.
		boolean loadAssetUrls = WTAds.sharedInstance.getDefaultSettings().getLoadAssetUrls();
		if (loadAssetUrls) {
			primaryProviderEnabled = true;
		}
		// Example: both providers enabled gives 2; neither gives 0, and onAllReady then fires at
		// the end of this constructor.
		pendingProviders = (primaryProviderEnabled?1:0) + (adMarvelEnabled?1:0);
		
		if (primaryProviderEnabled) {			
			BrandBoostLog.debug("AdProviderManager", "Processing Acme Ad Provider");
			AdController.deferUntilReady = (bannerProviderId == 1 || interstitialProviderId == 1 || loadAssetUrls);
			primaryProvider = (AdController)AdController.create(gameName, partnerName, siteName,
				userId, activity, params, providerListener);
			// Copies each control image URL the provider offers into the matching slot; a null URL
			// keeps the slot as it is.
			primaryProvider.setReadyCallback(new AdProvider.ProviderCallback() {
				
				@Override
				public void onProviderReady(AdProvider provider) {
					String url = primaryProvider.getControlImageUrl(0);
					if (url != null) {
						assetUrls[0] = url;
					}
					url = primaryProvider.getControlImageUrl(3);
					if (url != null) {
						assetUrls[3] = url;
					}
					url = primaryProvider.getControlImageUrl(1);
					if (url != null) {
						assetUrls[1] = url;
					}
					url = primaryProvider.getControlImageUrl(2);
					if (url != null) {
						assetUrls[2] = url;
					}
					url = primaryProvider.getControlImageUrl(5);
					if (url != null) {
						assetUrls[5] = url;
					}
					
					cellBitRate = primaryProvider.getBitrate();
					assetsLoaded = true;
					if (assetsCallback != null) {
						assetsCallback.onAssetsLoaded();
					}
					// Cleared so one registered callback fires at most once.
					assetsCallback = null;
				}
			});
		}
		
		if (adMarvelEnabled) {
			BrandBoostLog.debug("AdProviderManager", "Processing AdMarvel Ad Provider");
			adMarvelProvider = (AdMarvelAdProvider)AdMarvelAdProvider.createProvider(gameName, partnerName, 
				siteName, userId, activity, params, providerListener);
		}
		
		// The AdMarvel provider reports from its own constructor, so the count may already be zero
		// here.
		started = true;
		if (started && pendingProviders <= 0) {
			ready = true;
			readyCallback.onAllReady();
		}
	}

	public boolean isAssetsLoaded() {
		return assetsLoaded;
	}
	
	/**
	 * The callback runs from the primary provider's ready callback, which clears it afterwards;
	 * this needs a primary provider.
	 */
	public void waitForAssets(AssetsCallback callback) {
		assetsCallback = callback;
		primaryProvider.whenAuthenticated(null);
	}
	
	/**
	 * A provider fills each role whose configured id equals providerID and whose interface it
	 * implements, so with all ids at 1 the AdMarvel provider is never assigned a role.
	 */
	void registerProvider(AdProvider provider, int providerID) {
		if (bannerProviderId == providerID && provider instanceof AdViewFactory) {
			bannerProvider = (AdViewFactory) provider;
		}
		if (interstitialProviderId == providerID && provider instanceof InterstitialFactory) {
			interstitialProvider = (InterstitialFactory) provider;
		}
		if (brandBoostProviderId == providerID && provider instanceof BrandBoostFactory) {
			brandBoostProvider = (BrandBoostFactory) provider;
		}
	}

	/**
	 * Each ready provider is registered under its fixed id and lowers the pending count;
	 * onAllReady fires only after construction has finished.
	 */
	ProviderListener providerListener = new ProviderListener() {
		
		@Override
		public void onProviderReady(AdProvider provider) {
			if (provider instanceof AdController) {
				cellBitRate = ((AdController)provider).getBitrate();
				registerProvider(provider, 1);
			}
			if (provider instanceof AdMarvelAdProvider) {
				registerProvider(provider, 2);
			}
			
			pendingProviders--;
			
			if (started && pendingProviders <= 0) {
				ready = true;
				readyCallback.onAllReady();
			}
		}
	};
	
	public AdView createBanner(WTAdsAPI.AdSizes adSize, String placementID, AdViewDelegate delegate) {
		// Returns null when not ready, when no banner provider is registered, or when the size is
		// not supported. Example: AdSize320x50 is at position 2, so sizeIndex is 4, giving width
		// 320 and height 50.
		AdView adView = null;
		int sizeIndex;
		if (ready && bannerProvider != null && (sizeIndex = indexOfSize(adSize)) != -1) {
			adView = bannerProvider.createAdView(sizeDimensions[sizeIndex], sizeDimensions[sizeIndex+1], 
				placementID, delegate, null);
			activeBanners.add(adView);
		}
		
		return adView;
	}
	
	public void removeBanner(AdView adView) {
		if (adView != null) {
			adView.shutdown();
			activeBanners.remove(adView);
		}
	}
	
	public void removeAllBanners() {
		// Walks backwards because removeBanner takes each banner out of the list being walked.
		for (int x = activeBanners.size() - 1;x >= 0;--x) {
			AdView adView = activeBanners.get(x);
			removeBanner(adView);
		}
	}
	
	/**
	 * Returns the offset into sizeDimensions (position times 2), not the position itself.
	 */
	private int indexOfSize(WTAdsAPI.AdSizes size) {
		int index = 0;
		for (WTAdsAPI.AdSizes sizeVal : supportedSizes) {
			if (sizeVal == size) {
				return index*2;
			}
			++index;
		}
		return -1;
	}

	public int getCellBitRate() {
		return cellBitRate;		
	}

	public AdController getPrimaryProvider() {
		return primaryProvider;
	}

	public InterstitialFactory getInterstitialProvider() {
		return interstitialProvider;
	}
	
	public BrandBoostFactory getBrandBoostProvider() {
		return brandBoostProvider;
	}
	
	/**
	 * Banners are shut down before their providers.
	 */
	public void destroy() {
		removeAllBanners();
		
		if (primaryProvider != null) {
		    primaryProvider.shutdown();
		}
		if (adMarvelProvider != null) {
            adMarvelProvider.shutdown();
        }
	}

	public void pauseBanners() {
		for (AdView v : activeBanners) {
			v.onPause();
		}		
	}

	public void resumeBanners() {
		for (AdView v : activeBanners) {
			v.onResume();
		}		
	}

	public void stop() {
		// Runs whether or not the manager is ready, unlike start.
		if(primaryProvider!=null)
			primaryProvider.pause();
		if(adMarvelProvider!=null)
			adMarvelProvider.stop();
	}
	public void start(){
		if(ready && primaryProvider!=null)
			primaryProvider.resume();
		if(ready && adMarvelProvider!=null)
			adMarvelProvider.start();
	}

	/**
	 * Ids outside 0 to 5 give null.
	 */
	public String getAssetUrl(int urlId) {
		if (urlId < 0 || urlId > 5) {
			return null;
		} else {
			return assetUrls[urlId];
		}
	}
}
