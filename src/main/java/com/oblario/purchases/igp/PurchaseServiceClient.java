/*
 * Runs as a started Android service that binds to the in-game purchase service in another package,
 * sends it one request, and handles its replies through a pair of Messengers. onStartCommand
 * records the item, builds the first request (start purchase or reconnect) and binds. When the
 * connection comes up, PurchaseServiceConnection creates both messengers and sends that request.
 * PurchaseMessageHandler then processes cancel, confirm or invalid replies. A confirm reply leads
 * to grantItem only when RedemptionRequestVerifier accepts both its signature and the nonce made
 * with this instance, and every outcome ends with the service stopping and unbinding.
 */
package com.oblario.purchases.igp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.oblario.purchases.GameSettings;

import java.security.SecureRandom;

/**
 * Subclasses supply the user ID, the grant action and the abort callback. The static members let
 * other code start the service and reach the last created instance.
 */
public abstract class PurchaseServiceClient extends Service {

    /**
     * This code lies outside the WHAT_ codes 1 to 7. When sendConfirmation posts it to this
     * client's own handler, it falls into the default branch, which stops the service, unbinds and
     * calls purchaseAborted.
     */
    private static final int CONFIRMATION_MESSAGE = 8;
    private static final String SERVICE_PACKAGE = "com.oblario.igp";
    private PurchaseServiceConnection _serviceConnection;
    private Messenger _serviceMessenger;
    private Messenger _handlerMessenger;
    private RedemptionRequestVerifier _verifier;
    private Context _context;
    /**
     * The nonce is random per instance and shared with _verifier; a confirm reply is accepted only
     * if its JSON carries this same value.
     */
    private int _nonce;
    private String _itemName;
    /**
     * Assigned in onCreate and read by the static SendConfirmation; it stays null until a service
     * instance has been created.
     */
    private static PurchaseServiceClient _instance;

    /**
     * Starts the configured granter service with the item name and the reconnect flag;
     * PurchaseServiceReceiver calls this with reconnect set to true.
     */
    public static void startService(Context context, String itemName, boolean reconnect) {
        Intent startIntent = new Intent();
        startIntent.setClass(context, GameSettings.ITEM_GRANTER);
        startIntent.putExtra(WtConstants.ITEM_NAME_PARAM, itemName);
        startIntent.putExtra(WtConstants.RECONNECT_PARAM, reconnect);
        context.startService(startIntent);
        Log.i("WTIAP", "startService static");
    }

    /**
     * Needs onCreate to have run and the connection to be up, because sendConfirmation uses the
     * handler messenger made in onServiceConnected.
     */
    public static void SendConfirmation(){
    	_instance.sendConfirmation();
    }
    
    public PurchaseServiceClient() {
        _nonce = new SecureRandom().nextInt();
        _verifier = new RedemptionRequestVerifier(_nonce);
    }

    @Override
    public void onCreate() {
        Log.i("WTIAP", "onCreate()");
    	_instance = this;
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("WTIAP", "onStartCommand()");
        // The system passes a null intent when it restarts the service; with no item to process,
        // the service stops itself.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A fresh connection starts with boundToService false, so the bind call below always goes
        // ahead.
        _serviceConnection = new PurchaseServiceConnection(this);
        _context = this;
        _itemName = intent.getStringExtra(WtConstants.ITEM_NAME_PARAM);
        boolean reconnect = intent.getBooleanExtra(WtConstants.RECONNECT_PARAM, false);
        // The request kind is chosen here but sent only once connected: reconnect true gives
        // WHAT_RECONNECT_TO_SERVICE (5), otherwise WHAT_START_PURCHASE (1).
        if (reconnect) {
            _serviceConnection.firstMessage = createMessage(WtConstants.WHAT_RECONNECT_TO_SERVICE);
        } else {
            _serviceConnection.firstMessage = createMessage(WtConstants.WHAT_START_PURCHASE);
        }
        Log.d("WTIAP", "onStartCommand, Service has started with item name " + _itemName);
        bind();
        return super.onStartCommand(intent, flags, startId);
    }

