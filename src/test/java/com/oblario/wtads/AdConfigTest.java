/*
 * Checks the config request: what its query string carries, how its reply sets SDK values, and
 * that a failed request is retried on a one-second main-looper timer, with no ready call until one
 * succeeds.
 */
package com.oblario.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest extends AdTestSupport {

	@Test
	public void configRequestCarriesTheGameAndItsReplySetsTheSdk() throws Exception {
		// Marks the reply's asset URLs with ?from=config so they can be told from built-in ones.
		config(".png\"", ".png?from=config\"", ".js\"", ".js?from=config\"");
		Hashtable<String, String> userInfo = new Hashtable<>();
		userInfo.put("nick", "Polar Bear");
		// The defaults JSON turns config loading non-lazy and supplies dp, sent as dp=d1.
		WTAds ads = new WTAds("game1", "partner1", "site1", "user1", activity, userInfo,
				recorder(WTAdsDelegate.class, ""), "{\"lazyConfig\":false,\"dp\":\"d1\"}", false);
		await(() -> calls.contains("wtadsReady"));
		// Checked in two pieces because ord carries a changing number between them.
		assertEquals(requests.toString(), 1, count("GET http://ads.adserver.example/mobile/config?pn=partner1&sn=site1&gn=game1&dp=d1&c="
				+ WTAds.getLocale() + "&api=" + Build.VERSION.SDK_INT + "&sys=0&ord="));
		// userInfo entries are appended form-encoded, the space in Polar Bear becoming +.
		assertEquals(1, count("&uid=user1&udid=" + WTAds.udid() + "&mdt=android&clv=" + ads.getVersion() + "&nick=Polar+Bear&sz=**ADSIZE**"));

		assertEquals(600, ads.getCellBitRate());
		assertFalse("the reply's defaults", ads.getDefaultSettings().getLazyLoadAssets());
		assertEquals("http://assets.example/img/ios/close_button.png?from=config", ads.adProviderManager.getAssetUrl(0));
		assertEquals("http://ads.example/static/js/mraid.js?from=config", ads.adProviderManager.getAssetUrl(5));
		assertEquals("all assets loaded before ready", 1, count("/img/ios/back_button.png"));
		AdView view = ads.registerAdView(WTAdsAPI.AdSizes.AdSize320x50, "main", recorder(AdViewDelegate.class, "banner."));
		await(() -> calls.contains("banner.adDidDisplay"));
		// The retry interval of 20 comes from the reply.
		assertEquals(20, view.getRetryInterval());
		view.requestAd();
		settle(10, 200);
		// requestAd right after the first ad is dropped because the minimum request interval has
		// not passed.
		assertEquals("within the minimum interval", 1, count("/ads/320x50/"));
	}

	@Test
	public void aFailedConfigRequestIsRetriedEachSecond() throws Exception {
		File config = new File(folder, "ads.adserver.example/mobile/config");
		byte[] reply = Files.readAllBytes(config.toPath());
		config.delete();
		start("{\"lazyConfig\":false}", false);
		await(0, () -> count("/mobile/config") == 1);
		settle(0, 300);
		// 999 ms after the failure no retry has run; one more millisecond starts it, so the retry
		// is posted exactly one second out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		settle(0, 300);
		assertEquals(1, count("/mobile/config"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		await(0, () -> count("/mobile/config") == 2);
		// With the reply restored, the third attempt succeeds only once another second of looper
		// time passes.
		Files.write(config.toPath(), reply);
		settle(0, 300);
		assertFalse(calls.contains("wtadsReady"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> calls.contains("wtadsReady"));
		assertEquals(3, count("/mobile/config"));
	}
}
