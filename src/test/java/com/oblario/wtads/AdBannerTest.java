/*
 * Exercises web banners from registration to shutdown. registerAdView returns a WebAdView that
 * requests an ad from the served files, reports each step to its delegate, shows the HTML in its
 * child WebView and refreshes on a timer. Tests shorten the refresh and minimum-request intervals
 * through config() rewrites, then watch the request log while pausing, unregistering or shutting
 * down to show the timer has stopped.
 */
package com.oblario.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest extends AdTestSupport {

	/**
	 * Delegate calls are recorded with the zone as prefix, so zone "a" records "a.adDidDisplay".
	 */
	private WebAdView banner(WTAds ads, WTAdsAPI.AdSizes size, String zone) {
		return (WebAdView) ads.registerAdView(size, zone, recorder(AdViewDelegate.class, zone + "."));
	}

	private static ShadowWebView.LoadDataWithBaseURL shown(WebAdView view) {
		// The banner's first child is its WebView; its last loadDataWithBaseURL is the ad on show.
		return shadowOf((WebView) view.getChildAt(0)).getLastLoadDataWithBaseURL();
	}

	@Test
	public void bannerShowsTheConfiguredAdRefreshesPausesAndStops() throws Exception {
		config("\"refreshRateSeconds\": 20", "\"refreshRateSeconds\": 1", "\"minRequestSeconds\": 5", "\"minRequestSeconds\": 0");
		WTAds ads = start("{\"lazyConfig\":false}", false);
		// Registration returns null until the SDK is ready, and also for a null size.
		assertNull("before ready", banner(ads, WTAdsAPI.AdSizes.AdSize320x50, "early"));
		await(() -> calls.contains("wtadsReady"));
		assertNull(banner(ads, null, "nosize"));
		WebAdView view = banner(ads, WTAdsAPI.AdSizes.AdSize320x50, "zone 1");
		await(() -> calls.contains("zone 1.adDidDisplay"));
		// The space in the zone name reaches the server form-encoded as + in adId.
		assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.matches(
				"GET http://ads.adserver.example/ads/320x50/index.html\\?ord=\\d+&adId=zone\\+1")));
		assertTrue(calls.toString(), calls.indexOf("zone 1.adRequestWillBegin") < calls.indexOf("zone 1.adRequestDidSucceed")
				&& calls.indexOf("zone 1.adRequestDidSucceed") < calls.indexOf("zone 1.adWillDisplay")
				&& calls.indexOf("zone 1.adWillDisplay") < calls.indexOf("zone 1.adDidDisplay"));
		assertEquals("http://ads.adserver.example/ads/320x50/", shown(view).baseUrl);
		assertTrue(shown(view).data.contains("Sample HTML banner"));
		long before = count("/ads/320x50/");
		// Two more requests show the one-second refresh is running.
		await(() -> count("/ads/320x50/") >= before + 2);

		ads.onPause();
		// Settling before the clear lets a request already under way land, so only requests made
		// after the pause would be counted.
		settle(10, 300);
		requests.clear();
		settle(10, 1500);
		assertEquals("paused", 0, count("/ads/320x50/"));
		ads.onResume();
		await(() -> count("/ads/320x50/") > 0);

		ads.unregisterAdView(view);
		// Unregistering removes the WebView from the banner.
		assertEquals(0, view.getChildCount());
		settle(10, 300);
		requests.clear();
		settle(10, 1500);
		assertEquals("unregistered", 0, count("/ads/320x50/"));
	}

	@Test
	public void refreshRequestsOnTheUiThreadAndTheBridgeCallsThePage() throws Exception {
		config("\"refreshRateSeconds\": 20", "\"refreshRateSeconds\": 1", "\"minRequestSeconds\": 5", "\"minRequestSeconds\": 0");
		WTAds ads = start(null, false);
		List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
		WebAdView view = (WebAdView) ads.registerAdView(WTAdsAPI.AdSizes.AdSize320x50, "t", (AdViewDelegate) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { AdViewDelegate.class }, (p, m, a) -> {
					// Records the thread of each request start; Object methods such as hashCode
					// are answered by the test instance.
					if (m.getName().equals("adRequestWillBegin")) threads.add(Thread.currentThread());
					return m.getDeclaringClass() == Object.class ? m.invoke(this, a) : null;
				}));
		await(() -> threads.size() >= 3);
		// Every request start, timer-driven ones included, runs on the main thread.
		assertTrue(threads.stream().allMatch(t -> t == Looper.getMainLooper().getThread()));
		view.setVisibility(View.INVISIBLE);
		assertEquals("javascript:sdkMessage('visibleChange','hidden')", shadowOf((WebView) view.getChildAt(0)).getLastLoadedUrl());
		// Auto request before any refresh interval is set schedules nothing yet.
		new WebAdView(activity, null).setAutoRequest(true);
	}

	@Test
	public void shutdownStopsTheBanners() throws Exception {
		config("\"refreshRateSeconds\": 20", "\"refreshRateSeconds\": 1", "\"minRequestSeconds\": 5", "\"minRequestSeconds\": 0");
		WTAds ads = start(null, false);
		banner(ads, WTAdsAPI.AdSizes.AdSize320x50, "a");
		await(() -> calls.contains("a.adDidDisplay"));
		settle(10, 300);
		requests.clear();
		// Waits for one timer refresh first, so the timer is known to be live when shutdown is
		// called.
		await(() -> count("/ads/320x50/") == 1);
		ads.shutdown();
		settle(10, 300);
		requests.clear();
		settle(10, 1500);
		assertEquals(Arrays.asList(), requests);
	}

	@Test
	public void mraidAdIsPointedAtTheLocalMraidJs() throws Exception {
		WTAds ads = start(null, false);
		WebAdView view = banner(ads, WTAdsAPI.AdSizes.AdSize300x250, "m");
		await(() -> calls.contains("m.adDidDisplay"));
		assertEquals(1, count("/js/mraid.js"));
		// The ad's mraid.js reference is rewritten to the local copy's file path.
		assertTrue(shown(view).data.contains("<script src=\"file://" + ads.getMraidJavascriptPath() + "\">"));
	}

	@Test
	public void emptyAdMarkersSayNotAvailableAndFailuresSayFailed() throws Exception {
		config("\"refreshRateSeconds\": 20", "\"refreshRateSeconds\": 0", "\"lazyLoadAssets\": false", "\"lazyLoadAssets\": true");
		// Each size sets up one case: 160x600 serves only a tracking gif, 200x200 an empty page,
		// 250x250 has no file, and deleting mraid.js makes the 300x250 MRAID ad fail.
		new File(folder, "ads.adserver.example/ads/160x600").mkdirs();
		write("ads.adserver.example/ads/160x600/index.html", "<img src=\"http://ads.adserver.example/viewad/817-grey.gif\">");
		new File(folder, "ads.adserver.example/ads/200x200").mkdirs();
		write("ads.adserver.example/ads/200x200/index.html", "");
		new File(folder, "ads.example/static/js/mraid.js").delete();
		WTAds ads = start("{\"lazyConfig\":false}", false);
		await(() -> calls.contains("wtadsReady"));
		banner(ads, WTAdsAPI.AdSizes.AdSize728x90, "marker");
		banner(ads, WTAdsAPI.AdSizes.AdSize160x600, "gif");
		banner(ads, WTAdsAPI.AdSizes.AdSize200x200, "empty");
		banner(ads, WTAdsAPI.AdSizes.AdSize250x250, "missing");
		banner(ads, WTAdsAPI.AdSizes.AdSize300x250, "nomraidjs");
		// One ready call plus a begin and an outcome for each of the five banners.
		await(() -> calls.size() >= 1 + 5 * 2);
		settle(10, 200);
		assertEquals(new TreeSet<>(Arrays.asList("wtadsReady", "marker.adNotAvailable", "gif.adNotAvailable",
				"empty.adNotAvailable", "missing.adRequestDidFail", "nomraidjs.adRequestDidFail")),
				new TreeSet<>(calls.stream().filter(c -> !c.endsWith("adRequestWillBegin")).toList()));
		// 11 is wtadsReady, five begins and five outcomes, so no banner reported twice.
		assertEquals(11, calls.size());
	}
}
