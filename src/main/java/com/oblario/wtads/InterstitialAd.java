/*
 * Loads an interstitial ad by trying a list of request URLs in order until one returns usable VAST
 * video or HTML, then shows it in InterstitialActivity. loadAd installs loadCallback and starts
 * loadNextAd, which fetches the current URL; its inner listener drops empty responses, empty VAST
 * and known blank HTML, and passes the rest to loadCallback. Video goes to a VideoAdController
 * through startVideo, while HTML waits for its assets and then either reports ready or loads into
 * the attached activity. launch pauses the app and opens the activity, close finishes it, clears
 * state, tells the delegate why and resumes the app, and shutdown cancels pending work and closes
 * once. The flags ready, downloadComplete, videoDownloading and noAdsAvailable are shared by these
 * callbacks and the activity.
 */
package com.oblario.wtads;

import android.content.Context;

import com.oblario.brandboost.util.BrandBoostLog;
import com.oblario.brandboost.util.VideoAdController;
import com.oblario.wtads.request.NetworkRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class InterstitialAd implements Interstitial
{
    public VideoAdController videoProcessor = null;
    public String adContent;
    public InterstitialActivity interstitialActivity = null;
    private InterstitialDelegate delegate;
    /**
     * Starts at -1 so the first nextUrl call moves it to 0. It is reset to -1 once every URL has
     * been tried. While an ad is in use it still indexes the URL that produced it.
     */
    private int urlIndex = -1;
    public String baseUrl;
    private String[] adUrls;
    /**
     * Static, so every instance shares one context; the latest constructor or setActivity call
     * replaces it for all of them.
     */
    private static Context context;
    public boolean videoDownloading = false;
    public boolean downloadComplete = false;
    public boolean ready = false;
    private boolean playFromUrl = false;
    public boolean localOnly = false;
    public boolean streamingEnabled = false;
    private NetworkRequest urlLoader = null;
    private boolean shutdownStarted = false;
    public boolean noAdsAvailable = false;
    public boolean shutDown = false;
    public boolean autoLaunch = false;
    private boolean activityLaunched = false;
    private NetworkRequest.RequestListener loadCallback;
    private Random random = new Random();
    public AdSettings settings = new AdSettings(WTAds.sharedInstance.getDefaultSettings());
    private static String logTag = "com.oblario.brandboost__" + InterstitialActivity.class.getSimpleName();

    public InterstitialAd(Context ctx, InterstitialDelegate delegate) {
        context = ctx;
        noAdsAvailable = false;
        autoLaunch = false;
        urlIndex = -1;
        this.delegate = delegate;
    }

    public boolean hasVideoProcessor() {
        return (videoProcessor != null);
    }

    /**
     * adUrls must be set before load, because nextUrl reads adUrls.length. An empty array reports
     * no ad to the delegate and shuts this ad down straight away.
     */
    public void setUrls(String[] urls) {
        adUrls = urls;
        if (adUrls.length == 0) {
            if (delegate != null)
                delegate.interstitialAdNotAvailable();
            shutdown();
        }
    }

    public void load() {
        loadAd();
    }

    public void applySettings(JSONObject json) {
        settings.applyJson(json);
    }

    @Override
    public void launch() {

        // Checked in this order: a shut-down ad, then one whose URL list ran out, then one whose
        // activity is already open.
        if (shutDown) {
            BrandBoostLog.error("Attemping to launch interstitial after shutting it down");
            return;
        }

        if (noAdsAvailable) {
            BrandBoostLog.error("Attempting to launch when no ads are available (try calling LOAD first");
            return;
        }

        // A second launch of the same ad, e.g. by auto-launch and then by the caller, does nothing.
        if (activityLaunched)
            return;

        // Cleared so the autoLaunch checks in the HTML and video callbacks do not call launch
        // again.
        autoLaunch = false;

        // Paired with resumeApp in close, which runs when the activity is dismissed or the ad
        // fails.
        WTAds.sharedInstance.pauseApp();

        showActivity();
    }

    private void showActivity()
    {
        // The flag is set after the call, so only the first call opens an activity.
        if (!activityLaunched)
            InterstitialActivity.launch(context, this);
        activityLaunched = true;
    }

    /**
     * Advances urlIndex and fills in **ORD** with a number from 0 to 31999. For example, nextInt
     * returning -64005 gives -64005 % 32000 = -5, and abs(-5) = 5. Past the last URL it sets
     * noAdsAvailable, notifies the delegate, closes with an error and returns null.
     */
    public String nextUrl()
    {
        String nextUrl;
        ++urlIndex;
        if (urlIndex >= adUrls.length) {
            urlIndex = -1;
            // Set before close runs, so close does not send interstitialAdNotAvailable a second
            // time.
            noAdsAvailable = true;
            if (delegate != null)
                delegate.interstitialAdNotAvailable();
            BrandBoostLog.debug(logTag, adUrls.length + " ads tried, no valid ads found. interstitialNotFound returned.");
            close(InterstitialDelegate.InterstitialClosedReasonError);
            nextUrl = null;
        }
        else
        {
            int ord = Math.abs(random.nextInt() % 32000);
            nextUrl = adUrls[urlIndex].replace("**ORD**", Integer.toString(ord));
        }
        return nextUrl;
    }

    /**
     * Tries the next URL. It does nothing after shutdown or once the list is exhausted, which ends
     * the recursion in the failure paths.
     */
    public void loadNextAd()
    {
        if (shutdownStarted)
            return;

        if (noAdsAvailable)
            return;

        String url = nextUrl();
        if (url == null)
            return;

        // Drops the controller from the previous attempt so hasVideoProcessor reports false while
        // the new response is loading.
        videoProcessor = null;

        // loadCallback must already be set by loadAd, because accepted content is handed to it.
        urlLoader = new NetworkRequest(context, url, new NetworkRequest.RequestListener() {

            @Override
            public void onData(Object data) {
                // A null response is turned into an empty string, so the single length check below
                // skips it like empty content.
                if (data == null) {
                    adContent = "";
                } else {
                    adContent = data.toString();
                }

                BrandBoostLog.debug("Content Length: " + adContent.length());
                if (adContent.length() == 0) {
                    BrandBoostLog.debug("Content length 0, finding next ad");
                    loadNextAd();
                } else {
                    BrandBoostLog.debug(logTag, "Ad Request " + (urlIndex + 1) + " of " + adUrls.length + " Response : " + adContent);

                    boolean isValid = VideoAdController.isSupportedVideo(adContent);

                    // Well-formed VAST with no ad in it counts as no fill, so the next URL is
                    // tried.
                    if (isValid && VideoAdController.isEmptyVast(adContent)) {
                        loadNextAd();
                    } else {
                        // Content that is not VAST is accepted as HTML unless it contains either
                        // blank marker. For example, a body holding "<html><body></body></html>"
                        // keeps isValid false and moves on.
                        if (!isValid) {
                            int location = adContent.indexOf("viewad/817-grey.gif");
                            if (location < 0)
                                location = adContent.indexOf("<html><body></body></html>");
                            if (location < 0)
                                isValid = true;
                        }
                        if (!isValid) {
                            BrandBoostLog.debug(logTag, "Ad request failed (neither VAST nor valid HTML). Looking for next ad.");
                            loadNextAd();
                        } else
                            loadCallback.onData(data);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String url) {
                // A failed request just moves on to the next ad in the list
                loadNextAd();
            }
        }, "TEXT", true, cachingEnabled);
    }

    public void loadAd()
    {
        loadCallback = new NetworkRequest.RequestListener() {

            @Override
            public void onData(Object data) {
                // Cleared so shutdown does not cancel a request that has already finished.
                urlLoader = null;

                if (data == null) {
                    loadNextAd();
                } else {
                    adContent = data.toString();
                    if (VideoAdController.isSupportedVideo(adContent)) {
                        startVideo();
                    } else {
                        // The close button is always requested for HTML; the MRAID script is
                        // added when the page mentions MRAID.JS in any case.
                        int flags = WTAds.ASSET_CLOSE_BUTTON;
                        // Upper-cased first, so "mraid.js" and "MRAID.JS" both match.
                        final int mraidIndex = adContent.toUpperCase().indexOf("MRAID.JS");
                        // MRAID ads also need the MRAID assets
                        if (mraidIndex > 0) {
                            flags |= WTAds.ASSET_MRAID_JS;
                        }
                        WTAds.sharedInstance.whenAssetsReady(flags, new WTAds.AssetCallback()
                        {
                            @Override
                            public void onResult(boolean success) {
                                // A failure to get the assets is treated like a bad response: the
                                // next URL is tried.
                                if (!success) {
                                    BrandBoostLog.error("Unable to load required assets. Aborting...");
                                    loadNextAd();
                                    return;
                                }

                                if (mraidIndex > 0)
                                {
                                    String jsPath = WTAds.sharedInstance.getMraidJavascriptPath();
                                    adContent = WTAds.sharedInstance.swapMraidToFile(adContent,
                                            "file" + File.pathSeparator + File.separator + File.separator + jsPath,
                                            "\"mraid.js", "'mraid.js", "/mraid.js");
                                }
                                try {
                                    // An auto launch opens the activity here, before content is
                                    // delivered. The activity is then expected to register itself,
                                    // so loadHtml below can reach it.
                                    if (autoLaunch)
                                        launch();
                                    URL htmlUrl = new URL(adUrls[urlIndex]);
                                    baseUrl = htmlUrl.getProtocol() + "://" + htmlUrl.getHost() + htmlUrl.getPath();
                                    int endOfPath =  baseUrl.lastIndexOf("/");
                                    if (endOfPath >= 0) {
                                        baseUrl = baseUrl.substring(0, endOfPath + 1);
                                    }
                                } catch (MalformedURLException e) {
                                    baseUrl = null;
                                }

                                ready = true;
                                // The delegate hears interstitialReady only when no activity is
                                // attached. An already open activity gets the HTML directly
                                // instead.
                                if (delegate != null && interstitialActivity == null)
                                    delegate.interstitialReady();
                                if (interstitialActivity != null)
                                    interstitialActivity.loadHtml(baseUrl, adContent);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String url) {

            }

        };

        loadNextAd();
    }

    /**
     * Errors thrown while building the controller or starting loadVast are handled in the catch
     * below. Errors reported later arrive through onError.
     */
    void startVideo(){
        try {
            videoProcessor = new VideoAdController(context, adContent, new VideoAdController.VideoEventListener() {

                @Override
                public void onVideoLoaded(String url) {
                    if (autoLaunch)
                        launch();
                    if (interstitialActivity != null)
                        interstitialActivity.showLoadingView();
                    videoDownloading = true;
                    // videoDownloading is set before prepareVideo, so an error from this point
                    // closes the ad instead of trying another URL.
                    videoProcessor.prepareVideo();
                }

                @Override
                public void onError(Throwable error) {
                    // There are three cases: stop a playing video and close, close during a
                    // download, or otherwise treat the ad as bad and try the next URL.
                    ready = downloadComplete = false;

                    if (videoProcessor != null && videoProcessor.isPlaying()) {
                        videoProcessor.stopPlayback();
                        close(InterstitialDelegate.InterstitialClosedReasonError);
                    } else if(videoDownloading) {
                        BrandBoostLog.debug("  This error occurred while downloading a video, so the interstitial is being closed with an error");
                        close(InterstitialDelegate.InterstitialClosedReasonError);
                    } else {
                        BrandBoostLog.debug("  Continuing to next ad in search for a valid ad");
                        loadNextAd();
                    }
                }

                @Override
                public void onPrepared(String localFilename) {
                    ready = downloadComplete = true;
                    videoDownloading = false;
                }

                @Override
                public void onProgress(int progress, int max) {
                    if (interstitialActivity != null)
                        interstitialActivity.updateProgress(progress, max);
                }

                @Override
                public void onCanPlay(String localFilename) {
                    ready = downloadComplete = true;
                    // This mirrors the HTML path. The delegate is told ready when nothing is shown
                    // yet, and an open activity swaps its loading view for the video.
                    if (hasDelegate() && interstitialActivity == null)
                        delegate.interstitialReady();
                    if (interstitialActivity != null) {
                        interstitialActivity.hideLoadingView();
                        interstitialActivity.showVideo(videoProcessor);
                    }
                }

                @Override
                public void onStart() {
                    if (interstitialActivity != null)
                        interstitialActivity.onVideoStarted();
                }

                @Override
                public void onComplete() {
                    videoDownloading = ready = downloadComplete = false;
                    // A finished video is the only path shown here that closes with the success
                    // reason.
                    close(InterstitialDelegate.InterstitialClosedReasonSuccess);
                }

                @Override
                public void onClickThrough(String url) {
                    // Open the video's click-through URL in the device's native web browser
                    // when viewer clicks it.
                    if (interstitialActivity != null) {
                        interstitialActivity.onBrowserOpened();
                    }
                    WTAds.sharedInstance.androidBrowser(url);
                }
            });
            videoProcessor.setPlayFromUrl(playFromUrl);
            videoProcessor.loadVast();
        } catch (Throwable error) {
            BrandBoostLog.debug("Video Processing Error occurred: " + error.getLocalizedMessage());
            if (videoDownloading) {
                BrandBoostLog.debug("  This error occurred while downloading a video, so the interstitial is being closed with an error");
                close(InterstitialDelegate.InterstitialClosedReasonError);
            } else {
                BrandBoostLog.debug("  Continuing to next ad in search for a valid ad");
                loadNextAd();
            }
        }
    }

    @Override
    public void shutdown() {
        // Runs only once. shutdownStarted also makes any later loadNextAd call return at once, so
        // pending callbacks stop searching.
        if (shutdownStarted)
            return;
        shutdownStarted = true;
        if (urlLoader != null) {
            urlLoader.cancel();
        }
        if (videoProcessor != null)  {
            videoProcessor.cancel();
        }
        shutDown = true;
        close(InterstitialDelegate.InterstitialClosedReasonAbandoned);
    }


    /**
     * The activity is finished first, then the video file and content are dropped. The delegate
     * hears interstitialDidHide only if an activity was attached. An error reason becomes
     * interstitialAdNotAvailable unless the URL list already reported it; any other reason goes to
     * interstitialClosing.
     */
    public void close(int reason) {

        if (interstitialActivity != null) {
            interstitialActivity.finish();
        }

        videoDownloading = downloadComplete = ready = false;

        if (videoProcessor != null) {
            videoProcessor.deleteVideo();
        }
        videoProcessor = null;
        adContent = null;

        // This must come before the activity is cleared below, or interstitialDidHide would never
        // fire.
        if (hasDelegate() && interstitialActivity != null) {
            delegate.interstitialDidHide();
        }
        interstitialActivity = null;

        if (hasDelegate())
        {
            if (reason == InterstitialDelegate.InterstitialClosedReasonError) {
                if (!noAdsAvailable) { // interstitialAdNotAvailable() was already called when the URL list ran out
                    delegate.interstitialAdNotAvailable();
                }
            } else
                delegate.interstitialClosing(reason);
        }

        if (WTAds.sharedInstance != null) {
            WTAds.sharedInstance.resumeApp();
        }
    }

    public InterstitialDelegate getDelegate() {
        return delegate;
    }

    public boolean hasDelegate() {
        return delegate != null;
    }

    public VideoAdController getVideoProcessor() {
        return videoProcessor;
    }

    @Override
    public void setDelegate(InterstitialDelegate del) {
        delegate = del;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Once set, the ready callbacks send content to this activity instead of calling
     * interstitialReady on the delegate.
     */
    public void setInterstitialActivity(InterstitialActivity activity) {
        interstitialActivity = activity;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getContent() {
        return adContent;
    }

    public boolean isPlayFromUrl() {
        return playFromUrl;
    }

    /**
     * A streamed video buffers before it starts, so a status text shows over it until then.
     */
    public boolean hasStatusText() {
        // Uses the same flag as isPlayFromUrl and getPlayFromUrl.
        return playFromUrl;
    }

    @Override
    public void setPlayFromUrl(boolean trueFalse) {
        playFromUrl = trueFalse;
    }

    @Override
    public boolean getPlayFromUrl() {
        return playFromUrl;
    }

    @Override
    public boolean getAutoLaunch() {
        return autoLaunch;
    }

    @Override
    public void setAutoLaunch(boolean onOff) {
        autoLaunch = onOff;
    }

    /**
     * Passed as the last argument of each NetworkRequest built in loadNextAd.
     */
    private boolean cachingEnabled = false;

    @Override
    public Context getActivity() {
        return context;
    }

    @Override
    public void setActivity(Context activity) {
        // This replaces the static context, so it affects every instance.
        context = activity;
    }

}