    public boolean bind() {
        boolean success = false;
        // boundToService turns true only when the first message is sent, so a bind still waiting
        // for its connection does not count as bound.
        if (!isBound()) {
            Log.d("WTIAP", "bind() called and client is not currently bound to service");
            // The explicit package targets the purchase service's app. Starting that service
            // before binding keeps it running after this client unbinds.
            Intent bindIntent = new Intent(WtConstants.BIND_INTENT).setPackage(SERVICE_PACKAGE);
            int bindFlags = Context.BIND_AUTO_CREATE;
            _context.startService(bindIntent);
            success = _context.bindService(bindIntent, _serviceConnection, bindFlags);
            if (!success) {
                Log.e("WTIAP", "Failed to bind to service");
                stopSelf();
                unbind();
                purchaseAborted();
            }
        }
        return success;
    }

    public void unbind() {
        // Setting the connection to null makes repeated calls do nothing, which matters because
        // several teardown paths call unbind.
        if (_serviceConnection != null) {
            _context.unbindService(_serviceConnection);
            _serviceConnection.boundToService = false;
            _serviceConnection = null;
        }
    }

    public boolean isBound() {
        if (_serviceConnection != null) {
            return _serviceConnection.boundToService;
        }
        return false;
    }

    public void sendConfirmation() {
        Message message = Message.obtain(null, PurchaseServiceClient.CONFIRMATION_MESSAGE); 
        try {
            _handlerMessenger.send(message);
        } catch (RemoteException e) {}
    }
    
    /**
     * Builds a request carrying the interface version, game settings, item, user ID and nonce,
     * with the int nonce widened to long for the bundle. When called from onStartCommand, replyTo
     * may still be null; sendMessage overwrites it later.
     */
    private Message createMessage(int what) {
        Message msg = Message.obtain(null, what);
        Bundle b = msg.getData();
        String userId = getGameUserId();
        b.putInt(WtConstants.INTERFACE_VERSION_PARAM, WtConstants.INTERFACE_VERSION);
        b.putString(WtConstants.PARTNER_NAME_PARAM, GameSettings.PARTNER_NAME);
        b.putString(WtConstants.SITE_NAME_PARAM, GameSettings.SITE_NAME);
        b.putString(WtConstants.GAME_NAME_PARAM, GameSettings.GAME_NAME);
        b.putString(WtConstants.ITEM_NAME_PARAM, _itemName);
        b.putString(WtConstants.USER_ID_PARAM, userId);
        b.putLong(WtConstants.NONCE_PARAM, _nonce);
        b.putBoolean(WtConstants.SIGNATURE_PARAM, true);
        msg.replyTo = _handlerMessenger;

        Log.i("WTIAP", "PURCHASE MESSAGE: \nPartner: " + GameSettings.PARTNER_NAME 
                + "\nSite: " + GameSettings.SITE_NAME + "\nGame: " + GameSettings.GAME_NAME 
                + "\nItem: " + _itemName + "\nUserId: " + userId + "\nNonce: " + _nonce);

        return msg;
    }

