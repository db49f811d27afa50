/*
 * Parses sample VAST documents with `VastAdLoader` and checks the chosen media file, duration,
 * click-through and tracking events, plus what is reported for unusable input. `parse` builds a
 * loader with no listener and calls `resolveAd`; results are read right after it returns.
 * `network` swaps the active network, which decides whether the choice is made by bit rate or by
 * screen width, and it also drives the metered checks in the last test.
 */
package com.oblario.wtads.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblario.brandboost.util.connectivity.NetworkStatus;
import com.oblario.brandboost.util.connectivity.NotOnUnmeteredType;
import com.oblario.brandboost.util.connectivity.NotOnWifi;
import com.oblario.wtads.WTAds;
import com.obvaro.pbffactivity.PBFFActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** VAST parsing and the media file choice (screen 320x470, cell bit rate 400), and the metered-network policy. */
@RunWith(RobolectricTestRunner.class)
public class VastRulesTest {
	Activity activity;
	ConnectivityManager connectivity;

	@Before public void setUp() {
		// Clears the shared static so no instance carries over from an earlier test in the same
		// JVM.
		WTAds.sharedInstance = null;
		activity = Robolectric.buildActivity(PBFFActivity.class).setup().get();
		connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static String sample(String name) throws Exception {
		// The path is relative to the working directory the tests run in.
		return new String(Files.readAllBytes(Paths.get("samples/server/ads.adserver.example/mobile/interstitial", name)));
	}

	VastAdLoader parse(String xml) {
		VastAdLoader loader = new VastAdLoader(activity, xml, null);
		loader.resolveAd();
		return loader;
	}

	/**
	 * Installs a connected, available network of the given type with subtype 0 as the active one.
	 */
	void network(int type) {
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void inlineVastOfEachVersion() throws Exception {
		VastAdLoader v1 = parse(sample("vast1.xml"));
		assertNull(v1.error);
		assertEquals("http://assets.example/video/clip-480.mp4", v1.getVideoUrl());
		assertEquals(6, v1.getDurationSeconds());
		assertEquals("http://www.polarbowler.example/v1", v1.getClickThroughUrl());
		assertEquals("impression once, start, complete", 3, v1.getTrackingEvents().size());

		for (String version : new String[] { "2.0", "3.0" }) {
			// `replace` rewrites every "2.0" in the sample, including the version attribute;
			// versions 2.0 and 3.0 must give identical results.
			VastAdLoader v = parse(sample("vast2.xml").replace("2.0", version));
			assertNull(v.error);
			assertEquals(8, v.getDurationSeconds());
			assertEquals("http://www.polarbowler.example/pro", v.getClickThroughUrl());
			assertEquals(8, v.getTrackingEvents().size());
		}

		// An Impression holding only blanks adds no tracking event, so the count stays at 8. The
		// AdParameters text is decoded from `&amp;` and appended to the video URL as its query.
		VastAdLoader extra = parse(sample("vast2.xml").replace("<AdTitle>", "<Impression> </Impression><AdTitle>")
				.replace("<Duration>", "<AdParameters>a=1&amp;b=2</AdParameters><Duration>"));
		assertEquals(8, extra.getTrackingEvents().size());
		assertEquals("http://assets.example/video/clip-480.mp4?a=1&b=2", extra.getVideoUrl());

		VastAdLoader hours = parse(sample("vast2.xml").replace("00:00:08", "01:02:03.500"));
		// 01:02:03.500 is 3600 + 2*60 + 3 = 3723 seconds; the fraction is dropped.
		assertEquals(3723, hours.getDurationSeconds());
	}

	@Test
	public void mediaFileByMimeTypeBitRateAndScreenWidth() throws Exception {
		// Metered: the bit rate closest to the cell bit rate among the supported types.
		VastAdLoader metered = parse(sample("vast2.xml"));
		// Picked under the default network, which `meteredNetworkPolicy` shows is metered, so bit
		// rate decides.
		assertEquals("http://assets.example/video/clip-480.mp4", metered.getVideoUrl());
		assertEquals("video/mp4", metered.getMimeType());
		assertEquals(480, metered.getVideoWidth());
		assertEquals(270, metered.getVideoHeight());

		// Unmetered: a file no wider than the screen (470) is preferred to a wider one.
		network(ConnectivityManager.TYPE_WIFI);
		VastAdLoader wifi = parse(sample("vast2.xml"));
		// On Wi-Fi the 480-wide mp4 is wider than the 470 screen, so the 3gpp file is taken
		// instead.
		assertEquals("http://assets.example/video/clip-176.3gp", wifi.getVideoUrl());
		assertEquals("video/3gpp", wifi.getMimeType());

		// Both narrower than the screen: the closest width.
		String closer = sample("vast2.xml").replace("480\" height=\"270\" bitrate=\"500\">http://assets.example/video/clip-480",
				"460\" height=\"270\" bitrate=\"500\">http://assets.example/video/clip-460");
		// With the mp4 narrowed to 460, both files fit in 470 and the wider one, closer to the
		// screen, wins.
		assertEquals("http://assets.example/video/clip-460.mp4", parse(closer).getVideoUrl());

		// No supported type: nothing to play.
		VastAdLoader none = parse(sample("vast2.xml").replaceAll("video/(mp4|3gpp)", "video/webm"));
		assertNull(none.getVideoUrl());
		// When no media type is supported, the loader reports an error whose message mentions
		// "malformed".
		assertTrue(none.error.getMessage().contains("malformed"));
	}

	@Test
	public void unusableVastReportsAnError() throws Exception {
		// Covers an unknown version 4.0, an empty VAST element, a sample without video, and a
		// non-VAST page.
		String[] bad = { sample("vast2.xml").replace("2.0", "4.0"), "<VAST version=\"2.0\"></VAST>",
				sample("vast-novideo.xml"), "<html><body>not VAST</body></html>" };
		for (String xml : bad) {
			VastAdLoader loader = parse(xml);
			assertNull(xml, loader.getVideoUrl());
			assertTrue(xml, loader.error != null);
		}
	}

	@Test
	public void meteredNetworkPolicy() {
		// The default active network counts as metered. `NotOnWifi` treats Ethernet as metered
		// while `NotOnUnmeteredType` does not, mobile is metered for both, and a null context
		// counts as unmetered.
		assertTrue(NetworkStatus.isActiveNetworkMetered(activity));
		network(ConnectivityManager.TYPE_WIFI);
		assertFalse(NetworkStatus.isActiveNetworkMetered(activity));
		assertFalse(NotOnWifi.isActiveNetworkMetered(connectivity));
		network(ConnectivityManager.TYPE_ETHERNET);
		assertTrue(NotOnWifi.isActiveNetworkMetered(connectivity));
		assertFalse(NotOnUnmeteredType.isActiveNetworkMetered(connectivity));
		network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(NotOnUnmeteredType.isActiveNetworkMetered(connectivity));
		assertFalse(NetworkStatus.isActiveNetworkMetered(null));
	}
}
