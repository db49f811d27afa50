/*
 * Adapts the AdMarvel SDK to the program's provider interfaces, making banner views and
 * interstitials. Construction merges caller parameters with defaults into a base targeting map,
 * including a semicolon-joined "u" string, and then reports readiness to the manager's listener
 * before returning. Each banner or interstitial clones that map, adds its own entries and requests
 * an ad with the partner key and a placement chosen by screen size. The interstitial delegate is
 * one field shared by the provider and its interstitials, so the latest createInterstitial or
 * setDelegate call decides who hears events. start and stop initialize and uninitialize the SDK
 * view class, and shutdown uninitializes it once and ends the current interstitial.
 */
package com.oblario.wtads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;

import com.oblario.brandboost.util.BrandBoostLog;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AdMarvelAdProvider implements AdProvider, AdViewFactory, InterstitialFactory {
	/**
	 * Partner key sent with every banner and interstitial request.
	 */
	private final String appKey = "YOUR_ADMARVEL_PARTNER_ID";
	/**
	 * getPlacementId picks this placement or the tablet one below by screen diagonal.
	 */
	private final String phonePlacementId = "YOUR_PHONE_SITE_ID";
	private final String tabletPlacementId = "YOUR_TABLET_SITE_ID";
	/**
	 * Created in the constructor; createInterstitial creates it again only if it is null.
	 */
	private AdMarvelInterstitialAds adMarvelInterstitials;
	/**
	 * Shared with every AdMarvelInterstitial, which reads it for callbacks and can replace it
	 * through setDelegate.
	 */
	private InterstitialDelegate interstitialDelegate;
	
	/**
	 * Base targeting map filled once by buildParams; banners and interstitials clone it instead of
	 * changing it.
	 */
	private HashMap<String, Object> extraParams;
	private Activity activity;
	
    private String gameName;
    private String partnerName;
	private String siteName;
    private String userId;
	/**
	 * Makes shutdown run its steps only once.
	 */
	private boolean shutDown = false;
	/**
	 * Set on the first getPlacementId call and reused, so the phone or tablet choice is fixed for
	 * this provider's life.
	 */
	private String cachedPlacementId = null;
	/**
	 * Most recently created interstitial; shutdown ends only this one.
	 */
	private AdMarvelInterstitial interstitial;
	
	/**
	 * Static entry point for the manager, since the constructor is private.
	 */
	public static AdProvider createProvider(String gameName, String partnerName, String siteName, String userID, 
			Activity activity, Hashtable<String, String> params, AdProviderManager.ProviderListener callback) {
		return new AdMarvelAdProvider(gameName, partnerName, siteName, userID, 
				activity, params, callback);
	}

    /**
     * Every banner and interstitial request uses this placement, whatever placement ID a banner
     * was created with.
     */
    public String getPlacementId()
    {
        if (cachedPlacementId == null)
                cachedPlacementId = (isTablet() ? tabletPlacementId : phonePlacementId);
        return cachedPlacementId;
    }    
	
    /**
     * Measures the physical diagonal in inches. Example: 1280x800 pixels at 160 dpi gives 8 by 5
     * inches, sqrt(64 + 25) ≈ 9.4, so a tablet; 1080x1920 at 440 dpi gives about 2.45 by 4.36
     * inches, ≈ 5.0, so a phone. Dividing an int by the float dpi keeps the fraction.
     */
    public boolean isTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

        // if the screen measures 6.5" or more diagonally, consider it a tablet
        double screenSize = Math.sqrt(x + y);
        return screenSize >= 6.5;
    }

	/**
	 * onProviderReady runs inside this constructor, so the manager's listener registers the
	 * provider before createProvider has returned it.
	 */
	private AdMarvelAdProvider(String gameName, String partnerName, String siteName, String userID, 
			Activity activity, Hashtable<String, String> params, AdProviderManager.ProviderListener callback) {
		this.activity = activity;
		
		this.gameName = gameName;
		this.partnerName = partnerName;
		this.siteName = siteName;
		this.userId = userID;
		
		// Needs gameName, partnerName, siteName and userId set first, since buildParams reads
		// those fields.
		buildParams(params);
		// Built up front so createInterstitial normally reuses this requester.
		this.adMarvelInterstitials = new AdMarvelInterstitialAds(this.activity, 0, 0, -1, 0);
		
		callback.onProviderReady(this);
	}
	
	/**
	 * Adds each default key only when the caller did not supply it, then adds every caller entry,
	 * so caller values win and each key lands in the map once. Each entry is also appended to one
	 * "u" string. Example: with no caller params, gameName "G" and partnerName "P", the string
	 * starts "gn=G;pn=P;sn=...".
	 */
	private void buildParams(Hashtable<String, String> params) {
		extraParams = new HashMap<String, Object>();
        // A null table is treated as empty so the lookups below need no null checks.
        if (params == null) {
        	params = new Hashtable<String, String>();
        }
        
        String dp = WTAds.sharedInstance.getDefaultSettings().getDp();
        String gt = WTAds.sharedInstance.getDefaultSettings().getGameType();
        StringBuilder userParams = new StringBuilder();
        
        // A caller's own "u" text starts the combined string as given, without encoding.
        if (params.get("u") != null) {
        	userParams.append(params.get("u"));
        }
        if (params.get("gn") == null) {
            addParam(userParams, extraParams, "gn", gameName);
        }
        if (params.get("pn") == null) {
            addParam(userParams, extraParams, "pn", partnerName);
        }
        if (params.get("sn") == null) {
            addParam(userParams, extraParams, "sn", siteName);
        }
        if (params.get("dp") == null && dp != null) {
            addParam(userParams, extraParams, "dp", dp);
        }
        if (params.get("gt") == null && gt != null) {
            addParam(userParams, extraParams, "gt", gt);
        }
        if (params.get("c") == null) {
            addParam(userParams, extraParams, "c", WTAds.getLocale());
        }
        if (params.get("uid") == null) {
            addParam(userParams, extraParams, "uid", userId);
        }
        if (params.get("udid") == null) {
            addParam(userParams, extraParams, "udid",  WTAds.udid(0));
        }
        if (params.get("clv") == null) {
            addParam(userParams, extraParams, "clv", WTAds.sharedInstance.getVersion());
        }
        if (params.get("mdt") == null) {
            addParam(userParams, extraParams, "mtd", "android");
        }
        
        // Caller entries go in after the defaults, in the table's enumeration order.
        addParams(userParams, extraParams, params);
        // A null builder stores the combined string in the map only, replacing any "u" value
        // addParams put there.
        addParam(null, extraParams, "u", userParams.toString());
	}
	
	/**
	 * Hashtable key order is unspecified, so the order of caller entries in the "u" string is too;
	 * a null table adds nothing.
	 */
	private void addParams(StringBuilder sb, HashMap<String, Object> target, Hashtable<String, String> params) {
		if (params != null) {
			Enumeration<String> e = params.keys();
	        while (e.hasMoreElements()) {
	        	String key = e.nextElement();
	        	addParam(sb, target, key, params.get(key));
	        }
        }
	}
	
	/**
	 * A null value is stored and encoded as an empty string. With a builder, a ";" goes in only
	 * when it already has text, and key and value are URL-encoded: key "sn" with value "my site"
	 * appends "sn=my+site". Without a builder only the map changes.
	 */
	private void addParam(StringBuilder sb, HashMap<String, Object> target, String key, String value) {
		if (value == null) {
			value = "";
		}
        target.put(key, value);
        
        if (sb != null) {
	        if (sb.length() > 0)
	            sb.append(";");
	
	        sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(value));
	    }
	}	
	
	public void shutdown()
	{
		if (!shutDown)
		{
			shutDown = true;
			if (interstitial != null)
				interstitial.shutdown();
			AdMarvelView.uninitialize(activity, null);
		}
	}	
	/**
	 * Failures are logged and not rethrown, so a failed initialize leaves the caller running.
	 */
	public void start(){
		try {
			AdMarvelView.initialize(activity, null);
		}
		catch (Exception ex) {
			BrandBoostLog.error("AdMarvelAdProvider", "Error initializing AdMarvelView class in Start");
			BrandBoostLog.error("AdMarvelAdProvider", ex.getStackTrace().toString());
		}
	}
	
	public void stop(){
		try {
			AdMarvelView.uninitialize(activity, null);
		}
		catch (Exception ex) {
			BrandBoostLog.error("AdMarvelAdProvider", "Error uninitializing AdMarvelView class in Stop");
			BrandBoostLog.error("AdMarvelAdProvider", ex.getStackTrace().toString());
		}
	}
	
	/**
	 * The banner sends its first request from inside its constructor.
	 */
	@Override
	public AdView createAdView(int width, int height, String placementID, AdViewDelegate delegate, Hashtable<String, String>auxParams) {
		return new AdMarvelBanner(activity, width, height, placementID, delegate, auxParams);
	}	
	
	/**
	 * Asks for one interstitial when built, keeps the network, publisher and ad from the receive
	 * callback so launch can show them, and tracks the SDK activities it starts so close or
	 * shutdown can finish them. After shutdown, destroyed makes later callbacks do nothing or
	 * close what they start.
	 */
	private class AdMarvelInterstitial implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener, Interstitial  {

		Activity activity;
		AdMarvelUtils.SDKAdNetwork adNetwork;
		String publisherId;
		AdMarvelAd ad;
		AdMarvelVideoActivity videoActivity = null;
		AdMarvelActivity displayActivity = null;
		boolean autoLaunch = false;
		boolean destroyed = false;
		boolean shutDown = false;
		
        /**
         * A null activity falls back to the provider's. setListener is called on the SDK class,
         * not on an instance, so the newest interstitial gets the SDK's interstitial callbacks.
         */
        public AdMarvelInterstitial(Activity activity, Hashtable<String, String> params) throws Exception {
			if (activity == null) {
				activity = AdMarvelAdProvider.this.activity;
			}
			this.activity = activity;

			AdMarvelInterstitialAds.setListener(this);
			AdMarvelInterstitialAds.setEnableClickRedirect(true);
            
            // Cloning keeps per-interstitial params out of the base map; these extra params go
            // into the map only, not into its "u" string.
            HashMap<String, Object> targetParams = (HashMap<String, Object>) extraParams.clone();
            addParams(null, targetParams, params);

			adMarvelInterstitials.requestNewInterstitialAd(activity, targetParams, 
                appKey, getPlacementId(), activity);
		}
		
        /**
         * Finishes any ad activity still open and sets destroyed, so ad activities that launch
         * later are finished at once.
         */
        @Override
        public void shutdown() {
        	if (!shutDown)
        	{
        		shutDown = true;
        		if (videoActivity != null)
        			videoActivity.finish();
        		videoActivity = null;
        		
        		if (displayActivity != null)
        			displayActivity.finish();
        		displayActivity = null;
        		
        		destroyed = true;
        	}
        }
        
		/**
		 * Needs onReceiveInterstitialAd to have stored the ad first; otherwise the stored fields
		 * are still null when passed to displayInterstitial. The app is paused here and resumed in
		 * onCloseInterstitialAd.
		 */
		@Override
		public void launch() {

			if (interstitialDelegate != null) {
				interstitialDelegate.interstitialWillDisplay();
			}		
			WTAds.sharedInstance.pauseApp();
			adMarvelInterstitials.displayInterstitial(activity, adNetwork, publisherId, ad);
		}

		@Override
		public boolean getPlayFromUrl() {
			return true;
		}

		@Override
		public void setPlayFromUrl(boolean onOff) {
			// do nothing
		}

		@Override
		public boolean getAutoLaunch() {
			return autoLaunch;
		}

		@Override
		public void setAutoLaunch(boolean onOff) {
			autoLaunch = onOff;
		}

		@Override
		public Context getActivity() {
			return activity;
		}

		@Override
		public void setActivity(Context context) {
			activity = (Activity) context;
		}

		@Override
		public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity launchedActivity) {
			// A video activity that launches after shutdown is closed at once, as a display one is.
			if (destroyed)
				launchedActivity.finish();
			else
			{
				BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel Video Interstitial Ad launched.");
				// Kept so onCloseInterstitialAd or shutdown can finish it.
				videoActivity = launchedActivity;
			}
		}

		@Override
		public void onAdmarvelActivityLaunched(AdMarvelActivity launchedActivity) {
			if (destroyed)
				launchedActivity.finish();
			else
			{
				BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel Display Interstitial Ad launched.");		
				// Kept so onCloseInterstitialAd or shutdown can finish it.
				displayActivity = launchedActivity;
			}
		}
		
		@Override
		public void onClickInterstitialAd(String url) {
			BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel interstitial ad clicked directed to url " + (url == null ? "(none)" : url));
			
		}

		@Override
		public void onCloseInterstitialAd() {
			BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel interstitial ad closed");
			
			if (interstitialDelegate != null) {
				interstitialDelegate.interstitialClosing(InterstitialDelegate.InterstitialClosedReasonSuccess);
			}
			
			if (videoActivity != null)
				videoActivity.finish();
			if (displayActivity != null)
				displayActivity.finish();
			
			videoActivity = null;
			displayActivity = null;
			
			if (interstitialDelegate != null) {
				interstitialDelegate.interstitialDidHide();
			}

			WTAds.sharedInstance.resumeApp();
		}

		@Override
		public void onFailedToReceiveInterstitialAd(
				AdMarvelUtils.SDKAdNetwork adNetwork, String publisherId, int errorCode,
				AdMarvelUtils.ErrorReason errorReason) {
			if (!destroyed)
			{
				BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel Interstitial Ad request failed with adNetwork=" 
					+ (adNetwork == null ? "(null)" : adNetwork.toString())
					+ ", publisher ID=" + (publisherId == null ? "(null)" : publisherId)
					+ ", errorCode=" + errorCode + ", and errorReason=" + errorReason.toString());
	
				if (interstitialDelegate != null) {
					interstitialDelegate.interstitialAdNotAvailable();
				}
			}
		}

		@Override
		public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork,
				String publisherId, AdMarvelAd ad) {
			if (!destroyed)
			{
				BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel Interstitial Ad received with adNetwork=" + adNetwork.toString() + " and publisher ID=" + publisherId);
				this.adNetwork = adNetwork;
				this.publisherId = publisherId;
				this.ad = ad;
				
				if (interstitialDelegate != null) {
					interstitialDelegate.interstitialReady();
				}
				if (autoLaunch) {
					launch();
				}
			}
		}

		@Override
		public void onRequestInterstitialAd() {
			if (!destroyed)
			{
				BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel Interstitial Ad requested");		
			}
		}

		@Override
		public void setDelegate(InterstitialDelegate del) {
			interstitialDelegate = del;
		}

	}	
	
	@Override
	public Interstitial createInterstitial(Activity activity, InterstitialDelegate delegate, Hashtable<String, String>params) {
		if (activity == null) {
			activity = this.activity;
		}				
		interstitialDelegate = delegate;
		if(adMarvelInterstitials == null){
			adMarvelInterstitials = new AdMarvelInterstitialAds(activity, 0, 0, -1, 0);
		}
		
		try
		{
			interstitial = new AdMarvelInterstitial(activity, params);
		}
		catch (Exception ex)
		{
			BrandBoostLog.error("AdMarvelAdProvider", "Error while creating AdMarvel interstitial ad:");
			BrandBoostLog.error("AdMarvelAdProvider", ex.getStackTrace().toString());
			return null;
		}
		
		return interstitial;
	}
	
	/**
	 * Wraps one AdMarvelView with its own copy of the targeting params, and can re-request ads on
	 * a fixed schedule on a background executor while not paused.
	 */
	private class AdMarvelBanner implements AdMarvelView.AdMarvelViewListener, AdView, Runnable {
		AdViewDelegate delegate;
		Activity activity;
		AdMarvelView adView;
		boolean autoRequest;

		int width;
		int height;
		
		private ScheduledThreadPoolExecutor scheduler = null;
		
		/**
		 * Seconds between automatic requests; read only when auto-request is turned on, so
		 * changing it later leaves a running schedule as it was.
		 */
		long retryInterval = 30;	
		String placementId;
		boolean paused = false;
		HashMap<String, Object> params;
		boolean destroyed = false;
		
		/**
		 * Extends the "u" string with custom params, then size and ad ID. Example: width 320,
		 * height 50, placement "top" makes it end "height=50;width=320;adId=top". buildParams
		 * always stores "u", so the get below finds it.
		 */
		public AdMarvelBanner(Activity activity, int width, int height, String placementID, AdViewDelegate delegate, Hashtable<String, String>customParams) {
			placementId = placementID;
			this.delegate = delegate;
			this.activity = activity;
			adView = new AdMarvelView(activity);
            adView.setListener(this);
			this.width = width;
			this.height = height;

            params = (HashMap<String, Object>)extraParams.clone();
            StringBuilder sb = new StringBuilder();
            String u = params.get("u").toString();
            if (u != null && u.length() > 0)
                sb.append(u);
            addParams(sb, params, customParams);
            addParam(sb, params, "height", "" + height);
            addParam(sb, params, "width", "" + width);
            addParam(sb, params, "adId", placementID);
            // Set last because addParams and addParam also wrote their entries to the map; this
            // keeps only the combined string under "u".
            params.put("u", sb.toString());

			// The first request is sent at once, before a caller can turn auto-request on.
			requestAd();
		}

		@Override
		public View getView() {
			return adView;
		}
		
		@Override
		public boolean getAutoRequest() {
			return autoRequest;
		}

		@Override
		public void setAutoRequest(boolean onOff) {
			if (onOff != autoRequest) {
	            autoRequest = onOff;
	            if (autoRequest) {
	            	scheduler = new ScheduledThreadPoolExecutor(5);
	            	scheduler.scheduleAtFixedRate(this, 0, retryInterval, TimeUnit.SECONDS);
	            }
	            else {
	            	// remove(this) cannot match the wrapped periodic task, so stop the executor itself
	            	scheduler.shutdown();
	            }
	        }
		}

		@Override
		public long getRetryInterval() {
			return retryInterval;
		}

		@Override
		public void setRetryInterval(long seconds) {
			retryInterval = seconds;
            
		}

		@Override
		public void run() {
	        if (autoRequest && !paused) {
	        	requestAd();
	        }
		}

		@Override
		public String getState() {
			return "default";
		}

		@Override
		public String getPlacementID() {
			return placementId;
		}

		@Override
		public int getAdWidth() {
			return (int) WTAds.scaleDimension(adView, width);
		}

		@Override
		public int getAdHeight() {
			return (int) WTAds.scaleDimension(adView, height);
		}

		@Override
		public void requestAd() {
			adView.requestNewAd(params, appKey, getPlacementId(), activity);
		}

		@Override
		public void shutdown() {
			if (!destroyed)
			{
				destroyed = true;
				if (scheduler != null) {
		        	scheduler.shutdown();
		        }
				
				scheduler = null;
				adView.destroy();
				adView = null;
			}
		}

		@Override
		public void onPause() {
			paused = true;
            AdMarvelView.pause(AdMarvelAdProvider.this.activity, null, adView);
		}

		@Override
		public void onResume() {
			paused = false;
            AdMarvelView.resume(AdMarvelAdProvider.this.activity, null, adView);
		}

		@Override
		public void onClickAd(AdMarvelView view, String url) {
			BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel Display ad clicked on.");
		}

		@Override
		public void onClose() {
			BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel Display Ad Closed");
			if (delegate != null) {
				delegate.adWillCollapse(this);
			}			
			if (delegate != null) {
				delegate.adDidCollapse(this);
			}
		}

		@Override
		public void onExpand() {
			BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel Display Ad Expanded");
			if (delegate != null) {
				delegate.adWillExpand(this);
			}
			if (delegate != null) {
				delegate.adDidExpand(this);
			}
		}

		@Override
		public void onFailedToReceiveAd(AdMarvelView view, int errorCode,
				AdMarvelUtils.ErrorReason errorReason) {
			BrandBoostLog.error("AdMarvelAdProvider", "AdMarvel Display Ad failed to retrieve ad: (" + errorCode + ") Reason: " + errorReason.toString());
			if (delegate != null) {
				delegate.adRequestDidFail(this, new Throwable(errorReason.toString() + errorReason));
			}
			if (delegate != null && errorReason == AdMarvelUtils.ErrorReason.NO_AD_FOUND) {
				delegate.adNotAvailable(this);
			}
		}

		@Override
		public void onReceiveAd(AdMarvelView view) {
			BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel Display Ad received");
			if (delegate != null) {
				delegate.adRequestDidSucceed(this);
			}
			if (delegate != null) {
				delegate.adWillDisplay(this);
			}
		}

		@Override
		public void onRequestAd(AdMarvelView view) {
			BrandBoostLog.debug("AdMarvelAdProvider", "AdMarvel Display Ad Requested");
			if (delegate != null) {
				delegate.adRequestWillBegin(this);
			}
		}
	}
}
