/*
 * Acts as the entry point an app uses to reach ad services. The constructor stores itself in
 * sharedInstance, checks network permissions, then starts two asynchronous jobs: the device id
 * lookup and the AdProviderManager setup. checkReady calls delegate.wtadsReady() once both jobs
 * have finished and the constructor has returned. Banner, interstitial and factory requests go to
 * the AdProviderManager, and lifecycle calls reach it only after readiness. whenAssetsReady
 * downloads the script and button images into static fields, tracking results in the loadedAssets
 * and assetErrors bit masks, and shutdown cancels pending downloads and runs at most once per
 * instance.
 */
package com.oblario.wtads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.oblario.brandboost.AppContext;
import com.oblario.brandboost.BrandBoost;
import com.oblario.brandboost.BrandBoostCallbacks;
import com.oblario.brandboost.util.BrandBoostLog;
import com.oblario.brandboost.util.WtLocale;
import com.oblario.wtads.udid.DeviceId;
import com.oblario.wtads.request.ImageRequest;
import com.oblario.wtads.request.NetworkRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONObject;

public class WTAds implements WTAdsAPI
{
    @SuppressWarnings("unused")
	private static final String TAG = "com.oblario.brandboost__" + WTAds.class.getSimpleName();
    
    /**
     * Indexes into buttonImages and buttonLoaders; BUTTON_COUNT sizes both arrays, so a new button
     * needs an index below a raised count.
     */
    public static final int CLOSE_BUTTON = 0;
    public static final int BACK_BUTTON = 1;
    public static final int REFRESH_BUTTON = 2;
    public static final int FORWARD_BUTTON = 3;

    public static final int BUTTON_COUNT = 4;

    /**
     * Bit flags for the assets argument of whenAssetsReady and for the loadedAssets and
     * assetErrors masks. Each is a distinct power of two, so they combine with |; for example
     * ASSET_CLOSE_BUTTON | ASSET_BACK_BUTTON is 0x0A.
     */
    public static final int ASSET_MRAID_JS = 0x01;
    public static final int ASSET_CLOSE_BUTTON = 0x02;
    public static final int ASSET_FORWARD_BUTTON = 0x04;
    public static final int ASSET_BACK_BUTTON = 0x08;
    public static final int ASSET_REFRESH_BUTTON = 0x10;

    public static final String CONFIGURATION_URL = "http://ads.adnetwork.example/mobile/config";

    public static final boolean DEVELOPER_REDIRECT = true;
    public static final String DEVELOPER_REDIRECT_SITE = "http://assets.adnetwork.example/sites/dev_test/index.html";

    public static final boolean IS_DEBUG = false;
    public static final boolean USE_DEVELOPER_REDIRECT = false;
    
    public static final boolean OBLARIO_ADS_ONLY = true;
    public static final boolean USE_OBLARIO_ADS = false;
    public static final String OBLARIO_CONFIGURATION_URL = "http://ads.adnetwork.example/mobile/config";

    /**
     * Assigned by every full constructor call and set to null by shutdown, so it holds the newest
     * instance, or null before construction and after shutdown.
     */
    public static WTAds sharedInstance = null;

    private WTAdsDelegate delegate;
    /**
     * Static, so a bit set through one instance stays set, and later whenAssetsReady calls on any
     * instance skip that asset.
     */
    private static int loadedAssets;
    /**
     * Unlike loadedAssets, this is cleared at the start of each whenAssetsReady call, so a failed
     * asset is downloaded again on the next request.
     */
    private int assetErrors;
    /**
     * Written by the image download callbacks at the button constant's index; an entry stays null
     * until its download succeeds.
     */
    private static Bitmap[] buttonImages = new Bitmap[BUTTON_COUNT];
    /**
     * Null until the first script download returns; an empty string after a failed write,
     * otherwise the absolute path of the written file.
     */
    private static String mraidJavascriptPath = null;

