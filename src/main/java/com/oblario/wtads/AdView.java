package com.oblario.wtads;

import android.view.View;

/** Manages one zone of the ad layout. */
public interface AdView
{
	/**
	 * @return the current state of the ad view
	 */
	public String getState();

	/** Gets the placement ID. */
	public String getPlacementID();

	/**
	 * Returns the user's auto request mode setting.
	 * 
	 * @return true if the adView is automatically re-requesting ad content, false if not.
	 */
	public boolean getAutoRequest();

	/** Destroys the AdView. */
	public void shutdown();

	/** Pauses the AdView. This is useful when an app goes into the background. */
	public void onPause();

	/** Resumes the AdView. This is useful when a paused app comes back to the foreground. */
	public void onResume();
	
	/** requests ad **/
	public void requestAd();

	/** Returns the delay before the ad server will be contacted again after an ad failure. **/
	public long getRetryInterval();

	/** Sets the delay for the ad server to be contacted again after an ad failure. **/
	public void setRetryInterval(long seconds);

	/** Gets the ad's height. */
	public int getAdHeight();

	/** Gets the ad's width. */
	public int getAdWidth();

	/** Gets the view for this ad view. **/
	public View getView();

	/** Sets whether the ad view will automatically request ad content from the server.
	 * 
	 * @param newValue - true if you want the ad server to send ad content automatically,
	 *        false if you want the ad server to not provide ad content except due to explicit calls to requestAd. */
	public void setAutoRequest(boolean newValue);

}
