package com.oblario.wtads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.oblario.brandboost.util.BrandBoostLog;
import com.oblario.wtads.request.NetworkRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * <b>Internal use only</b>
 * 
 * A banner ad view that displays ad HTML in a WebView.
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled", "ViewConstructor" })
public class WebAdView extends RelativeLayout implements AdView, AdMarker, Runnable
{
    private WebView          webView;
    private boolean          ready             = false;
    private int              stateIndex        = 0;                                      // index into the state names of getState
    private long             retryInterval;
    private long             minRequestInterval;
    private boolean          inRequest         = false;
    private boolean          closed            = false;

    private String           adUrl             ;
    private WebAdView        baseView;
    public String            placementId       = null;
    public boolean           hidden            = false;
    public AdViewDelegate    delegate;
    /** The base URL for the loaded ad HTML */
    private String baseUrl;
    private Context          context;
    private boolean          autoRequest;
    private ScheduledThreadPoolExecutor autoRequestExecutor = null;
    private long             lastRequestTime   = 0;
    private MraidBridge stateBridge              = null;
    private int              adWidth           = 0;
    private int              adHeight          = 0;
    private Random           random = new Random( );
    private NetworkRequest   pendingRequest;
    private boolean          paused            = false;
    private WebAdView nestedAd;

    public RelativeLayout          overlay;
    private WebAdView( Context context, WebAdView baseView, AdViewDelegate delegate )
    {
        super( context );
        // A top-level view is its own base. The shared state (context, delegate, ready, paused,
        // autoRequest) is read and written through baseView.
        this.baseView = ( baseView == null ) ? this : baseView;
        if( this.baseView.context == null )
        {
            this.baseView.context = context;
        }
        this.baseView.delegate = delegate;
        setupWebView( );
    }
    
    public WebAdView(Context context, AdViewDelegate delegate) {
        this(context, null, delegate);
    }
    
    @Override
    public void onPause()
    {
        baseView.paused = true;
    }
    
    @Override
    public void onResume()
    {
        baseView.paused = false;
    }
    
