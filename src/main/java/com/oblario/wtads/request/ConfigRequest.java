/*
 * Builds the ad server's config request URL from partner, site, game, locale, device and user
 * values, plus optional settings read from the shared WTAds instance, and passes it with the
 * callback to JsonRequest. createTestData returns a fixed JSON config object parsed from a literal
 * template.
 */
package com.oblario.wtads.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.oblario.brandboost.util.WtLocale;
import com.oblario.wtads.WTAds;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for config information
 */
public class ConfigRequest extends JsonRequest {

	// Random value sent as the ord parameter of the config url
    static Random random = new Random();

	public ConfigRequest(Context context, String gameName, String partnerName, String siteName,
						 String userID, Hashtable<String, String> userInfo, String udid,
						 NetworkRequest.RequestListener callback, boolean testMode)
	{
		// dp and gt are appended only when their settings are non-null. sys is the app flags
		// masked with FLAG_SYSTEM, so it is 0 for a non-system app. ord is a new random int for
		// each request. Apart from the user info values, the values are concatenated without URL
		// encoding.
		super(context, "http://ads.adserver.example/mobile/config?pn=" + 
				partnerName + "&sn=" + siteName +
				"&gn=" + gameName +
				((WTAds.sharedInstance.getDefaultSettings().getDp() == null) ? "" : ("&dp=" + WTAds.sharedInstance.getDefaultSettings().getDp())) +
				((WTAds.sharedInstance.getDefaultSettings().getGameType() == null) ? "" : ("&gt=" + WTAds.sharedInstance.getDefaultSettings().getGameType()))
				+ "&c=" + WtLocale.getLocale()
				+ "&api=" + Integer.toString(Build.VERSION.SDK_INT)
				+ "&sys=" + Integer.toString(context.getApplicationInfo().flags&ApplicationInfo.FLAG_SYSTEM)
				+ "&ord=" + Integer.toString(random.nextInt())
				+ "&uid=" + userID
				+ "&udid=" + udid
				+ "&mdt=android"
				+ "&clv=" + WTAds.sharedInstance.getVersion()
				+ buildUserInfoParams(userInfo)
				+ "&sz=" + "**ADSIZE**", callback, true, testMode);
	}

    /**
     * Returns an empty string for a null or empty table. Each entry becomes "&key=value", and only
     * the value is URL-encoded. For example, {age: "25 y"} gives "&age=25+y". The order follows
     * the Hashtable's key enumeration, not insertion order.
     */
    public static String buildUserInfoParams(Hashtable<String, String> userInfo) {
        StringBuilder sb = new StringBuilder();
        if (userInfo != null) {
            Enumeration<String> e = userInfo.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                sb.append("&" + key + "=" + URLEncoder.encode(userInfo.get(key)));
            }
        }
        return sb.toString();
    }
	
	@Override
	protected Object createTestData()
	{
		Object response = null;
		
		try
		{
			String template = "{\"cellBitrate\" : 400," +
			"\"refreshRateSeconds\" : 15," +
			"\"minRequestSeconds\" : 2," +
			"\"refreshRateSeconds\" : 0," +
			"\"adUrl\" : \"http://assets.adserver.example/Sites/sample_test/test1/index.html?sz=**ADSIZE**\"," +
			"\"interstitialUrl\" : \"http://ad.doubleclick.net/adi/example.mbl/;cpid=vastinterstitial;test=1;sz=300x250\"," +
			"\"mraidUrl\" : \"http://assets.adserver.example/Sites/sample_test/test1/mraid.js\"," +
			"\"controlImages\" : { \"closeButtonUrl\" : \"http://assets.adserver.example/img/ios/close_button.png\"," +
			"	\"forwardButtonUrl\" : \"http://assets.adserver.example/img/ios/forward_button.png\"," +
			"	\"backButtonUrl\" : \"http://assets.adserver.example/img/ios/back_button.png\"," +
			"	\"refreshButtonUrl\" : \"http://assets.adserver.example/img/ios/refresh_button.png\"" +
			"}}";
			response = new JSONObject(template);
			
		}
		catch (JSONException e)
		{
			// If parsing fails, the trace is printed and the method falls through to return null.
			e.printStackTrace();
		}

		return response;
	}
}
