/*
 * Fetches a URL through the web service and hands listeners a parsed JSON value, or the raw text
 * when the body is empty. dispatch, called from the base class's initiate, posts the request to
 * the UI thread, and its callback sends failures to handleError and results to deliverResult. Test
 * mode yields a fixed sample JSONObject instead.
 */
package com.oblario.wtads.request;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.oblario.brandboost.util.BrandBoostLog;
import com.oblario.brandboost.util.JsonUtil;
import com.oblario.brandboost.util.StringUtil;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues and processes a JSON element request
 *
 */
public class JsonRequest extends NetworkRequest
{

	/**
	 * Marshalls the send of the request
	 */
	private com.oblario.brandboost.WebService webRequest;
	
	
    /**
     * Passed to the web service as the request's callback data.
     */
    Bundle extras = new Bundle();
	
	public JsonRequest(Context context, String requestUrl,
			RequestListener listener, boolean start, boolean testMode)
	{
		super(context, requestUrl, listener, "JSON", start, testMode);
	}
	
	
	@Override
	protected void dispatch(String contentType, final URL destinationUrl)
	{
		
		// Kick off the request
		webRequest = new com.oblario.brandboost.WebService(context);
		webRequest.enabled = true;		
		
		// And fire!
		BrandBoostLog.debug("Invoking web service from JSON request");
		((Activity)context).runOnUiThread(
				
				new Runnable() {
					
	                public void run()
	                {
	                    // This runs on the UI thread, so the context given to the constructor must
	                    // be an Activity or the cast above fails.
	                    webRequest.request(destinationUrl, 
	                    		new com.oblario.brandboost.WebService.Callback() {
	                    		    
		                    		@Override
					                public void onResult(int what, int httpStatusCode, String contents, Bundle callbackData, Throwable possibleFailureReason) {
					                	BrandBoostLog.debug("ADSDK -- JSON NETWORK REQUEST: Received callback message (URL: " + JsonRequest.this.requestUrl + ")");
					                    if (possibleFailureReason != null) {
					                    	handleError(possibleFailureReason, JsonRequest.this.requestUrl.toString());
					                    } else if (StringUtil.isEmpty(contents)) {
					                    	// An empty body is delivered as-is rather than parsed.
					                    	deliverResult(contents);
					                    } else {
					                    	deliverResult(JsonUtil.parse(contents));
					                    }
					                    
					                }
	                    			}
	                    , 0, extras);
	                }
	             
	            });
		
	}
	
	
	protected Object createTestData()
	{
		// Stays null if the literal fails to parse, so test mode would then deliver null.
		JSONObject object = null;
		try {
			object = new JSONObject("{ \"sample\" : \"data\" }");			
		} catch (JSONException e) {			
			e.printStackTrace();
		}	
		return object;
	}

}
