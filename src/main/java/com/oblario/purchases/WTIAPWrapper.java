/*
 * Acts as a static bridge between a Unity game and the purchase service. StartService stores
 * configuration in GameSettings, and StartPurchase launches one purchase at a time. GiveItem or
 * PurchaseAborted then report the outcome to the named Unity callback object and clear the
 * in-progress flag.
 */
package com.oblario.purchases;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.oblario.purchases.igp.PurchaseServiceClient;

public class WTIAPWrapper {
    /**
     * This flag guards against overlapping purchases: a second StartPurchase is ignored until
     * GiveItem or PurchaseAborted resets it.
     */
    static boolean alreadyPurchasing = false;
    
    /**
     * GiveItem and PurchaseAborted send to the CALLBACK_HANDLER_NAME stored here, so this call
     * comes first.
     */
    public static void StartService(String pPartnerName, String pSiteName, String pGameName, String pUserID, String pSignature, String pCallbackHandlerName){
        Log.i(GameSettings.TAG, "wrapper: Start Service");
        GameSettings.PARTNER_NAME = pPartnerName;
        GameSettings.SITE_NAME = pSiteName;
        GameSettings.GAME_NAME = pGameName;
        GameSettings.PUBLIC_SIGNATURE_KEY = pSignature;
        GameSettings.CALLBACK_HANDLER_NAME = pCallbackHandlerName;
    }
    
    public static void StartPurchase(String pItemName){
        if(!alreadyPurchasing)
        {
            Log.i(GameSettings.TAG, "wrapper: StartPurchase");
            PurchaseServiceClient.startService(UnityPlayer.currentActivity, pItemName, false);
            alreadyPurchasing = true;
        }
    }
    
    public static void GiveItem(String itemDataJson){
        Log.i(GameSettings.TAG, "wrapper: giveitem");
        UnityPlayer.UnitySendMessage(GameSettings.CALLBACK_HANDLER_NAME, "GiveItem", itemDataJson);
        alreadyPurchasing = false;
    }
    
    public static void PurchaseAborted(){
        if(alreadyPurchasing)
        {
            Log.i(GameSettings.TAG, "wrapper: purchase aborted");
            UnityPlayer.UnitySendMessage(GameSettings.CALLBACK_HANDLER_NAME, "PurchaseFailed", "");
            alreadyPurchasing = false;
        }
    }

}