    /**
     * Holds pending image downloads so shutdown can cancel them; each download callback clears its
     * own slot.
     */
    private ImageRequest[] buttonLoaders = new ImageRequest[BUTTON_COUNT];
    private NetworkRequest mraidLoader;

    public boolean isTestMode = false;
    /**
     * Nesting depth of pauseApp calls; only the change from 0 to 1 and back to 0 reaches the
     * delegate.
     */
    private int pauseCount = 0;

    private Context activity;
    private AdSettings defaultSettings;
    private String udid;
    /**
     * Replaced by adProviderManager.getCellBitRate() once ready; 400 is only what callers see
     * before that.
     */
    private int cellBitRate = 400;
    /**
     * Set once by checkReady; onPause, onResume, onStart and onStop do nothing while it is false.
     */
    private boolean ready = false;

	public AdProviderManager adProviderManager = null;
	/**
	 * providersReady and udid are filled by asynchronous callbacks, and constructed marks the end
	 * of the constructor; checkReady needs all three.
	 */
	private boolean providersReady = false;
	private boolean constructed = false;
	/**
	 * Guards shutdown so a second call, such as onDestroy after an explicit shutdown, does
	 * nothing.
	 */
	private boolean shutDown = false;

	/**
	 * The shorter constructors fill in a null default-settings string and a false test mode, and
	 * all of them end in the full constructor.
	 */
	public WTAds(String gameName, String partnerName, String siteName,
				String userId, Activity homeActivity,
				Hashtable<String, String> userInfoDict, WTAdsDelegate theDelegate)
	{
	  this(gameName, partnerName, siteName, userId, homeActivity, userInfoDict, theDelegate, false);
	}

	public WTAds(String gameName, String partnerName, String siteName,
		String userId, Activity	homeActivity, Hashtable<String, String> userInfoDict,
		WTAdsDelegate theDelegate, boolean testMode)
	{
	  this(gameName, partnerName, siteName, userId, homeActivity, userInfoDict,
			theDelegate, null, testMode); 
	}
	
	public WTAds(String gameName, String partnerName, String siteName,
					String userId, Activity homeActivity,
					Hashtable<String, String> userInfoDict, WTAdsDelegate theDelegate, String defaultSettings)
	{
		this(gameName, partnerName, siteName, userId, homeActivity, userInfoDict,
				theDelegate, defaultSettings, false);
	}
  
    /**
     * Throws IllegalArgumentException from checkPermissions if INTERNET or ACCESS_NETWORK_STATE is
     * denied; by then sharedInstance, activity and the delegate are already assigned.
     */
    public WTAds(String gameName, String partnerName, String siteName,
    			 String userId, Activity homeActivity,
    			 Hashtable<String, String> userInfoDict, WTAdsDelegate theDelegate, String defaultSettings, boolean isTest)
    {
        sharedInstance = this;
        activity = homeActivity;
        isTestMode = isTest;        
        
        this.defaultSettings = new AdSettings();
        
        // Set the delegate before registering to ensure delegate is set before receiving wtadsReady() callback
        setDelegate(theDelegate);

        AppContext.init(this.activity);
        
        // Log that we are initializing
        BrandBoostLog.debug("WTAds initializing, Version number " + getVersion());
        
        checkPermissions(activity);
        
        // A null string keeps the AdSettings defaults; any other string is applied on top of them.
        if (defaultSettings != null)
        	this.defaultSettings.setDefaults(defaultSettings);
        
        // The callback may run before this constructor returns; checkReady then refuses because
        // constructed is still false, and the delayed check below covers that case.
        DeviceId.initialize(activity, new DeviceId.UdidCallback()
        {
        	@Override
        	public void onUdid(String theUdid)
        	{
        		udid = theUdid;
        		checkReady();
        	}
        });

    	// Same timing as the device id callback: onAllReady may fire during this call, before
    	// constructed is set.
    	adProviderManager = new AdProviderManager(gameName, partnerName, siteName,
    			userId, homeActivity, userInfoDict, new AdProviderManager.ReadyCallback()
    	{
			@Override
			public void onAllReady()
			{
				providersReady = true;
				checkReady();
			}
    	});
    	
    	// The primary provider, when present, receives the default settings and is hidden when
    	// isTest is true.
    	AdController controller = adProviderManager.getPrimaryProvider();

    	if (controller != null)
    	{
	    	controller.setSettings(this.defaultSettings);
	    	controller.setHidden(isTest);
    	}
    	
    	// If both asynchronous results arrived during construction, their checkReady calls were
    	// refused. A check is therefore posted after a 5 ms delay on a Handler bound to the
    	// calling thread's Looper, and it runs once constructed is true.
    	if (providersReady && udid != null)
    	{
        	Handler handler = new Handler();
        	handler.postDelayed(new Runnable()
        	{
				@Override
				public void run()
				{
					checkReady();
				}
			}, 5);
    	}
    	
    	// Set last, so checkReady cannot report readiness from a half-built object.
    	constructed = true;
    }

