package com.oblario.wtads;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class GamesAppJsInterface
{
    private WebView webView;
    private InterstitialDelegate delegate;
    public AppInstallCallback callback = null;

    public GamesAppJsInterface(InterstitialDelegate delegate, WebView webView)
    {
        this.delegate = delegate;
        this.webView = webView;

        // Registers this object with the page's JavaScript as GAMESAPPSDK; page script calls
        // appInstall on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(this, "GAMESAPPSDK");
    }

    /**
     * The delegate is told first, then the callback runs.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void appInstall(String referer)
    {
        // Inform the delegate and allow it to decide what to do next.
        if (delegate instanceof GamesAppInterstitialDelegate)
        {
            ((GamesAppInterstitialDelegate) delegate).appInstall(referer);
        }

        // If there is a callback, call it.
        if (callback != null)
        {
            callback.onAppInstalled();
        }
    }

    public interface AppInstallCallback
    {
        void onAppInstalled();
    }
}
