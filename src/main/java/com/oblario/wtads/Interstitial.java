package com.oblario.wtads;

import android.content.Context;

/**
 * A full-screen ad launched from the context given to setActivity; getActivity returns null until
 * one is set.
 */
public interface Interstitial
{
    /**
     * This assigns the activity/context from which this ad should be launched
     * 
     * @param activity
     *            the activity/context that will be used to launch this interstitial.
     */
    public void setActivity(Context activity);

    /**
     * This gets the activity/context from which this ad should be launched
     * 
     * @return The current activity/context or null if not yet set.
     */
    public Context getActivity();

    /**
     * Launches the interstitial.
     */
    public void launch();

    public void setDelegate(InterstitialDelegate delegate);

    public void setAutoLaunch(boolean val);

    public boolean getAutoLaunch();

    public boolean getPlayFromUrl();

    public void setPlayFromUrl(boolean yesNo);

    /** Shuts down the Interstitial. */
    public void shutdown();
}
