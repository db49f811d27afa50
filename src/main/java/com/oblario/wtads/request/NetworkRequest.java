package com.oblario.wtads.request;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.oblario.brandboost.util.BrandBoostLog;
import com.oblario.brandboost.util.connectivity.NetworkStatus;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class NetworkRequest
{
	// Misc. HTTP defaults
	final int retryLimit           = 10;   
	final int timeoutSeconds       = 10;
	private String userAgent       = null;
	
	// Context
	protected Context context;

	// Track our status
	public NetStatus status     = NetStatus.NetStatusNone;
	public NetStatus lastStatus = NetStatus.NetStatusNone;
	public boolean active = true;

	// A single, self-contained object that can process the request and return the result
	public interface RequestListener
	{
		void onData(Object object);
		void onFailure(Throwable exception, String url);
	}

	public boolean testMode = false;
	
	// What we tell the world when we're complete
	private RequestListener listener;
    
	// What the caller used to request the request parameters
	public  URL requestUrl;
	private String contentType;
	
	// Some extra stuff we need to carry along
	private Bundle callbackData;
	
	// Used for failure
	public  String   failedUrl;
	public  Error    error;
	
	// Retries
	public  boolean retryEnabled      = false;
	public  int     retryDelaySeconds = 10;
	private Handler retryHandler;
	private final Runnable retryRunnable = new Runnable() {
        public void run()
        {
        	initiate();
        }
    };

    // The web transfer object and callback
	private com.oblario.brandboost.WebService          webRequest;
	private com.oblario.brandboost.WebService.Callback webCallback;
	
	/**
	 * Creates a request for the given URL, starting it right away if asked to.
	 */
	public NetworkRequest(Context context, String requestUrl, RequestListener listener, String contentType, boolean start, boolean testMode)
	{
		this.context = context;
		this.testMode = testMode;
		this.listener = listener;
		this.contentType = contentType;

		// An empty or null URL is not an error: the listener gets onData(null) at once and nothing
		// is issued.
		if ((requestUrl == null) || (requestUrl.length() == 0))
			this.deliverResult(null);
		else
		{
			// Make sure we have something that starts with a protocol
			if (requestUrl.indexOf("://") < 0)
				requestUrl = "http://" + requestUrl;
										
			// Parse into a URI.  This validates the URL.  If we fail to validate the URL,
			// we'll just fail this request immediately.
			URL request;
			try
			{
				 request = NetworkRequest.parseUrl(requestUrl);
			}
			catch (Exception e)
			{
				// A malformed URL goes through the normal error path, so with retry enabled it is
				// retried; requestUrl stays null in that case.
				this.handleError(e, requestUrl);
				return;
			}
			
			// And issue!
			this.startRequest(request, listener, contentType, start);
		}
	}
	
	public NetworkRequest(Context context, String requestUrl, RequestListener listener)
	{
		this(context, requestUrl, listener, "TEXT", true);
	}
	
	public NetworkRequest(Context context, String requestUrl, RequestListener listener, String contentType, boolean start)
	{
		this(context, requestUrl, listener, contentType, start, false);
	}
	
	/**
	 * Sets up the specified URL request
	 */
	private void startRequest(URL url, RequestListener listener, String contentType, boolean start)
	{
		// The URL we'll be requesting from
		this.requestUrl  = url;
		
		// The object used to perform the actual request
		this.webRequest = null;
		
		// Reset some tracking variables
		this.error          = null;
		this.failedUrl      = null;
		// Cleared here, so the web service is always handed null callback data by dispatch.
		this.callbackData   = null;
		this.contentType    = contentType;
		this.listener       = listener;
		
		// Say what we're doing
		BrandBoostLog.debug("ADSDK -- NETWORK REQUEST: Request initialized to " + url.toString() + ", type " + contentType + ".");

		// Start the fun
		if (start)
			this.initiate();
	}
	

	/**
	 * Initiates the request to the server.
	 */
	protected void initiate()
	{
		BrandBoostLog.debug("ADSDK -- NETWORK REQUEST: Initiating request to " + this.requestUrl.toString() + ".");
		
		// Reset status
		this.status     = NetStatus.NetStatusNone;
		// Status goes back to None while lastStatus records the attempt, so lastStatus shows
		// progress during a request.
		this.lastStatus = NetStatus.NetStatusInitiated;
		
		// Are we just being tested?
		if (this.testMode) {
			this.deliverResult(this.createTestData());
			return;
		}

		// See if we even have any connectivity.
		if (!NetworkStatus.isOnline(context))
		{
			this.handleError(new Throwable("No connectivity"), this.requestUrl.toString());
			return;
		}
		
		// Start the request in the background
		BrandBoostLog.debug("Creating request");
		this.dispatch(contentType, this.requestUrl);
			
	}

	/**
	 * Hands the request to the web service on the UI thread
	 */
	protected void dispatch(String contentType, final URL url)
	{
		// Encapsulate the callback
		this.webCallback = new RequestCallback(this);
		
		// Determine from our request what to do
		if      ("HTML".equals(contentType) || "TEXT".equals(contentType))
		{
			// OK
			;
		}
		else
		{
			this.handleError(new Throwable("Unsupported content type"), url.toString());
			return;
		}
		
		// Kick off the request
		webRequest = new com.oblario.brandboost.WebService(context);
		webRequest.enabled = true;
		webRequest.setUserAgent(this.getUserAgent());
		
		// And fire!
		BrandBoostLog.debug("Invoking web service");
		((Activity)context).runOnUiThread(
	           new Runnable() {
	                public void run()
	                {
	                    webRequest.request(url, webCallback, 0, callbackData);
	                }
	            });
	}
	
	/**
	 * Handle an error
	 */
	public void handleError(Throwable exception, String url)
	{
		// Make a note
		BrandBoostLog.error("ADSDK -- NETWORK REQUEST: Error encountered with connection to " + url + ":" + exception.getLocalizedMessage());

		// A retry posts initiate() after retryDelaySeconds, 10 seconds by default, and does not
		// notify the listener. retryLimit is not checked, so retries continue until cancel() or
		// success.
		if (this.retryEnabled)
		{
			BrandBoostLog.error("                          Retrying request in " 
								+ this.retryDelaySeconds 
								+ " seconds.");
			// Created on the calling thread, which needs a Looper.
			this.retryHandler = new Handler();
			this.retryHandler.postDelayed(retryRunnable, this.retryDelaySeconds * 1000);
			this.status     = NetStatus.NetStatusError;
			this.lastStatus = NetStatus.NetStatusWaitingForRetry;
		}
		else
		{
			// Remember where we failed
			this.failedUrl = url;
			
			// Save the error
			this.error = new Error(exception.getMessage());
		
			// Fail the request
			this.status     = NetStatus.NetStatusError;
			// Without retry, lastStatus equals status, so both read Error.
			this.lastStatus = this.status;
			if (this.listener != null)
				this.listener.onFailure(exception, url);
		}
	}
	
	/**
	 * Cancel the request
	 */
	public void cancel() {

		if (this.webRequest != null)
			this.webRequest.cancel();
		
		// Make sure we don't retry
		this.retryEnabled = false;
		if (this.retryHandler != null)
			this.retryHandler.removeCallbacks(retryRunnable);
	}
	
	public void deliverResult(Object data)
	{
		// Drop the web request -- it's done
		webRequest = null;
		this.status     = NetStatus.NetStatusComplete;
		this.lastStatus = this.status;
		
		// Send it
		if (this.listener != null)
			this.listener.onData(data);
	}

	/**
	 * Returns placeholder data used in test mode
	 */
	protected Object createTestData()
	{
		Object result = null;
		// Matching is case-insensitive here but case-sensitive in dispatch.
		String type = contentType.toUpperCase();
		BrandBoostLog.debug("ADSDK -- NETWORK REQUEST: Test response data returned for type " + contentType);

		if      ("HTML".equals(type) || "TEXT".equals(type))
			result = "<html><body><h2><center>Sample Data</center></h2></body></html>";
		else
			result = "Sample Data";
		
		return result;
	}
	
	/**
	 * Retrieves the user-agent
	 */
	protected String getUserAgent()
	{
		return this.userAgent;
	}

	/**
	 * Parses a URL string into a URI
	 */
	public static URL parseUrl(String url) throws MalformedURLException, URISyntaxException
	{
		return parseUrl(url, true);
	}

	/**
	 * Parses and validates a URL string. With minimalCheck, a URL containing spaces
	 * is rejected; otherwise the URI is rebuilt from the URL's parts.
	 */
	public static URL parseUrl(String url, boolean minimalCheck) throws MalformedURLException, URISyntaxException
	{
		URI uri;
		URL parsedUrl;
		
		// Leading and trailing spaces are dropped, so only inner spaces count as malformed.
		String trimmed = url.trim();
		parsedUrl = new URL(trimmed);
		if (minimalCheck)
		{
			if (trimmed.contains(" "))
			{
				// Spaces make the URL malformed
				BrandBoostLog.error("URL contains spaces: invalid url: " + url);
				throw new MalformedURLException("The URL has spaces within it, which is illegal");
			}
			uri = new URI(trimmed);
		}
		else
		{
			// The multi-argument URI constructor quotes characters that are illegal in each part,
			// so a URL with inner spaces can still pass this path.
			uri = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getRef());
		}
		return uri.toURL();
		
	}		

	public static String normalizeUrl(String url)
	{
		return normalizeUrl(url, true);
	}

	public static String normalizeUrl(String url, boolean minimal)
	{
		String result = null;
		
		if (url != null)
		{
			URL parsedUrl;
			try {
				parsedUrl = NetworkRequest.parseUrl(url, minimal);
			} catch (MalformedURLException | URISyntaxException e) {
				// Any parse failure yields null rather than an exception, the same as for null
				// input.
				return result;
			}
			result = parsedUrl.toString();
		}
		return result;
	}
	
	/**
	 * A callback handler used when we get results from a web request
	 */
	private class RequestCallback implements com.oblario.brandboost.WebService.Callback
	{
		// Who we belong to
		private NetworkRequest owner;
		
		/**
		 * Constructor
		 */
		public RequestCallback(NetworkRequest owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Callback
		 */
		@Override
		public void onResult(int requestType, int responseCode, String responseData, Bundle callbackData, Throwable exception)
		{
			BrandBoostLog.debug("ADSDK -- NETWORK REQUEST: Received callback message (URL: " + NetworkRequest.this.requestUrl.toString());
			if (exception != null)
			{
				BrandBoostLog.error("ADSDK -- NETWORK REQUEST: Processing error to " + NetworkRequest.this.requestUrl.toString());
				// Errors go to the owner, while every URL shown here comes from the outer
				// instance.
				owner.handleError(exception, NetworkRequest.this.requestUrl.toString());
			}
			else
			{
				BrandBoostLog.debug("ADSDK -- NETWORK REQUEST: Success message received for call to " + NetworkRequest.this.requestUrl.toString());
				NetworkRequest.this.deliverResult(responseData);
			}
		}
	}
}