    /**
     * Fires wtadsReady at most once: on the first call that finds the providers done, a device id
     * present and the constructor finished. That same call replaces the placeholder cellBitRate
     * with the manager's value.
     */
    private void checkReady()
    {
    	if (providersReady && udid != null && constructed && !ready)
    	{
	    	cellBitRate = adProviderManager.getCellBitRate();
	        ready = true;
	        delegate.wtadsReady();
    	}
    }
    
    @Override
    public void setLogLevel(int logLevel)
    {
    	BrandBoostLog.setLogLevel(logLevel);
    }
    
    
    /**
     * Applies to the same AdSettings object that getDefaultSettings returns and that the
     * constructor handed to the primary provider.
     */
    public void setDefaults(String defaultSettings)
    {
    	this.defaultSettings.setDefaults(defaultSettings);
    }

    public void setDefaults(JSONObject defaultSettings)
    {
    	this.defaultSettings.applyJson(defaultSettings);
    }

    public static void setLocale(String locale)
    {
    	WtLocale.setLocale(locale);
    }

    public static String getLocale()
    {
    	return WtLocale.getLocale();
    }
    
    /**
     * Reads from DeviceId directly, so no instance is needed; equivalent to udid(0).
     */
    public static String udid() 
    { 
    	return DeviceId.getId(0);
    }
    
    public static String udid(int flags)
    {
    	return DeviceId.getId(flags);
    }

// Ad banner support ==========================================================================================================
    @Override
    public AdView registerAdView(AdSizes adSize, String adZone, AdViewDelegate delegate)
    {
    	// Not gated on ready, unlike the lifecycle methods, so banners can be requested before
    	// wtadsReady.
    	return adProviderManager.createBanner(adSize, adZone, delegate);
    }

    @Override
    public void unregisterAdView(AdView view)
    {
    	adProviderManager.removeBanner(view);
    }

    @Override
    public void unregisterAllAdViews()
    {
    	adProviderManager.removeAllBanners();
    }
    
// BrandBoost Support =========================================================================================================
    @Override
    public BrandBoost brandBoost(boolean autoHover, BrandBoostCallbacks callbacks)
    {
		// Stays null when the manager offers no factory, so callers must check the result.
		BrandBoost result = null;
		BrandBoostFactory bbFactory = adProviderManager.getBrandBoostProvider();
		
		if (bbFactory != null)
		{
			result = bbFactory.createBrandBoost(null, autoHover, callbacks);
		}
		
		return result;
    }
 
// Interstitial Support =======================================================================================================
    public Interstitial interstitial(InterstitialDelegate callbacks)
    {
    	return interstitial(callbacks, true);
    }

