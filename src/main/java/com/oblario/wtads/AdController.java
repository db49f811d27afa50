package com.oblario.wtads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.oblario.brandboost.BrandBoost;
import com.oblario.brandboost.BrandBoostCallbacks;
import com.oblario.brandboost.GameSpecification;
import com.oblario.brandboost.util.BrandBoostLog;
import com.oblario.wtads.udid.DeviceId;
import com.oblario.wtads.request.ConfigRequest;
import com.oblario.wtads.request.NetworkRequest;

import java.net.URLEncoder;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the collection of ads as well as providing life-cycle support
 * 
 * The AdController class is an AdProvider, BrandBoostFactory, AdViewFactory
 * and InterstitialFactory. It authenticates with the ad network and creates
 * banner views, interstitials and BrandBoost instances from the returned configuration.
 */
public class AdController implements AdProvider, BrandBoostFactory, AdViewFactory, InterstitialFactory
{
    /** The ProviderListener managing this provider */
    private AdProviderManager.ProviderListener callback;
    private String logTag = "com.oblario.brandboost__" + AdController.class.getSimpleName();
    /** The activity object used to create ad content. */
    private Activity activity = null;
    private String gameName;
    private String partnerName;
    private String siteName;
    private String userId;
    private Hashtable<String, String> params;
    private long refreshRate = 30;
    private long minRequestInterval = 5;
    private long defaultBitrate = 400;
    private boolean playFromUrl = true;

    /** True if the ads should be hidden */
    private boolean hidden = false;
    /** The bitrate for video assets, taken from the cellBitrate config value */
    private int bitrate;
    private ViewGroup contentView;
    private RelativeLayout overlay;
    /** True when authenticated. Will be false until generic initialization of ad providers has been conducted. */
    private boolean authenticated = false;
    
    private AdSettings settings;
    
    /** When true, authentication starts as soon as the provider is created, unless configuration is lazy. */
    public static boolean deferUntilReady = true;
    
    /** Metadata for the currently running ad session. This is retrieved from the ad network as part of the authentication process. */
    private JSONObject config;
    private ConfigRequest configRequest;
    private ProviderCallback readyCallback;
    private BrandBoost brandBoost;
    
    /**
     * Create the ad provider
     * 
     * @param gameName
     *            The game identifier
     * @param partnerName
     *            The partner name
     * @param siteName
     *            The site name
     * @param userId
     *            A string identifier for a partner app user account.
     * @param activity
     *            The activity used to create ad content
     * @param params
     *            Additional user information sent with the configuration request
     * @param callback A callback for notifications about the ad provider
     * @return the new provider
     */
    public static AdProvider create(String gameName, String partnerName, String siteName, String userId, Activity activity, Hashtable<String, String> params, final AdProviderManager.ProviderListener callback)
    {
        // Construction may start authentication at once, so the listener can be called before this
        // method returns.
        return new AdController(gameName,partnerName, siteName, userId, activity, params, callback);
    }
    
    /** Instances are obtained through the create method */
    private AdController(String gameName, String partnerName, String siteName, String userId, Activity activity, Hashtable<String, String> params, final AdProviderManager.ProviderListener callback) {
        // Stored before any authentication is attempted, because notifyReady may run during
        // construction and calls this listener.
        this.callback = callback;
        this.activity = activity;
        this.gameName = gameName;
        this.partnerName = partnerName;
        this.siteName = siteName;
        this.userId = userId;
        this.params = params;

        // Authenticate before reporting readiness, unless configuration is loaded lazily.
        if (deferUntilReady && !WTAds.sharedInstance.getDefaultSettings().getLazyConfig()) {
            whenAuthenticated(new CompletionCallback() {
                @Override
                public void onComplete(boolean success) {
                    // The provider is reported ready whether authentication succeeded or failed;
                    // success is not checked here.
                    notifyReady();
                }
            });
        } else {
            notifyReady();
        }
    }
    
    private void notifyReady() {
        callback.onProviderReady(this);
    }
    
    public void setHidden(boolean hidden) { this.hidden = hidden;}

