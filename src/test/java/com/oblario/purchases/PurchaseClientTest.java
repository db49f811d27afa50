/*
 * Drives the in-app purchase client end to end under Robolectric. WTIAPWrapper.StartPurchase
 * starts an ItemGranter service; each test runs that service by hand, and it binds to the purchase
 * service registered by bind(), which records every message it gets. Results are read from three
 * places: the service's message list, the "Unity" log tag as filtered by unity(), and the shadow's
 * records of started, stopped and bound services. setUp runs first in every test: it makes the
 * shared RSA key pair, registers the binder and starts the wrapper with the public key, so each
 * later answer is checked against that key.
 */
package com.oblario.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Base64;

import com.oblario.purchases.igp.WtConstants;
import com.obvaro.pbffactivity.PBFFActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.PurchaseService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseImplicitServiceShadow.class)
public class PurchaseClientTest {
    /**
     * Static and filled only while null, so one key pair serves every test in the run; setPaid and
     * fault sign with its private half.
     */
    private static KeyPair keys;
    private Application app;
    private PurchaseService service;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        // setup() takes the activity through create, start and resume before the wrapper is
        // started.
        Robolectric.buildActivity(PBFFActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        // The client sends this value as user=, which the first test matches as user=device-7.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        service = new PurchaseService();
        // Registered before any purchase so that the granter's bind reaches this recording
        // service.
        bind(service.getBinder());
        // The last argument is the Unity object that results go to, seen as log lines such as
        // Handler.PurchaseFailed().
        WTIAPWrapper.StartService("Acme", "site1", "Bowler", "player",
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT), "Handler");
    }

    @Test
    public void unpaidPurchaseFailsAndUnbinds() {
        WTIAPWrapper.StartPurchase("sword");
        // run() also drains the main looper, so every message has been exchanged by the time it
        // returns.
        ItemGranter granter = run(startedGranter());

        List<String> seen = service.takeMessages();
        // The nonce is matched as -?\d+ because it is a signed long and may be negative.
        assertTrue(seen.get(0), seen.get(0).matches(
                "start partner=Acme site=site1 game=Bowler item=sword user=device-7 nonce=-?\\d+"));
        // Without setPaid the service answers cancel, which the client turns into PurchaseFailed.
        assertEquals("answered cancel", seen.get(1));
        assertEquals(List.of("Handler.PurchaseFailed()"), unity());
        // After a failure the granter stops itself and drops its connection: nothing stays bound
        // and exactly one unbind is recorded.
        assertTrue(shadowOf(granter).isStoppedBySelf());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // A new purchase after the first one ended is taken, unlike the overlapping one in
        // purchaseWhileOneRunsIsIgnored.
        WTIAPWrapper.StartPurchase("shield");
        run(startedGranter());
        assertTrue(service.takeMessages().get(0).contains(" item=shield "));
    }

    @Test
    public void purchaseReachesItsServiceOnCurrentVersions() {
        // At a target of Lollipop or later the shadow applies Robolectric's implicit-intent check,
        // so this passes only if the bind intent names its package, as the one registered in
        // bind() does.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.VANILLA_ICE_CREAM;
        WTIAPWrapper.StartPurchase("sword");
        run(startedGranter());
        assertEquals("answered cancel", service.takeMessages().get(1));
        assertEquals(List.of("Handler.PurchaseFailed()"), unity());
    }

    @Test
    public void restartWithoutIntentStops() {
        ItemGranter granter = Robolectric.buildService(ItemGranter.class).create().get();
        // Android passes a null intent when it restarts a sticky service; the granter returns
        // START_NOT_STICKY, stops and sends nothing.
        assertEquals(Service.START_NOT_STICKY, granter.onStartCommand(null, 0, 2));
        assertTrue(shadowOf(granter).isStoppedBySelf());
        assertTrue(service.takeMessages().isEmpty());
    }

    @Test
    public void paidPurchaseGivesTheItem() {
        // The service now answers confirm with JSON signed by the private half of the key given in
        // setUp.
        service.setPaid(keys.getPrivate());
        WTIAPWrapper.StartPurchase("sword");
        ItemGranter granter = run(startedGranter());

        List<String> seen = service.takeMessages();
        // Everything after "answered confirm " is the JSON, and it must reach Unity unchanged
        // inside GiveItem.
        String data = seen.get(1).replace("answered confirm ", "");
        assertTrue(data, data.contains("\"Item\":\"sword\""));
        // Once the item is given the client tells the service it was redeemed, and sends nothing
        // else: three messages in all.
        assertEquals("redeemed", seen.get(2));
        assertEquals(3, seen.size());
        assertEquals(List.of("Handler.GiveItem(" + data + ")"), unity());
        assertTrue(shadowOf(granter).isStoppedBySelf());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void faultyAnswersFailWithoutItem() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A key whose public half the client never got, so its signatures must fail.
        PrivateKey otherKey = generator.generateKeyPair().getPrivate();
        PrivateKey key = keys.getPrivate();
        String failed = "Handler.PurchaseFailed()";

        // A correct body signed with the wrong key is rejected on the signature before the nonce
        // is looked at.
        assertEquals("[6 invalid signature] " + failed, fault(2, "{\"Nonce\":%d,\"Item\":\"sword\"}", otherKey));
        // %2$d puts nonce+1 in a well-signed body, which fails as a nonce mismatch.
        assertEquals("[6 invalid nonce] " + failed, fault(2, "{\"Nonce\":%2$d,\"Item\":\"sword\"}", key));
        // A JSON array here and a cut-off object on the next line end in the same invalid-nonce
        // reply.
        assertEquals("[6 invalid nonce] " + failed, fault(2, "[%d]", key));
        assertEquals("[6 invalid nonce] " + failed, fault(2, "{\"Nonce\":%d", key));
        // An invalid-request answer, and an unknown what code such as 9, fail in Unity with no
        // reply to the service.
        assertEquals("[] " + failed, fault(WtConstants.WHAT_INVALID_REQUEST, null, null));
        assertEquals("[] " + failed, fault(9, null, null));
    }

    @Test
    public void purchaseWhileOneRunsIsIgnored() {
        // The second purchase arrives while the first granter has not yet run.
        WTIAPWrapper.StartPurchase("sword");
        WTIAPWrapper.StartPurchase("shield");
        List<Intent> granters = startedGranters();
        assertEquals(1, granters.size());
        run(granters.get(0));
        assertTrue(service.takeMessages().get(0).contains(" item=sword "));
        assertEquals(List.of("Handler.PurchaseFailed()"), unity());
    }

    @Test
    public void rebindForThisGameReconnects() {
        // A rebind for another game starts no granter.
        app.sendBroadcast(rebind("Acme", "Chess"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedGranters().isEmpty());

        // Partner and game match regardless of case; the reconnect then carries the stored casing
        // and the broadcast's item.
        app.sendBroadcast(rebind("acme", "bowler"));
        shadowOf(Looper.getMainLooper()).idle();
        run(startedGranter());
        assertTrue(service.takeMessages().get(0).startsWith("reconnect partner=Acme site=site1 game=Bowler item=sword "));
    }

    /** Answers a purchase with WHAT (and DATA with the request's nonce, signed with KEY); the client's replies and Unity's calls. */
    private String fault(int what, String data, PrivateKey key) throws Exception {
        // Each error reply the client sends back, stored as its what code and error text.
        List<String> replies = new ArrayList<>();
        // A one-element array so the anonymous handler can hand the captured request back out.
        Message[] request = new Message[1];
        Messenger fake = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WtConstants.WHAT_START_PURCHASE) {
                    // Copied because Android recycles a Message after handleMessage returns; the
                    // copy keeps the nonce and replyTo.
                    request[0] = Message.obtain(msg);
                } else {
                    replies.add(msg.what + " " + msg.getData().getString(WtConstants.ERROR_TEXT));
                }
            }
        });
        // Replaces the recording service with this handler, so the test itself answers the
        // purchase.
        bind(fake.getBinder());
        WTIAPWrapper.StartPurchase("sword");
        run(startedGranter());

        // With null data the answer carries only its what code.
        Message answer = Message.obtain(null, what);
        if (data != null) {
            long nonce = request[0].getData().getLong(WtConstants.NONCE_PARAM);
            // %d gets the request's nonce and %2$d gets nonce+1; with nonce 5 the second template
            // gives {"Nonce":6,"Item":"sword"}.
            String json = String.format(data, nonce, nonce + 1);
            // SHA1withRSA over the ASCII bytes, then Base64, so a correctly keyed body passes the
            // client's signature check.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(json.getBytes(StandardCharsets.US_ASCII));
            answer.getData().putString(WtConstants.REDEMPTION_JSON, json);
            answer.getData().putString(WtConstants.REDEMPTION_SIGNATURE, Base64.encodeToString(signature.sign(), Base64.DEFAULT));
        }
        // The client sends its error reply to this messenger, which puts it in the replies list.
        answer.replyTo = fake;
        // Sent to the client's messenger taken from the captured request.
        request[0].replyTo.send(answer);
        shadowOf(Looper.getMainLooper()).idle();
        String result = replies + " " + String.join(",", unity());
        // Clears the log so the next fault call's unity() sees only its own calls.
        ShadowLog.clear();
        return result;
    }

    private void bind(IBinder binder) {
        // Ties the bind intent, addressed to the service's package, to the given binder; fault
        // calls this again with its own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(WtConstants.BIND_INTENT).setPackage(PurchaseService.COMPONENT.getPackageName()),
                PurchaseService.COMPONENT, binder);
    }

    private static Intent rebind(String partner, String game) {
        return new Intent(WtConstants.RECONNECT_INTENT).putExtra(WtConstants.PARTNER_NAME_PARAM, partner)
                .putExtra(WtConstants.GAME_NAME_PARAM, game).putExtra(WtConstants.ITEM_NAME_PARAM, "sword");
    }

    private List<Intent> startedGranters() {
        List<Intent> granters = new ArrayList<>();
        // Each call takes the next started service off the queue, so started intents are consumed;
        // only those naming ItemGranter are kept.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ItemGranter.class.getName())) {
                granters.add(intent);
            }
        }
        return granters;
    }

    private Intent startedGranter() {
        List<Intent> granters = startedGranters();
        // Fails unless exactly one granter started since the last drain.
        assertEquals(1, granters.size());
        return granters.get(0);
    }

    private ItemGranter run(Intent intent) {
        // Start id 1; idling runs the bind and message exchange posted to the main looper.
        ItemGranter granter = Robolectric.buildService(ItemGranter.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return granter;
    }

    private static List<String> unity() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only calls to the Handler object count; other Unity log lines are skipped.
            if (item.msg.startsWith("Handler.")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }
}
