/*
 * Exposes itself to the web view's JavaScript under the name MRAIDSDK, and sends a command and a
 * parameter into the page by calling its sdkMessage function.
 */
package com.oblario.wtads;

import android.webkit.WebView;

public class MraidBridge {
	private AdMarker mraidAd;
	private WebView webView;
	
	public MraidBridge(AdMarker ad, WebView webView) {
		mraidAd = ad;
		this.webView = webView;
		webView.addJavascriptInterface(this, "MRAIDSDK");		
	}
	
	public void sendMessage(String cmd, String param) {
		webView.loadUrl("javascript:sdkMessage('" + cmd + "','" + param + "')");
	}
}
