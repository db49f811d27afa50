package com.oblario.purchases;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.oblario.purchases.igp.PurchaseServiceClient;

public class ItemGranter extends PurchaseServiceClient {

    public static final String GAME_USER_ID = "testuser";

    /**
     Grants the purchased item by passing its data on to the game.
     @return always null
    */
    @Override
    public String grantItem(final Context ctx, String pProductData){
        Log.i(GameSettings.TAG,"Item granted");
        // Passes the raw product data to the game and clears the wrapper's purchase-in-progress
        // flag.
        WTIAPWrapper.GiveItem(pProductData);
        return null;
    }

    @Override
    public void purchaseAborted() {
        WTIAPWrapper.PurchaseAborted();
    }

    /**
     * Returns the device's Android ID as the user's ID.
     * @return	The user's Id.
     */
    @Override
    public String getGameUserId() {
        // The user ID is the device's Android ID, read through this client's content resolver.
        Log.d("WTPurchases", "userId: " + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