    @Override
    public Interstitial interstitial(InterstitialDelegate callbacks, boolean autoLaunch)
    {
    	Interstitial interstitial = null;
    	
    	// Returns null when no interstitial provider exists; otherwise autoLaunch is set on the
    	// new object before it is returned.
    	if (adProviderManager.getInterstitialProvider() != null)
    	{
    		interstitial = adProviderManager.getInterstitialProvider().createInterstitial(null, callbacks, null);
    		interstitial.setAutoLaunch(autoLaunch);
    	}
    	return interstitial;
    }
    
// Button and MRAID asset support =============================================================================================
    public interface AssetCallback
    {
        /**
         * Receives true only when no requested asset failed during that whenAssetsReady call.
         */
        void onResult(boolean successful);
    }

    /**
     * Calls back at once with true when every requested bit is already in loadedAssets. Otherwise,
     * if the settings want asset URLs and the manager lacks them, it waits and reruns itself; if
     * not, it starts one download per missing asset. Each callback ORs its bit into loadedAssets
     * or assetErrors and reports only when the two masks together cover every requested bit.
     * Example: with the script already loaded, a request for 0x03 starts only the close button,
     * and its success gives (0x01|0x02)&0x03 == 0x03, so onResult(true).
     */
    public void whenAssetsReady(final int assets, final AssetCallback callback)
    {
        assetErrors = 0; // remove any asset errors the user hasn't been informed of
    	
        // An assets mask of 0 also takes this branch, because 0 & anything equals 0.
        if ((loadedAssets & assets) == assets)
        {
            if (callback != null)
            {
                callback.onResult(true);
            }
        }
        else
        {
        	// Asset URLs come from the manager, so downloads wait until it has them; the recursive
        	// call then runs the whole check again from the top.
        	if (defaultSettings.getLoadAssetUrls() && !adProviderManager.isAssetsLoaded())
        	{
        		adProviderManager.waitForAssets(new AdProviderManager.AssetsCallback()
				{
					@Override
					public void onAssetsLoaded()
					{
						whenAssetsReady(assets, callback);
					}
				});
        	}
        	else
        	{
	            // Only loadedAssets is checked, so a script that failed in an earlier call is
	            // downloaded again.
	            if((assets & ASSET_MRAID_JS) > 0 && (loadedAssets & ASSET_MRAID_JS) == 0)
	            {
	            	String assetUrl = adProviderManager.getAssetUrl(5);
	                BrandBoostLog.debug("Downloading MRAID.JS file from " + assetUrl);
	                // Kept in mraidLoader so shutdown can cancel it; the reply's toString is
	                // written to a file in the app's internal files directory.
	                mraidLoader = new NetworkRequest(activity, assetUrl, new NetworkRequest.RequestListener()
	                {
	                    @Override
	                    public void onData(final Object data)
	                    {
	                        mraidJavascriptPath = writeMraidFile(data.toString());
	                        // A file that could not be written counts as failed, so a later call tries again.
	                        if (mraidJavascriptPath.length() == 0)
	                            assetErrors |= ASSET_MRAID_JS;
	                        else
	                            loadedAssets |= ASSET_MRAID_JS;
	                        BrandBoostLog.debug("MRAID Javascript loaded");
	                        mraidLoader = null;
	                        // Reports only once every requested bit is either loaded or failed;
	                        // the result is true only if no failure was recorded since this call
	                        // reset assetErrors.
	                        if(((loadedAssets | assetErrors) & assets) == assets)
	                        {
	                            if(callback != null)
	                            {
	                                callback.onResult(assetErrors == 0);
	                            }
	                        }
	                    }
	
	                    @Override
	                    public void onFailure(Throwable error, String content)
	                    {
	                        BrandBoostLog.error("MRAID Javascript failed to load from " + content);
	                        assetErrors |= ASSET_MRAID_JS;
	                        mraidLoader = null;
	                        if(((loadedAssets | assetErrors) & assets) == assets)
	                        {
	                            if(callback != null)
	                            {
	                                callback.onResult(false);
	                            }
	                        }
	                    }
	
	                }, "TEXT", true, isTestMode);
	            }
	            // Each button block follows the script block's pattern: skip the button if already
	            // loaded, download it through ImageRequest, store the Bitmap at the button's index
	            // and clear the loader slot when done.
	            if((assets & ASSET_CLOSE_BUTTON) > 0 && (loadedAssets & ASSET_CLOSE_BUTTON) == 0)
	            {
	            	String assetUrl = adProviderManager.getAssetUrl(0);
	                BrandBoostLog.debug("Downloading Close Button Image file from " + assetUrl);
	                buttonLoaders[CLOSE_BUTTON] = new ImageRequest(activity, assetUrl, new NetworkRequest.RequestListener()
	                {
	                    @Override
	                    public void onData(final Object data)
	                    {
	                        buttonImages[CLOSE_BUTTON] = (Bitmap)data;
	                        loadedAssets |= ASSET_CLOSE_BUTTON;
	                        BrandBoostLog.debug("Close Button image loaded");
	                        // Clearing the slot leaves shutdown nothing to cancel for this button.
	                        buttonLoaders[CLOSE_BUTTON] = null;
	                        if(((loadedAssets | assetErrors) & assets) == assets)
	                        {
	                            if(callback != null)
	                            {
	                                callback.onResult(assetErrors == 0);
	                            }
	                        }
	                    }
	
	                    @Override
	                    public void onFailure(Throwable error, String content)
	                    {
	                        buttonLoaders[CLOSE_BUTTON] = null;
	                        BrandBoostLog.error("Close button image load failed from url " + content);
	                        assetErrors |= ASSET_CLOSE_BUTTON;
	                        if(((loadedAssets | assetErrors) & assets) == assets)
	                        {
	                            if(callback != null)
	                            {
	                                callback.onResult(false);
	                            }
	                        }
	                    }
	                }, true, isTestMode);
	            }
	            // The manager's asset index differs from the button constant: the back button is
	            // BACK_BUTTON, 1, in the arrays but asks getAssetUrl for index 2.
	            if((assets & ASSET_BACK_BUTTON) > 0 && (loadedAssets & ASSET_BACK_BUTTON) == 0)
	            {
	            	String assetUrl = adProviderManager.getAssetUrl(2);
	                BrandBoostLog.debug("Downloading Back Button Image file from " + assetUrl);
	                buttonLoaders[BACK_BUTTON] = new ImageRequest(activity, assetUrl, new NetworkRequest.RequestListener()
	                {
	                    @Override
	                    public void onData(final Object data)
	                    {
	                        buttonImages[BACK_BUTTON] = (Bitmap)data;
	                        loadedAssets |= ASSET_BACK_BUTTON;
	                        BrandBoostLog.debug("Back Button image loaded");
	                        buttonLoaders[BACK_BUTTON] = null;
	                        if(((loadedAssets | assetErrors) & assets) == assets)
	                        {
	                            if(callback != null)
	                            {
	                                callback.onResult(assetErrors == 0);
	                            }
	                        }
	                    }
	
	                    @Override
	                    public void onFailure(Throwable error, String content)
	                    {
	                        buttonLoaders[BACK_BUTTON] = null;
	                        BrandBoostLog.error("Back button image load failed from url " + content);
	                        assetErrors |= ASSET_BACK_BUTTON;
	                        if(((loadedAssets | assetErrors) & assets) == assets)
	                        {
	                            if(callback != null)
	                            {
	                                callback.onResult(false);
	                            }
	                        }
	                    }
	                }, true, isTestMode);
	            }
	            // The refresh button uses asset index 3 and array index REFRESH_BUTTON, 2.
	            if ((assets & ASSET_REFRESH_BUTTON) > 0 && (loadedAssets & ASSET_REFRESH_BUTTON) == 0)
	            {
	            	String assetUrl = adProviderManager.getAssetUrl(3);
	                BrandBoostLog.debug("Downloading Refresh Button Image file from " + assetUrl);
	                buttonLoaders[REFRESH_BUTTON] = new ImageRequest(activity, assetUrl, new NetworkRequest.RequestListener()
	                {
	                    @Override
	                    public void onData(final Object data)
	                    {
	                        buttonImages[REFRESH_BUTTON] = (Bitmap)data;
	                        loadedAssets |= ASSET_REFRESH_BUTTON;
	                        BrandBoostLog.debug("Refresh Button image loaded");
	                        buttonLoaders[REFRESH_BUTTON] = null;
	                        if (((loadedAssets | assetErrors) & assets) == assets)
	                        {
	                            if (callback != null)
	                            {
	                                callback.onResult(assetErrors == 0);
	                            }
	                        }
	                    }
	
	                    @Override
	                    public void onFailure(Throwable error, String content)
	                    {
	                        buttonLoaders[REFRESH_BUTTON] = null;
	                        BrandBoostLog.error("Refresh button image load failed from url " + content);
	                        assetErrors |= ASSET_REFRESH_BUTTON;
	                        if (((loadedAssets | assetErrors) & assets) == assets)
	                        {
	                            if (callback != null)
	                            {
	                                callback.onResult(false);
	                            }
	                        }
	                    }
	                }, true, isTestMode);
	            }
	            // The forward button uses asset index 1 and array index FORWARD_BUTTON, 3; the two
	            // numberings must not be swapped.
	            if ((assets & ASSET_FORWARD_BUTTON) > 0 && (loadedAssets & ASSET_FORWARD_BUTTON) == 0)
	            {
	            	String assetUrl = adProviderManager.getAssetUrl(1);
	                BrandBoostLog.debug("Downloading Forward Button Image file from " + assetUrl);
	                buttonLoaders[FORWARD_BUTTON] = new ImageRequest(activity, assetUrl, new NetworkRequest.RequestListener()
	                {
	                    @Override
	                    public void onData(final Object data)
	                    {
	                        buttonImages[FORWARD_BUTTON] = (Bitmap)data;
	                        loadedAssets |= ASSET_FORWARD_BUTTON;
	                        BrandBoostLog.debug("Forward Button image loaded");
	                        buttonLoaders[FORWARD_BUTTON] = null;
	                        if(((loadedAssets | assetErrors) & assets) == assets)
	                        {
	                            if(callback != null)
	                            {
	                                callback.onResult(assetErrors == 0);
	                            }
	                        }
	                    }
	
	                    @Override
	                    public void onFailure(Throwable error, String content)
	                    {
	                        buttonLoaders[FORWARD_BUTTON] = null;
	                        BrandBoostLog.error("Forward button image load failed from url " + content);
	                        assetErrors |= ASSET_FORWARD_BUTTON;
	                        if(((loadedAssets | assetErrors) & assets) == assets)
	                        {
	                            if(callback != null)
	                            {
	                                callback.onResult(false);
	                            }
	                        }
	                    }
	                }, true, isTestMode);
	            }
        	}
        }
    }