    private void setupWebView( )
    {
        webView = new WebView( baseView.context );
        addView( webView );
        webView.setWebChromeClient( new WebChromeClient( ) );
        // Links followed by the page open in the browser
        webView.setWebViewClient( new WebViewClient( )
        {
        
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url )
            {
                WTAds.sharedInstance.androidBrowser( url );
                return true;
            }
        } );
        // These parts make javascript work.
        webView.getSettings( ).setJavaScriptEnabled( true );
        webView.setVerticalScrollBarEnabled( false );
        webView.getSettings( ).setDomStorageEnabled( true );
        webView.getSettings( ).setCacheMode( WebSettings.LOAD_NO_CACHE );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR )
        {
            webView.getSettings( ).setDatabaseEnabled( true );
            webView.getSettings( ).setDatabasePath( "/data/data/" + baseView.context.getPackageName( ) + "/databases/" );
            webView.getSettings( ).setAppCacheMaxSize( 8 * 1024 * 1024 );
            webView.getSettings( ).setAppCachePath( "/data/data/" + baseView.context.getPackageName( ) + "/cache/" );
            webView.getSettings( ).setAppCacheEnabled( true );
        }
    }
    
    /**
     * Load an ad from the given URL
     *
     * @param url
     *            A web URL that will be loaded into the AdView
     */
    public void loadUrl( final String url )
    {
        // The view is marked ready before the URL is stored and the request is sent.
        markReady( );
		this.adUrl = url;

        requestAd();
    }

    /**
     * Request a new ad from the ad URL
     */
    public void requestAd( )
    {
        // The base view ignores requests while a nested ad is showing
        if ( this == baseView && nestedAd != null ) 
        {
            return;
        }
        // Don't allow requests faster than the minimum allowable rate
        long time = System.currentTimeMillis( );
        // With a 5 second minimum, a request 3 seconds after the last one is dropped, not delayed.
        // The time is recorded only for requests that go ahead.
        if ( time < lastRequestTime + minRequestInterval*1000 )
        {
            BrandBoostLog.debug( "Attempt to update ad before minimum time request interval elapsed." );
            return;
        }
        BrandBoostLog.debug("Updating ad");

        lastRequestTime = time;
        // A new bridge is made on every accepted request, even when adUrl is null.
        stateBridge = new MraidBridge( this, webView );
        
        
        if ( adUrl != null )
        {
            // **ORD** is replaced with a random number
            final String url = adUrl.replace( "**ORD**", Integer.toString( Math.abs( random.nextInt( ) % 32000 ) ) );
            if ( delegate != null ) delegate.adRequestWillBegin( baseView );
            pendingRequest = new NetworkRequest( baseView.context, url, new NetworkRequest.RequestListener( ) {
                @Override
                public void onData( Object result )
                {
                    pendingRequest = null;
                    String htmlContent = result.toString( );
                    int gifIndex = htmlContent.indexOf( "viewad/817-grey.gif" );
                    // Both a known placeholder image and an empty page body mean that no ad was
                    // returned.
                    if ( gifIndex < 0  ) gifIndex = htmlContent.indexOf( "<html><body></body></html>" );
                    if ( gifIndex >= 0 || htmlContent.length( ) == 0 )
                    {
                        if ( delegate != null ) delegate.adNotAvailable( baseView );
                        return;
                    }
                    // An MRAID ad needs mraid.js, which is loaded from a local file.
                    // The search is case-insensitive.
                    int mraidIndex = htmlContent.toUpperCase( ).indexOf( "MRAID.JS" );
                    // MRAID ads wait for the MRAID assets; other ads need none
                    int filesToLoad = mraidIndex >= 0 ? WTAds.ASSET_MRAID_JS | WTAds.ASSET_CLOSE_BUTTON : 0;
                    WTAds.sharedInstance.whenAssetsReady(filesToLoad, new WTAds.AssetCallback() {
                        @Override
                        public void onResult(boolean success) {
                            String html = htmlContent;
                            if (!success) {
                                BrandBoostLog.error( "Unable to load MRAID.JS, required for MRAID ad. Aborting..." );
                                if ( delegate != null ) delegate.adRequestDidFail( baseView, new Exception("Unable to load MRAID resources for MRAID ad."));
                            } else {
                                if ( mraidIndex >= 0 ) {
                                    // Point the ad's mraid.js references at the local copy
                                    String localUrl = WTAds.sharedInstance.getMraidJavascriptPath( );
                                    html = WTAds.sharedInstance.swapMraidToFile( html, "file" + File.pathSeparator +  File.separator + File.separator + localUrl, "\"mraid.js", "'mraid.js", "/mraid.js" );
                                }
                                if ( delegate != null ) delegate.adRequestDidSucceed( baseView );
                                try {
                                    URL parsedUrl = new URL( adUrl );
                                    baseUrl = parsedUrl.getProtocol( ) + "://" + parsedUrl.getHost( ) + parsedUrl.getPath( );
                                    int lastSlash = baseUrl.lastIndexOf( '/' );
                                    if ( lastSlash >= 0 )
                                    {
                                        baseUrl = baseUrl.substring( 0,lastSlash+1 );
                                    }
                                }
                                catch( MalformedURLException e )
                                {
                                    // A URL that cannot be parsed loads the HTML with a null base
                                    // URL.
                                    baseUrl = null;
                                }
                                if ( delegate != null ) delegate.adWillDisplay( baseView );
                                webView.loadDataWithBaseURL( baseUrl, html, "text/html", "utf-8", null);
                                if ( delegate != null ) delegate.adDidDisplay( baseView );
                            }
                            
                        }
                    });
                }

                @Override
                public void onFailure( Throwable e, String response )
                {
                    pendingRequest = null;
                    if ( delegate != null )
                    {
                        delegate.adRequestDidFail( baseView, e );
                    }
                }
            }, "TEXT", true, hidden);
        }
        // The state moves from "loading" or "hidden" to "default" on the first request, and the
        // view is made visible then.
        if ( stateIndex < 2 )
        {
            stateIndex = 2;
            setVisibility( VISIBLE );
        }
    }


    /**
     * Starts and stops the auto updating and reloading of the banner ad.
     *
     * @param newValue
     *            True for automatically updating the ad, false for one-time loading
     */
    @Override
    public void setAutoRequest(boolean newValue)
    {
        if( newValue != autoRequest )
        {
            autoRequest = newValue;
            if( newValue )
            {
                // The task is the base view and runs at once, then again every retryInterval
                // seconds. With a zero interval nothing runs until setRefreshInterval sets one.
                autoRequestExecutor = new ScheduledThreadPoolExecutor(5);
                if ( baseView.retryInterval > 0 )
                    autoRequestExecutor.scheduleAtFixedRate(baseView, 0, baseView.retryInterval, TimeUnit.SECONDS );
            }
            else
            {
                // Shutting down cancels the periodic task
                autoRequestExecutor.shutdown( );
            }

        }

    }
    

    @Override
    public void run() {
        // Scheduled runs request on the UI thread, which owns the views. They do nothing while the
        // view is paused or shut down, and they still obey the minimum request interval.
        new Handler( Looper.getMainLooper( ) ).post( new Runnable( ) {
            @Override
            public void run( )
            {
                if ( baseView.autoRequest && !baseView.paused ) { baseView.requestAd( ); }
            }
        } );
    }
    
    @Override
    public void shutdown( )
    {
        if ( nestedAd != null )
        {
            nestedAd.shutdown( );
        }
        if ( pendingRequest != null )
        {
            pendingRequest.cancel( );
        }
        if ( autoRequestExecutor != null )
        {
            autoRequestExecutor.shutdown( );
        }
        // After shutdown the web view is gone, so the view cannot be used again.
        autoRequestExecutor = null;
        autoRequest = false;
            removeView( webView );
            if ( webView != null ) webView.destroy( );
            webView = null;
    }
    
    /**
     * Return the state of automatic ad updates
     *
     * @return True if the ads will be automatically updated, false otherwise
     */
    @Override
    public boolean getAutoRequest( )
    {
        return baseView.autoRequest;
    }
    
    /**
     * Set the interval in seconds between automatic ad updates. Is ignored if using manual requests.
     *
     * @param seconds
     *            Seconds between attempts to request an ad
     */
    public void setRefreshInterval( long seconds )
    {
        if ( seconds != retryInterval )
        {
            retryInterval = seconds;
            if ( autoRequest )
            {
                // Restarting the executor applies the new period, and the restart also runs a
                // request at once.
                setAutoRequest( false );
                setAutoRequest( true );
            }
        }
    }


    /**
     * Set the minimum allowable interval between ad requests.
     *
     * @param seconds
     *            Minimum seconds between ad requests
     */
    public void setMinRequestInterval( long seconds )
    {
        minRequestInterval = seconds;
    }
    
    /**
     * Set the view's visibility and notify the delegate.<br>
     * INVISIBLE and GONE count as hiding; VISIBLE counts as displaying.
     *
     * @param visibility
     *            VISIBLE, INVISIBLE or GONE
     */
    public void setVisibility( int visibility )
    {
        if ( visibility != getVisibility( ) ) // only happens if changing state
        {
            if ( delegate != null )
            {
                // GONE is reported as hiding, as the bridge reports it hidden.
                if ( visibility != View.VISIBLE )
                {
                    delegate.adWillHide( baseView );
                }
                else
                {
                    delegate.adWillDisplay( baseView );
                }
            }
            // Here, we should just update visibility state
            super.setVisibility( visibility );
            if ( delegate != null )
            {
                if ( visibility != View.VISIBLE )
                {
                    delegate.adDidHide( baseView );
                }
                else
                {
                    delegate.adDidDisplay( baseView );
                }
            }
            if ( stateBridge != null )
            {
                // The MRAID state reports "visible" only for VISIBLE; both INVISIBLE and GONE
                // report "hidden".
                stateBridge.sendMessage( "visibleChange", this.getVisibility( ) == View.VISIBLE ? "visible" : "hidden" );
            }
        }
    }
    
    /**
     * Updates the ready flag to true.<br>Is used in MRAID handshakes.
     */
    public void markReady( )
    {
        if ( ! baseView.ready )
        {
            baseView.ready = true;
            if ( stateBridge != null )
            {
                stateBridge.sendMessage( "ready", "true" );
            }
        }
    }

    @Override
    public String getState()
    {
        String[] stateArray = { "loading", "hidden", "default", "expanded" };
        // States are indexed 0 to 3: loading, hidden, default, expanded.
        return stateArray[ baseView.stateIndex ];
    }
    
    /**
     * Set the width of the ad in pixels
     *
     * @param width
     *            Width in pixels
     */
    public void setAdWidth( int width )
    {
        adWidth = width;
    }
    
    /**
     * Set the height of the ad in pixels
     *
     * @param height
     *            Height in pixels
     */
    public void setAdHeight( int height )
    {
        adHeight = height;
    }
    
    /**
     * Get the previously set width in scaled pixels
     *
     * @return width in scaled pixels
     */
    public int getAdWidth( )
    {
        // Returns the scaled size, not the raw value passed to setAdWidth.
        return ( int )WTAds.scaleDimension( this, adWidth );
    }
    
    /**
     * Get the previously set height in scaled pixels
     *
     * @return height in scaled pixels
     */
    public int getAdHeight( )
    {
        return ( int )WTAds.scaleDimension( this, adHeight );
    }
    
    /**
     * Get the retry interval in seconds
     *
     * @return number of seconds between ad refresh attempts
     */
    public long getRetryInterval( )
    {
        return retryInterval;
    }
    
    /**
     * Set the ad refresh interval in seconds
     *
     * @param seconds
     *            Seconds between attempts to request an ad from the server
     */
    public void setRetryInterval( long seconds )
    {
        // Unlike setRefreshInterval, this does not reschedule an executor that is already running.
        retryInterval = seconds;
    }

    @Override
    public View getView() {
        return this;
    }
    @Override
    public String getPlacementID() {
        return placementId;
    }
}
