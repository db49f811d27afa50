/*
 * Static bridge between the game and an ad SDK's brand-boost and interstitial features, with
 * results reported back through UnityPlayer.UnitySendMessage. The game sets the three names, then
 * calls startBrandBoost to build the shared WTAds and BrandBoost objects on the UI thread. After
 * that it calls showBrandBoost, showInterstitial or checkForCampaign. SDK callbacks map outcomes
 * to "BrandBoostManagerObject_pf" messages and to pause and resume messages for "AdSystemManager".
 * When an object is missing, the show methods send the finishing or resume message themselves, so
 * the game still gets an answer.
 */
package com.obvaro.wtads;

import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.oblario.brandboost.BrandBoost;
import com.oblario.brandboost.BrandBoostAPI;
import com.oblario.brandboost.BrandBoostCallbacks;
import com.oblario.wtads.Interstitial;
import com.oblario.wtads.InterstitialDelegate;
import com.oblario.wtads.WTAds;
import com.oblario.wtads.WTAdsDelegate;

public class BrandBoostWrapper
{
	/**
	 * Result codes sent as the argument of BrandBoostFinished.
	 */
	private static final String BRAND_BOOST_ACCEPTED = "0";
	private static final String BRAND_BOOST_ABANDONED = "1";
	private static final String BRAND_BOOST_ERROR = "2";

	private static WTAds wtAds = null;
	private static BrandBoost brandBoost = null;
	private static Interstitial interstitial;
	
	private static String gameName;
	private static String partnerName;
	private static String siteName;
	
	public static void startBrandBoost()
	{	
		// wtAds is assigned inside the runnable, not here. The name fields are read only when the
		// runnable runs, so the three setters must have been called by then.
		if (wtAds == null) {
			Log.d("BrandBoostWrapper", "Starting BrandBoost...");
			
			UnityPlayer.currentActivity.runOnUiThread( new Runnable(){
				public void run()
				{
					try {
						// The device's ANDROID_ID serves as the user ID passed to WTAds.
						String userId = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
						
						wtAds = new WTAds( gameName, partnerName, siteName, 
								userId, UnityPlayer.currentActivity, 
								null, wtAdsCallbacks );
		
						if (wtAds != null) {
							brandBoost = wtAds.brandBoost(false, brandBoostCallbacks);
							brandBoost.setHoverPosition(BrandBoostAPI.Position.Center);
						}
					}
					catch (Exception e) {
						// Fields assigned before the exception keep their values. If WTAds
						// construction throws, wtAds stays null, and the show methods later take
						// their null branches.
						Log.d("BrandBoostWrapper", "BrandBoost service is not available.");
					}
				}
			});
		}
	}
	
	public static void setGameName (String pGameName){
		gameName = pGameName;
		Log.d("BrandBoostWrapper", "brandboost: Game name has been set to: " + gameName);
	}
	
	public static void setPartnerName (String pPartnerName){
		partnerName = pPartnerName;
		Log.d("BrandBoostWrapper", "brandboost: Partner name has been set to: " + partnerName);
	}
	
	public static void setSiteName (String pSiteName){
		siteName = pSiteName;
		Log.d("BrandBoostWrapper", "brandboost: Site name has been set to: " + siteName);
	}

	
	/**
	 * Static initializers run when the class loads, before any static method. So this object and
	 * wtAdsCallbacks already exist when startBrandBoost hands them to the SDK.
	 */
	private static BrandBoostCallbacks brandBoostCallbacks = new BrandBoostCallbacks() {
		
		@Override
		public boolean onBrandBoostCampaignReady(String itemKey) {
			return true;
		}
		
		@Override
		public void onBrandBoostHoverTapped() {
		}
		
		@Override
		public void onBrandBoostItemReady(String itemKey) {
			// brandBoost is only set after startBrandBoost's runnable succeeds, so the item is
			// granted only when that object exists.
			if (brandBoost != null) {
				brandBoost.itemGranted(itemKey);
			}
		}
		
		@Override
		public void onBrandBoostClosed(ClosedReason reason) {
			// Any reason other than Abandoned or Error is reported as accepted, "0".
			String messageToGame = BRAND_BOOST_ACCEPTED; // Accepted
			
			if (reason.equals(ClosedReason.Abandoned)) {
				messageToGame = BRAND_BOOST_ABANDONED; // Abandoned
			}
			else if (reason.equals(ClosedReason.Error)) {
				messageToGame = BRAND_BOOST_ERROR; // Error
			}

			UnityPlayer.UnitySendMessage( "BrandBoostManagerObject_pf", "BrandBoostFinished", messageToGame);
		}
	};
	