    /**
     * Writes the text, encoded with the platform default charset, to a fixed file name in the
     * app's internal files directory, replacing any earlier copy. Returns the absolute path, or an
     * empty string if the file cannot be opened or written. A failure while closing is ignored,
     * and the path is still returned.
     */
    private String writeMraidFile(String data)
    {
        String filepath = activity.getFilesDir().getAbsolutePath() + File.separator + "AdNetworkMraid.js";
        File file = new File(filepath);
        FileOutputStream out;
        try
        {
            out = new FileOutputStream(file);
        }
        catch (FileNotFoundException e)
        {
            return "";
        }
        try
        {
            out.write(data.getBytes());
        }
        catch (IOException e)
        {
            filepath = "";
        }
        finally
        {
            try
            {
                out.close();
            }
            catch (IOException e)
            {
            }
        }
        return filepath;
    }

    /**
     * Null before any script download has returned; empty after a failed write.
     */
    public String getMraidJavascriptPath()
    {
        return mraidJavascriptPath;
    }

    /**
     * Replaces the quoted string around each occurrence of each term with filePath. If a term
     * starts with ' or ", that character is the delimiter; otherwise the nearest quote before the
     * match is. Example: body <script src="js/mraid.js"> with term mraid.js finds the opening "
     * before js, walks forward to the closing ", and yields <script src="/data/x.js"> for filePath
     * /data/x.js.
     */
    public String swapMraidToFile(String originalBody, String filePath, String ...terms)
    {
        StringBuilder body = new StringBuilder(originalBody);
        // Terms are searched in a lowercased copy of the body, so a term containing uppercase
        // letters never matches.
        String lowerBody = body.toString().toLowerCase();

        for(String term: terms)
        {
            int idx;
            while((idx = lowerBody.indexOf(term)) >= 0)
            {
                int start = idx;
                int at = idx;
                char quote = term.charAt(0);
                if(quote != '\'' && quote != '"')
                {
                	// look for the nearest quote before the term
                	while (--start >= 0)
                	{
                		if (body.charAt(start) == '\'' || body.charAt(start) == '"')
                		{
                			quote = body.charAt(start);
                			break;
                		}
                	}
                }
                // look for the closing quote after the term
                for(;;)
                {
                	// Scans forward from the match for the same quote character; reaching the end
                	// of the body marks the match as unusable by setting start to -1.
                	at++;
                	if (at >= body.length())
                	{
                		start = -1;
                		break;
                	}
                    if (body.charAt(at) == quote)
                    {
                    	break;
                    }
                }
                // An unusable match ends the search for this term, leaving it and any later
                // occurrences of it unchanged.
                if(start >= 0)
                {
                	// put it between the quotes
                    body.replace(start + 1, at, filePath);
                    // Rebuilt after each replacement, because the body's length and indexes have
                    // changed.
                    lowerBody=body.toString().toLowerCase();
                }
                else
                    break;
            }
        }
        
        return body.toString();
    }

