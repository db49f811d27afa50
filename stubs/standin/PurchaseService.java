/*
 * Billing stand-in for the in-game purchase service that the purchase client binds with
 * com.oblario.igp.InGamePurchaseService.BIND: a Messenger binder speaking WtConstants' message
 * codes and bundle keys. It answers unpaid (WHAT_CANCEL_PURCHASE) unless a test's own call to
 * setPaid sets it paid with the test's own RSA private key; paid, it answers WHAT_CONFIRM_PURCHASE
 * with the redemption JSON (the request's Nonce and item) signed SHA1withRSA. It records each
 * request and each reply the client sends back (takeMessages).
 */
package standin;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;

import com.oblario.purchases.igp.WtConstants;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

public class PurchaseService {
    public static final ComponentName COMPONENT =
            new ComponentName("com.oblario.igp", "com.oblario.igp.InGamePurchaseService");

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            receive(msg);
        }
    });
    private final List<String> messages = new ArrayList<>();
    private PrivateKey paidKey;
    private int transactions;

    public IBinder getBinder() {
        return messenger.getBinder();
    }

    /** For a test's own code only: later requests are paid, signed with KEY; null makes them unpaid again. */
    public void setPaid(PrivateKey key) {
        paidKey = key;
    }

    /** The requests and replies seen since the last call, one line each. */
    public List<String> takeMessages() {
        List<String> seen = new ArrayList<>(messages);
        messages.clear();
        return seen;
    }

    private void receive(Message msg) {
        Bundle b = msg.getData();
        switch (msg.what) {
            case WtConstants.WHAT_START_PURCHASE:
            case WtConstants.WHAT_RECONNECT_TO_SERVICE:
                String item = b.getString(WtConstants.ITEM_NAME_PARAM);
                long nonce = b.getLong(WtConstants.NONCE_PARAM);
                messages.add((msg.what == WtConstants.WHAT_START_PURCHASE ? "start" : "reconnect")
                        + " partner=" + b.getString(WtConstants.PARTNER_NAME_PARAM)
                        + " site=" + b.getString(WtConstants.SITE_NAME_PARAM)
                        + " game=" + b.getString(WtConstants.GAME_NAME_PARAM)
                        + " item=" + item
                        + " user=" + b.getString(WtConstants.USER_ID_PARAM)
                        + " nonce=" + nonce);
                answer(msg.replyTo, item, nonce);
                break;
            case WtConstants.WHAT_ITEM_REDEEMED:
                messages.add("redeemed");
                break;
            case WtConstants.WHAT_ITEM_REDEMPTION_FAILURE:
                messages.add("failure " + b.getString(WtConstants.ERROR_TEXT));
                break;
            default:
                messages.add("unexpected " + msg.what);
        }
    }

    private void answer(Messenger client, String item, long nonce) {
        try {
            Message reply;
            if (paidKey == null) {
                reply = Message.obtain(null, WtConstants.WHAT_CANCEL_PURCHASE);
                messages.add("answered cancel");
            } else {
                String data = new JSONObject().put("Nonce", nonce).put("Item", item).toString();
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(paidKey);
                signature.update(data.getBytes(StandardCharsets.US_ASCII));
                reply = Message.obtain(null, WtConstants.WHAT_CONFIRM_PURCHASE);
                reply.getData().putString(WtConstants.REDEMPTION_JSON, data);
                reply.getData().putString(WtConstants.REDEMPTION_SIGNATURE,
                        Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
                reply.getData().putString(WtConstants.TRANSACTION_ID, "T" + (++transactions));
                reply.replyTo = messenger;
                messages.add("answered confirm " + data);
            }
            client.send(reply);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