    // Service interface methods

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so this class works only as a started service.
        return null;
    }

    /**
     * Get the partner user ID sent with purchase requests.
     */
    public abstract String getGameUserId();

    /**
     * Callback to notify that purchase was aborted due to error or user cancellation
     */
    public abstract void purchaseAborted();

    /**
     * Grant the user what was purchased.
     *
     * @param itemData   JSON definition of what was purchased.
     */
    public abstract String grantItem(Context context, String itemData);

    // Internal classes

    private class PurchaseMessageHandler extends Handler {

        private Context _context;
        /**
         * Holds the sender of the confirm message, so the confirmation goes back to that same
         * target.
         */
        private Messenger _replyTo;

        public PurchaseMessageHandler(Context context) {
            _context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("WTIAP", "Received message from purchase service: " + msg.what);
            // Only a confirm reply continues the flow; cancel, invalid request and any unknown
            // code all stop the service, unbind and call purchaseAborted.
            switch (msg.what) {
                case WtConstants.WHAT_CANCEL_PURCHASE:
                    Log.i("WTIAP", "Purchase cancelled - shutting down game service");
                    stopSelf();
                    unbind();
                    purchaseAborted();
                    break;
                case WtConstants.WHAT_CONFIRM_PURCHASE:
                    confirmPurchase(msg);
                    break;
                case WtConstants.WHAT_INVALID_REQUEST:
                    Log.e("WTIAP", "Received invalid request message from purchase service!");
                    stopSelf();
                    unbind();
                    purchaseAborted();
                    break;
                default:
                    stopSelf();
                    unbind();
                    purchaseAborted();
                    Log.e("WTIAP", "Unexpected message from purchase service: "+msg.what);
            }
        }

        private void confirmPurchase(Message msg) {
            _replyTo = msg.replyTo;
            Bundle b = msg.getData();
            String data = b.getString(WtConstants.REDEMPTION_JSON);
            String signature = b.getString(WtConstants.REDEMPTION_SIGNATURE);
            String transactionId = b.getString(WtConstants.TRANSACTION_ID);
            Log.d("WTIAP", "Confirm purchase, transaction ID: " + transactionId);
            // A missing JSON payload fails the nonce check. Both checks always run, and each one
            // that fails sends its own error reply, so a bad signature plus a bad nonce yields two
            // failure messages before the abort.
            boolean validNonceRequest = data != null && _verifier.verifyNonce(data);
            boolean validRedemptionRequest = _verifier.verifySignature(data, signature);
            if (!validRedemptionRequest) {
                Log.e("WTIAP", "Signature invalid!");
                sendErrorMessage(msg, "invalid signature");
            }
            if (!validNonceRequest) {
                Log.e("WTIAP", "Nonce invalid!");
                sendErrorMessage(msg, "invalid nonce");
            }
            // The item is granted only when both checks pass, and the grant happens before the
            // confirmation goes back.
            if (validRedemptionRequest && validNonceRequest) {
                grantItem(_context, data);
                SendConfirmation(msg);
            } else {
                stopSelf();
                unbind();
                purchaseAborted();
            }
        }
  
        private void SendConfirmation(Message msg){
        	Log.d("WTIAP", "Sending redemption confirmation to games app");
            // Restores the saved reply target. This success path stops and unbinds without calling
            // purchaseAborted.
            msg.replyTo = _replyTo;
            sendConfirmationMessage(msg);
            stopSelf();
            unbind();
        }

        private void sendConfirmationMessage(Message msg) {
            sendMessageToGamesApp(msg, WtConstants.WHAT_ITEM_REDEEMED, null);
        }

        private void sendErrorMessage(Message msg, String errorText) {
            sendMessageToGamesApp(msg, WtConstants.WHAT_ITEM_REDEMPTION_FAILURE, errorText);
        }


        /**
         * Builds a new message with the given code and adds ERROR_TEXT only when error text is
         * given. With no reply target, nothing is sent.
         */
        private void sendMessageToGamesApp(Message msg, int messageId, String errorText) {
            if (msg.replyTo != null) {
                Log.d("WTIAP", "Sending item redemption confirmation message");
                Message confirmationMessage = Message.obtain(null, messageId);
                if (errorText != null) {
                    Bundle b = new Bundle();
                    b.putString(WtConstants.ERROR_TEXT, errorText);
                    confirmationMessage.setData(b);
                }
                try {
                    Log.i("WTIAP", "replyTo: "+msg.replyTo);
                    msg.replyTo.send(confirmationMessage);
                } catch (RemoteException e) {
                    Log.e("WTIAP", "Failed to send item redemption confirmation message: " + e.getMessage());
                }
            } else {
                Log.e("WTIAP", "No replyTo, so we can't send the message back to the purchase activity");
            }
        }

    }

    private class PurchaseServiceConnection implements ServiceConnection {

        /**
         * Set by onStartCommand before binding and sent once, on connection.
         */
        public Message firstMessage;
        /**
         * Only sendMessage sets this to true; a disconnect or unbind sets it back to false.
         */
        public boolean boundToService;
        private Context _context;

        public PurchaseServiceConnection(Context context) {
            _context = context;
        }

        /**
         * Overwrites replyTo with the handler messenger, which exists by the time
         * onServiceConnected calls this method.
         */
        public void sendMessage(Message msg) {
            boundToService = true;
            msg.replyTo = _handlerMessenger;
            try {
                _serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("WTIAP", "Failed to send message", e);
            }
        }

        public void onServiceConnected(ComponentName className, IBinder boundService) {
            Log.d("WTIAP", "Connected!");
            // Both messengers are created here, so nothing is sent or received before the
            // connection comes up.
            _serviceMessenger = new Messenger(boundService);
            _handlerMessenger = new Messenger(new PurchaseMessageHandler(_context));
            sendMessage(firstMessage);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("WTIAP", "Disconnected!");
            _serviceMessenger = null;
            boundToService = false;
            unbind();
            stopSelf();
            purchaseAborted();
        }
    }
}