    /**
     * Opens the URL with ACTION_VIEW through the current activity; startActivity throws
     * ActivityNotFoundException if nothing on the device handles the intent.
     */
    public void androidBrowser(String url)
    {
    	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	activity.startActivity(myIntent);
    }
    
    /**
     * Calls nest: after two pauseApp calls and one resumeApp, pauseCount is 1 and the app stays
     * paused; only the second resumeApp calls appShouldResume.
     */
    public void pauseApp()
    {
        // The delegate hears only the first pause, but the count still rises when there is no
        // delegate.
        if (pauseCount == 0 && delegate != null)
        {
            delegate.appShouldPause();
        }
        pauseCount++;
    }

    public void resumeApp()
    {
        // A resume with a zero count is ignored, so pauseCount never goes negative.
        if (pauseCount != 0)
        {
            pauseCount--;
            if (pauseCount == 0 && delegate != null)
            {
                delegate.appShouldResume();
            }
        }
    }


    @Override
    public String getVersion()
    {
    	// Returns a fixed fallback when VERSION holds the unset placeholder, compared ignoring
    	// case.
    	if (WTAdsAPI.VERSION.equalsIgnoreCase("VERSION_NOT_SET"))
    	{
    		return "1.1.1.0";
    	}
    	
    	return WTAdsAPI.VERSION;
    }
    
