/*
 * Tests the AdMarvel-backed provider against a library steered by AdMarvelUtils.noAd that logs
 * each request under the AdMarvel tag. provider() creates it and keeps the instance handed to the
 * ready callback; requests() parses those log lines back into parameter maps; recorder() and
 * taken() collect delegate calls after draining the main looper. Banners, interstitials, their
 * activities and shutdown are each checked through those calls and maps.
 */
package com.oblario.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.obvaro.pbffactivity.PBFFActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.FileServer;

@RunWith(RobolectricTestRunner.class)
public class AdMarvelProviderTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Delegate method names in call order; taken() empties it.
	 */
	private final List<String> calls = new ArrayList<String>();
	private FileServer server;
	private Activity activity;
	private AdMarvelAdProvider provider;

	@Before
	public void startAds() throws Exception {
		server = FileServer.start(folder.getRoot());
		// noAd is static and outlives a test, so it is reset before each one.
		AdMarvelUtils.noAd = false;
		activity = Robolectric.buildActivity(PBFFActivity.class).setup().get();
		new WTAds("polarbowler", "samplepartner", "samplesite", "user1", activity, null, recorder(WTAdsDelegate.class));
	}

	@After
	public void stopAds() {
		if (provider != null)
			provider.shutdown();
		// Shuts down the WTAds built in startAds, which sets sharedInstance.
		WTAds.sharedInstance.shutdown();
		server.stop();
	}

	private AdMarvelAdProvider provider(String user, Hashtable<String, String> params) {
		AdMarvelAdProvider.createProvider("polarbowler", "samplepartner", "samplesite", user, activity, params,
				new AdProviderManager.ProviderListener() {
					@Override
					public void onProviderReady(AdProvider ready) {
						provider = (AdMarvelAdProvider) ready;
					}
				});
		// Returns the field as set by the callback, so it is null if the callback has not run yet.
		return provider;
	}

	/** Records the name of every call made on it, but for wtadsReady, which comes once the config request ends. */
	private <T> T recorder(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (!method.getName().equals("wtadsReady"))
				calls.add(method.getName() + (method.getName().equals("interstitialClosing") ? args[0] : ""));
			// Boolean methods answer false and others null, so a primitive return never unboxes
			// null.
			return method.getReturnType() == boolean.class ? false : null;
		}));
	}

	/** Starts the activity the game asked for, as Android would. */
	private static AdMarvelActivity show(Intent intent) {
		// Fails unless the intent targets AdMarvelActivity.
		assertEquals(AdMarvelActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AdMarvelActivity.class, intent).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> taken() {
		// Idles first so calls posted to the main looper are counted.
		idle();
		List<String> seen = new ArrayList<String>(calls);
		calls.clear();
		return seen;
	}

	/** The targeting params of every request the stand-in saw so far, in order. */
	private static List<Map<String, String>> requests(String kind) {
		List<Map<String, String>> all = new ArrayList<Map<String, String>>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdMarvel")) {
			if (!item.msg.startsWith(kind + " request"))
				continue;
			Map<String, String> params = new HashMap<String, String>();
			// Splits the text between "params={" and the last "} -> " on ", ", each pair at its
			// first '=', so u=a=b becomes u mapped to a=b.
			for (String pair : item.msg.substring(item.msg.indexOf("params={") + 8, item.msg.lastIndexOf("} -> ")).split(", "))
				params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			all.add(params);
		}
		return all;
	}

	private static Hashtable<String, String> table(String... pairs) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		// Takes key, value pairs in turn, so the argument count is expected to be even.
		for (int i = 0; i < pairs.length; i += 2)
			table.put(pairs[i], pairs[i + 1]);
		return table;
	}

	@Test
	public void targetingParamsAreBuiltOnceAndEachBannerAddsItsSizeAndAdId() {
		// gn in the params replaces the game name, and u is the caller's own value.
		provider("user1", table("gn", "mine", "u", "a=b")).createAdView(320, 50, "zone1", null, null);

		Map<String, String> sent = requests("banner").get(0);
		assertEquals("mine", sent.get("gn"));
		assertEquals("samplepartner", sent.get("pn"));
		assertEquals("samplesite", sent.get("sn"));
		assertEquals("user1", sent.get("uid"));
		assertEquals("android", sent.get("mtd"));
		assertEquals("320", sent.get("width"));
		assertEquals("zone1", sent.get("adId"));
		String u = sent.get("u");
		// u starts with the caller's u, then repeats each param, the caller's u escaped as a%3Db.
		assertTrue(u, u.startsWith("a=b;pn=samplepartner;sn=samplesite;"));
		assertTrue(u, u.contains(";gn=mine") && u.contains(";u=a%3Db") && u.contains(";uid=user1;"));
		assertFalse(u, u.contains("polarbowler"));
		assertTrue(u, u.endsWith(";height=50;width=320;adId=zone1"));
	}

	@Test
	public void bannerReportsItsAnswersExpandAndCloseAndStopsAtShutdown() {
		AdView banner = provider("user1", null).createAdView(320, 50, "zone1", recorder(AdViewDelegate.class), null);
		assertEquals(List.of("adRequestWillBegin", "adRequestDidSucceed", "adWillDisplay"), taken());
		TextView view = (TextView) banner.getView();
		assertTrue(view.getText().toString().startsWith("AdMarvel banner"));

		// Each click on the banner toggles between expand and collapse.
		view.performClick();
		assertEquals(List.of("adWillExpand", "adDidExpand"), taken());
		view.performClick();
		assertEquals(List.of("adWillCollapse", "adDidCollapse"), taken());

		AdMarvelUtils.noAd = true;
		banner.requestAd();
		// With noAd a request fails and then reports not available.
		assertEquals(List.of("adRequestWillBegin", "adRequestDidFail", "adNotAvailable"), taken());

		banner.requestAd();
		banner.shutdown();
		// A request made just before shutdown reports nothing.
		assertEquals(List.of(), taken());
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void bannerRefreshesEachRetryIntervalOnlyWhileAutoRequestIsOnAndNotPaused() throws Exception {
		AdView banner = provider("user1", null).createAdView(320, 50, "zone1", null, null);
		banner.setRetryInterval(1);
		banner.setAutoRequest(true);
		// Polls with real sleeps for up to five seconds, since this timer is not advanced by
		// idling the looper.
		long end = System.nanoTime() + 5_000_000_000L;
		while (requests("banner").size() < 3 && System.nanoTime() < end)
			Thread.sleep(50);
		assertEquals(3, requests("banner").size());

		// Paused, no request comes in 1.3 s; resumed with auto request off, still none.
		banner.onPause();
		Thread.sleep(1300);
		assertEquals(3, requests("banner").size());
		banner.setAutoRequest(false);
		banner.onResume();
		Thread.sleep(1300);
		assertEquals(3, requests("banner").size());
	}

	@Test
	public void interstitialAutoLaunchesPausingTheGameAndCloseResumesIt() {
		Interstitial interstitial = provider("user1", null).createInterstitial(null, recorder(InterstitialDelegate.class), null);
		interstitial.setAutoLaunch(true);
		assertEquals(List.of("interstitialReady", "interstitialWillDisplay", "appShouldPause"), taken());

		AdMarvelActivity ad = show(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The Close button is the second child of the page inside the content view.
		ViewGroup page = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Close", ((TextView) page.getChildAt(1)).getText().toString());
		page.getChildAt(1).performClick();
		assertEquals(List.of("interstitialClosing0", "interstitialDidHide", "appShouldResume"), taken());
		assertTrue(ad.isFinishing());
	}

	@Test
	public void interstitialWithoutAdIsNotAvailableAndShutdownFinishesTheShownAndALateActivity() {
		AdMarvelUtils.noAd = true;
		provider("user1", null).createInterstitial(null, recorder(InterstitialDelegate.class), null).setAutoLaunch(true);
		assertEquals(List.of("interstitialAdNotAvailable"), taken());

		AdMarvelUtils.noAd = false;
		Interstitial interstitial = provider.createInterstitial(null, recorder(InterstitialDelegate.class), null);
		assertEquals(List.of("interstitialReady"), taken());
		// Without auto launch no activity starts until launch().
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		interstitial.launch();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AdMarvelActivity shown = show(started);
		// Shutdown finishes the shown activity, and one started later from the same intent
		// finishes at once.
		provider.shutdown();
		assertTrue(shown.isFinishing());
		assertTrue(show(started).isFinishing());
		AdMarvelVideoActivity video = Robolectric.buildActivity(AdMarvelVideoActivity.class).setup().get();
		((AdMarvelInterstitialAds.AdMarvelInterstitialAdListener) interstitial).onAdMarvelVideoActivityLaunched(video);
		assertTrue(video.isFinishing());
	}

	@Test
	public void eachRequestGetsItsOwnCopyOfTheParamsAndAMissingValueGoesInEmpty() {
		AdMarvelAdProvider provider = provider(null, null);
		provider.createAdView(320, 50, "zone1", null, null);
		provider.createInterstitial(null, null, table("zone", "x"));
		provider.createAdView(728, 90, "zone2", null, null);

		Map<String, String> first = requests("banner").get(0), second = requests("banner").get(1);
		Map<String, String> interstitial = requests("interstitial").get(0);
		// A null user goes in as an empty string, in uid and inside u.
		assertEquals("", first.get("uid"));
		assertTrue(first.get("u"), first.get("u").contains(";uid=;"));
		assertEquals("x", interstitial.get("zone"));
		// Each request has its own params: the interstitial gets no width, and its zone does not
		// reach the next banner.
		assertNull(interstitial.get("width"));
		assertNull(second.get("zone"));
		assertTrue(second.get("u"), second.get("u").endsWith(";mtd=android;height=90;width=728;adId=zone2"));
	}
}
