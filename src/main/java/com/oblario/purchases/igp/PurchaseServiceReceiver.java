/*
 * Listens for reconnect broadcasts and restarts the purchase client service in reconnect mode, but
 * only when the broadcast names this game's partner and game.
 */
package com.oblario.purchases.igp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.oblario.purchases.GameSettings;

public class PurchaseServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("WTIAP", "Received intent: " + intent.getAction());
        // Both tests must pass. The broadcast's item name is passed on as it is, and it is null if
        // that extra is absent.
        if (isBroadcastReconnectionRequest(intent) && isBroadcastForThisGame(intent)) {
            String itemName = intent.getStringExtra(WtConstants.ITEM_NAME_PARAM);
            PurchaseServiceClient.startService(context, itemName, true);
        }
    }

    private boolean isBroadcastReconnectionRequest(Intent intent) {
        return WtConstants.RECONNECT_INTENT.equals(intent.getAction());
    }

    private boolean isBroadcastForThisGame(Intent intent) {
        boolean thisGame = false;
        Bundle data = intent.getExtras();
        String partnerName = data.getString(WtConstants.PARTNER_NAME_PARAM);
        String gameName = data.getString(WtConstants.GAME_NAME_PARAM);
        // The comparison ignores case, and a missing partner or game name never matches, because
        // equalsIgnoreCase returns false for null.
        if (GameSettings.PARTNER_NAME.equalsIgnoreCase(partnerName)
                && GameSettings.GAME_NAME.equalsIgnoreCase(gameName)) {
            thisGame = true;
        } else {
            Log.d("WTIAP", "Ignoring rebind request, not for us [partner=" + partnerName + ",game=" + gameName + "]");
        }
        return thisGame;
    }
}
