package com.oblario.wtads;

public interface InterstitialDelegate {
    /**
     * Reason codes for a close. The activity reports Success for the close button, auto close, app
     * install and browser return. It reports Abandoned for a back press before the close button
     * shows.
     */
    public static final int InterstitialClosedReasonSuccess = 0, InterstitialClosedReasonAbandoned = 1,
            InterstitialClosedReasonError = 2;

    /**
     * Notifies the delegate that the interstitial is ready to display. When this is called you should adjust your user interface appropriately (for example
     * temporarily pausing game play).
     */
    public void interstitialReady();

    /**
     * Notifies the delegate that the interstitial has failed because no ads are available. It may be useful to know that no ads are available so your app can
     * back off.
     */
    public void interstitialAdNotAvailable();

    /**
     * Notifies the delegate that the interstitial is closing, with one of the InterstitialClosedReason values.
     */
    public void interstitialClosing(int reason);

    /** Notifies the delegate that the interstitial is being shown. */
    public void interstitialWillDisplay();

    /** Notifies the delegate that the interstitial ad is no longer displayed. */
    public void interstitialDidHide();

    /**
     * Notifies delegate that the application is about to close because a link within the interstitial ad was clicked. This could, for example, be used to stop an
     * animation or a timer running within the main application.
     */
    public void browserWillDisplay();

    /**
     * Notifies delegate that the application is going to resume activity. If your app is paused during a user interaction with an ad (for example when a user
     * clicks the ad's link and is sent to an external app) this is a good time to start your app back up.
     */
    public void browserDidHide();

}