	// Implementation Of WTADs Callbacks
	private static WTAdsDelegate wtAdsCallbacks = new WTAdsDelegate(){
		
		public void appShouldResume(){            
			UnityPlayer.currentActivity.runOnUiThread( new Runnable(){
			    public void run()
			    {            	
		            UnityPlayer.UnitySendMessage( "AdSystemManager", "ResumeGameJNI", "true" );            	
			    }
			});	
 		}
			
 		public void appShouldPause(){
 			UnityPlayer.currentActivity.runOnUiThread( new Runnable(){
			    public void run()
			    {		            	
 	            	UnityPlayer.UnitySendMessage( "AdSystemManager", "PauseGameJNI", "true" );   		            	
			    }
			});	
		}
		
		public void wtadsReady(){
		}
    };
    
    private static InterstitialDelegate interstitialDelegate = new InterstitialDelegate() {
 		public void interstitialDidHide() {
 			Log.d("AdSystemManager", "!@#INTERSTITIAL HIDE");
 			UnityPlayer.UnitySendMessage( "AdSystemManager", "ResumeGameJNI", "true" );
 		}
 		
 		public void interstitialAdNotAvailable() {
 			Log.d("AdSystemManager", "!@#INTERSTITIAL NOT AVAILABLE");
 			UnityPlayer.UnitySendMessage( "AdSystemManager", "ResumeGameJNI", "true" );
 		}
 		
 		public void browserWillDisplay() {
 			
 		}
 		
 		public void browserDidHide() {
 			
 		}
		
 		public void interstitialReady() {
 			Log.d("AdSystemManager", "!@#INTERSTITIAL READY DISPLAY");
 			UnityPlayer.UnitySendMessage( "AdSystemManager", "InterstitialReady", "true" );
 		}
		
 		public void interstitialWillDisplay() {
 			Log.d("AdSystemManager", "!@#INTERSTITIAL WILL DISPLAY");
 			UnityPlayer.UnitySendMessage( "AdSystemManager", "PauseGameJNI", "true" );
 		}
		
 		public void interstitialClosing( int place ) {
 			Log.d("AdSystemManager", "!@#INTERSTITIAL CLOSE");
 			UnityPlayer.UnitySendMessage( "AdSystemManager", "ResumeGameJNI", "true" );
 		}
 	};
	
	public static void showBrandBoost() {
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
				if (brandBoost != null) {
					brandBoost.launch();
				} else {
					// Without a BrandBoost object, the close callback is invoked directly with
					// Error. The game then receives BrandBoostFinished with "2", just as if the
					// SDK had failed.
					brandBoostCallbacks.onBrandBoostClosed(BrandBoostCallbacks.ClosedReason.Error);
				}
			}
		});		
	}
	
	public static void showInterstitial() {		
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {			
			public void run() {				
				if (wtAds != null) {
					// A null result means no interstitial callback will follow, so the resume
					// message is sent through appShouldResume instead.
					interstitial = wtAds.interstitial( interstitialDelegate, true );		
					if (interstitial == null) {
						wtAdsCallbacks.appShouldResume();
					}
				} else {
					// Without WTAds, the resume message is sent at once from the UI thread.
					UnityPlayer.UnitySendMessage( "AdSystemManager", "ResumeGameJNI", "true" );					
				}
			}
		});		
	}
	
	public static boolean checkForCampaign(){
		// The answer goes both to the game, as "true" or "false", and to the caller as the return
		// value.
		if(brandBoost != null && brandBoost.isCampaignAvailable()){
			UnityPlayer.UnitySendMessage( "BrandBoostManagerObject_pf", "ExistCampaign", "true" ); 
		}else{
			UnityPlayer.UnitySendMessage( "BrandBoostManagerObject_pf", "ExistCampaign", "false" ); 
		}
		return brandBoost != null && brandBoost.isCampaignAvailable();
	}
}