    /**
     * Throws when either network permission is denied to this package; a null PackageManager skips
     * both checks.
     */
    private void checkPermissions(Context context) throws IllegalArgumentException
    {
        PackageManager packageManager = context.getPackageManager();
        
        if (packageManager != null)
        {
        	if (packageManager.checkPermission("android.permission.INTERNET", context.getPackageName()) == PackageManager.PERMISSION_DENIED)
        	{
        		throw new IllegalArgumentException("BrandBoost failed to be initialized. Please check that your " +
        				"AndroidManifest.xml has the permission enabled for android.permission.INTERNET");  				
        	}
        	
        	if (packageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) == PackageManager.PERMISSION_DENIED)
        	{
        		throw new IllegalArgumentException("BrandBoost failed to be initialized. Please check that your " +
        				"AndroidManifest.xml has the permission enabled for android.permission.ACCESS_NETWORK_STATE");  				
        	}
        }
    }
    
    /**
     * A value of -1 means not yet read; the density is taken from the first view passed in and
     * reused for every later call.
     */
    static float displayDensity = -1;
    /**
     * Multiplies by the density and truncates toward zero: at density 1.5, 50 gives 75 and 33
     * gives 49 (49.5 cut).
     */
    public static long scaleDimension(View view, long dimension)
    {
            if (displayDensity == -1)
            {
                    displayDensity = view.getResources().getDisplayMetrics().density;
            }
            
            return (long)(dimension * displayDensity);
    }    
    
    @Override
    public void shutdown()
    {
    	// Repeat calls do nothing; the final step sets sharedInstance to null whichever instance
    	// it currently holds.
    	if (!shutDown)
    	{
    		shutDown = true;
    		adProviderManager.destroy();
	    	DeviceId.reset();
	        // Cancels only downloads still held in the loader fields; finished downloads cleared
	        // their own field.
	        if (mraidLoader != null)
	        {
	            mraidLoader.cancel();
	        }
	        for(int x=0; x<buttonLoaders.length; ++x)
	        {
	            if (buttonLoaders[x] != null)
	            {
	                buttonLoaders[x].cancel();
	            }
	        }
	        sharedInstance = null;
    	}
    }
    
    @Override
    public void onDestroy()
    {
    	// Lifecycle end is treated as a full shutdown, which is safe to call again after an
    	// explicit shutdown.
    	shutdown();
    }
    
    public Bitmap getButton(int index)
    {
        // Null until that button has downloaded; an index outside 0 to BUTTON_COUNT-1 throws
        // ArrayIndexOutOfBoundsException.
        return buttonImages[index];
    }
    
    
    public int getCellBitRate()
    {
    	return cellBitRate;
    }
    
    @Override
    public void setDelegate(WTAdsDelegate newDelegate)
    {
    	this.delegate = newDelegate;
    }
    
    @Override
    public WTAdsDelegate getDelegate()
    {
    	return delegate;
    }
    
    @Override
    public void setActivity(Activity newActivity)
    {
    	// Switching to a different activity first removes all banners through the manager; passing
    	// the current activity keeps them.
    	if (newActivity != activity)
    	{
	    	unregisterAllAdViews();
	    	activity = newActivity;
    	}
    }
    
    @Override
    public Activity getActivity()
    {
    	// The cast holds because the field is only ever assigned an Activity, from the constructor
    	// or setActivity.
    	return (Activity)activity;
    }
    
    public AdSettings getDefaultSettings()
    {
    	return defaultSettings;
    }
    
    @Override
    public void onPause()
    {
    	// Ignored before readiness, so lifecycle events that arrive before wtadsReady never reach
    	// the manager.
    	if (ready)
    	{
    		adProviderManager.pauseBanners();
    	}
    }
    
    @Override
    public void onResume()
    {
    	if (ready)
    	{
    		adProviderManager.resumeBanners();
    	}
    }
    
    @Override
    public void onStop()
    {
    	// Stop and start map to the manager's stop and start, separately from the banner pause and
    	// resume above, and use the same readiness gate.
    	if (ready)
    	{
    		adProviderManager.stop();
    	}    	
    }
    
    @Override
    public void onStart()
    {
    	if (ready)
    	{
	    	adProviderManager.start();
    	}
    }
}
