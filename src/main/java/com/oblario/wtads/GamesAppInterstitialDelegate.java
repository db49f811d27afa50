package com.oblario.wtads;

/**
 * Interstitial delegate that is also informed about app install requests from the ad content.
 */
public interface GamesAppInterstitialDelegate extends InterstitialDelegate
{
    /**
     * Called with the referer string exactly as the page passed it.
     */
    public void appInstall(String referer);
}