    public void setSettings(AdSettings settings) {
        this.settings = settings;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Shut down the ad system by canceling the configuration request, closing BrandBoost and shutting down the interstitial
     */
    public void shutdown()
    {
        if (configRequest != null) configRequest.cancel();
        closeBrandBoost();
        if (interstitial != null) interstitial.shutdown();
    }
    /**
     * Has no effect.
     */
    public void pause()
    {
    }
    /**
     * Has no effect.
     */
    public void resume()
    {
    }
    
    public static interface CompletionCallback {
        public void onComplete(boolean success);
    }
    private CompletionCallback pendingCallback = null;
    
    /** Perform the requested action when authentication info is available. If it is already available, call immediately. */
    public void whenAuthenticated(CompletionCallback callback) {
        // Once authenticated, every caller is answered at once with true and no new request is
        // made.
        if (authenticated) {
            if (callback != null) callback.onComplete(true);
        } else {
            // Only one caller can wait at a time. A second caller during authentication is
            // answered false at once and not queued, so its action may run before any config
            // exists and must then do without one.
            if (pendingCallback != null) {
                callback.onComplete(false);
            } else {
                // The waiting caller is stored before the request starts, so a result that arrives
                // quickly still finds it.
                pendingCallback = callback;
                authenticate(gameName,partnerName, siteName, params, userId);
            }
        }
    }
    
    private void authenticate(String gameName, String partnerName, String siteName,Hashtable<String,String> userInfo, String userId) {
        // The device id and the hidden flag are read when the request is built; later changes do
        // not affect this request.
        String udid = DeviceId.getId(0);
        configRequest = new ConfigRequest(activity, gameName, partnerName, siteName, userId, userInfo, udid, new NetworkRequest.RequestListener() {
            @Override
            public void onData(Object data) {
                // A null result means the response could not be parsed as a JSON object, and it
                // counts as a failed authentication.
                if (data == null) {
                    BrandBoostLog.error(logTag, "CONFIGURATION INFORMATION NOT IN PROPER JSON FORMAT!");
                    onAuthResult(false);
                } else {
                    config = (JSONObject) data;
                    BrandBoostLog.debug(logTag,
                            "Response JSON from Vex Registration: " + config.toString());
                    onAuthResult(true);
                }
            }
            // Failures are not reported here. The request retries every second instead, so a
            // waiting caller is only released when data arrives.
            @Override
            public void onFailure(Throwable error, String url) { 
            }
        }, hidden);
        // Retries are set after the request object is built; they take effect only if the request
        // reads them on a later attempt.
        configRequest.retryDelaySeconds = 1;
        configRequest.retryEnabled = true;
    }
    
    private void onAuthResult(boolean wasAuthenticated) {
        authenticated = wasAuthenticated;
        if (authenticated) {
            if (config != null) {
                // Config values replace the built-in defaults of 30 seconds refresh, 5 seconds
                // minimum interval and 400 bitrate, but only when the keys are present.
                refreshRate = config.optLong("refreshRateSeconds", refreshRate);
                minRequestInterval = config.optLong("minRequestSeconds", minRequestInterval);
                // Bitrate for mobile networks
                bitrate = (int) config.optLong("cellBitrate", defaultBitrate);
                JSONObject defaultSettings = config.optJSONObject("defaults");
                // A settings object must be given through setSettings before authentication
                // succeeds; otherwise this line fails with a null reference.
                if (defaultSettings != null) settings.applyJson(defaultSettings);
                
                // The ready callback is called at most once and is then cleared.
                if (readyCallback != null) readyCallback.onProviderReady(this);
                readyCallback = null;

                int assetsNeeded = 0;
                // When assets are not lazily loaded, all five assets are requested; otherwise 0
                // asks for none.
                if (!settings.getLazyLoadAssets()) assetsNeeded |= WTAds.ASSET_MRAID_JS | WTAds.ASSET_CLOSE_BUTTON
                        | WTAds.ASSET_FORWARD_BUTTON | WTAds.ASSET_BACK_BUTTON | WTAds.ASSET_REFRESH_BUTTON;
                WTAds.sharedInstance.whenAssetsReady(assetsNeeded, new WTAds.AssetCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // The waiting caller is answered false even after a successful
                        // authentication. Code run from whenAuthenticated must therefore not rely
                        // on the success flag.
                        if (pendingCallback != null) pendingCallback.onComplete(false);
                        pendingCallback = null;
                    }
                });
            }
        } else {
            // A failed authentication releases the waiting caller with false and leaves
            // authenticated false, so the next whenAuthenticated call starts a new request.
            if (pendingCallback != null) pendingCallback.onComplete(false);
            pendingCallback = null;
        }
    }
    
    /**
     * Get a URL for the requested control image.
     * Ids: 0 close button, 1 forward button, 3 refresh button, 5 MRAID script (read from the top level of the config).
     */
    public String getControlImageUrl(int which) {
        String result = null;
        // Returns null until authenticated, for unknown ids, and when a key is missing.
        if (authenticated && config != null) {
            JSONObject controlImages = config;
            // Id 5 is read from the top level of the config; every other id is read from the
            // controlImages object.
            if (which != 5) {
                controlImages = config.optJSONObject("controlImages");
            }
            if (controlImages != null) {
                if (which == 0) {
                    result = controlImages.optString("closeButtonUrl", null);
                } else if (which == 3) {
                    result = controlImages.optString("refreshButtonUrl", null);
                } else if (which == 1) {
                    result = controlImages.optString("forwardButtonUrl", null);
                } else if (which == 3) {
                    result = controlImages.optString("refreshButtonUrl", null);
                } else if (which == 5) {
                    result = controlImages.optString("mraidUrl", null);
                }
            }
        }
        return result;
    }
    
    /**
     * Create a new WebAdView for display. It is also used by createAdView.
     *
     * @return a WebAdView that loads its ad once authentication is available
     */
    public WebAdView newAdView(int adWidth, int adHeight, String placementId, AdViewDelegate delegate, Hashtable<String,String> params)
    {

        // The view is returned at once, and its ad URL is loaded later, once authentication
        // completes.
        WebAdView view = new WebAdView(activity, delegate);
        view.setAdHeight(adHeight);
        view.setAdWidth(adWidth);
        view.placementId = placementId;
        view.hidden = hidden;
        loadAdUrl(view);

        return view;
    }
    
    /** Load the ad using the ad URL from the configuration */
    private void loadAdUrl(final WebAdView view) {
        whenAuthenticated(new CompletionCallback() {
            @Override
            public void onComplete(boolean success) {
                // This runs even when authentication failed: with no config the banner loads nothing.
                if (config == null) return;
                String adUrl = config.optString("adUrl");
                // The **ADSIZE** marker becomes the scaled size, for example "320x50" for a 320 by
                // 50 ad at scale 1.
                adUrl = adUrl.replaceAll("\\*\\*ADSIZE\\*\\*", view.getAdWidth() + "x" + view.getAdHeight());
                view.setRefreshInterval(refreshRate);
                view.setMinRequestInterval(minRequestInterval);
                // The placement id is added with "&" when the URL already has a query and with "?"
                // when it has none.
                if (view.placementId != null) adUrl += separatorFor(adUrl) + "adId=" + URLEncoder.encode(view.placementId);
                view.loadUrl(adUrl);
                // A refresh rate of 0 turns automatic refreshing off. Started once the URL is set:
                // the refresh thread's first run comes at once and would otherwise race loadUrl.
                view.setAutoRequest(refreshRate != 0);
                view.overlay = AdController.this.getOverlay();
            }
        });
    }
    
    private String separatorFor(String url) {
        return url.contains("?") ? "&" : "?";
    }
    
    public RelativeLayout getOverlay() {
        // The overlay is created only once, on first use. If the provider is hidden at that time,
        // the overlay is never attached to the content view.
        if (contentView == null) {
            contentView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
            overlay= new RelativeLayout(activity);
            overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (!hidden) {
                contentView.addView(overlay);
            }
        }
        return overlay;
    }
    
    @Override
    public AdView createAdView(int width, int height, String placementId, AdViewDelegate delegate, Hashtable params)
    {
        return newAdView(width, height, placementId, delegate, params);
    }
    
    private InterstitialAd interstitial;
    
    /**
     * Create an interstitial; any previous interstitial is shut down.
     */
    @Override
    public Interstitial createInterstitial(Activity activity, InterstitialDelegate delegate, Hashtable<String, String> params)
    {
        // A null activity falls back to the provider's own activity.
        if (activity == null) activity = this.activity;
        
        // Only one interstitial is kept at a time; creating another shuts down the previous one.
        if (interstitial != null) interstitial.shutdown();
        interstitial = new InterstitialAd(activity, delegate);
        if (playFromUrl && !interstitial.localOnly) {
            interstitial.setPlayFromUrl(true);
            interstitial.streamingEnabled = true;
        }
        whenAuthenticated(new CompletionCallback() {
            @Override
            public void onComplete(boolean success) {
                // With no config there is no candidate: an empty list reports no ad and shuts down.
                if (config == null) {
                    interstitial.setUrls(new String[0]);
                    return;
                }
                JSONArray urlArray = config.optJSONArray("interstitialUrls");
                String[] urls;
                // A single "interstitialUrl" is used only when there is no "interstitialUrls"
                // array. If that key is also missing, the array holds one empty string.
                if (urlArray == null) {
                    urls = new String[] {config.optString("interstitialUrl")};
                } else {
                    urls = new String[urlArray.length()];
                    for (int x=0; x < urlArray.length(); x++) {
                        urls[x] = urlArray.optString(x);
                    }
                }
                interstitial.setUrls(urls);
                JSONObject defaults = config.optJSONObject("defaults");
                if (defaults != null) interstitial.applySettings(defaults);
                interstitial.loadAd(); // This kicks off the actual ad request
            }
        });
        // The interstitial is returned before its URLs are set; they are set later, once
        // authentication completes.
        return interstitial;
    }
    
    public void closeBrandBoost() {
        if (brandBoost != null) brandBoost.shutdown();
        brandBoost = null;
    }
    
    /* BrandBoostFactory methods -- see BrandBoostFactory for details */
    @Override
    public BrandBoost createBrandBoost(Activity activity, boolean useAutoHover, BrandBoostCallbacks eventHandler) {
        // Only one BrandBoost is kept at a time; the previous one is shut down first.
        closeBrandBoost();
        if (activity == null) activity = this.activity;
        GameSpecification specification = new GameSpecification(partnerName, siteName, gameName);
        brandBoost = new BrandBoost(activity, specification, userId, useAutoHover, eventHandler);
        return brandBoost;
    }
    
    public void setReadyCallback(AdProvider.ProviderCallback callback) {
        readyCallback = callback;
    }
}
