/*
 * Covers SDK start-up and the device id: starting through the BrandBoost wrapper or the WTAds
 * constructor, the permission check, when wtadsReady fires, and how DeviceId picks an id.
 * DeviceId.reset() clears the id between cases, so each initialize() call works it out again from
 * ANDROID_ID, the stored preference, UDID services found by intent, or a newly made id that is
 * then stored.
 */
package com.oblario.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.webkit.WebView;

import com.obvaro.wtads.BrandBoostWrapper;
import com.oblario.wtads.udid.DeviceId;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCoreStartupTest extends AdTestSupport {

	@Test
	public void adsStartMakesTheSdkReadyWithADeviceIdAndTheProvider() throws Exception {
		BrandBoostWrapper.setGameName("polarbowler");
		BrandBoostWrapper.setPartnerName("partner1");
		BrandBoostWrapper.setSiteName("site1");
		BrandBoostWrapper.startBrandBoost();
		// Polled because the shared instance appears after start-up work, not on return.
		await(() -> WTAds.sharedInstance != null);
		WTAds ads = WTAds.sharedInstance;
		SharedPreferences prefs = activity.getSharedPreferences("WtUDID_prefs", 0);
		assertNotNull(WTAds.udid());
		// The device id is kept under wtudidDevice in WtUDID_prefs.
		assertEquals(prefs.getString("wtudidDevice", null), WTAds.udid());
		assertNotNull(ads.adProviderManager.getPrimaryProvider());
		assertNotNull(ads.adProviderManager.getBrandBoostProvider());
		settle(10, 300);
		assertEquals("configuration is lazy by default", 0, count("/mobile/config"));
		// A null delegate is accepted.
		assertNotNull(ads.registerAdView(WTAdsAPI.AdSizes.AdSize320x50, "main", null));
	}

	@Test
	public void startNeedsTheNetworkPermissionsAndSaysReadyOnce() throws Exception {
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		String[] requested = info.requestedPermissions;
		// With INTERNET removed from the declared permissions the constructor throws, naming the
		// missing one.
		info.requestedPermissions = new String[] { "android.permission.ACCESS_NETWORK_STATE" };
		try {
			start(null, false);
			fail("started without INTERNET");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("android.permission.INTERNET"));
		}
		info.requestedPermissions = requested;
		WTAds ads = start(null, false);
		// wtadsReady is posted, so none has arrived when the constructor returns.
		assertEquals("not ready inside the constructor", Collections.emptyList(), calls);
		ads.registerAdView(WTAdsAPI.AdSizes.AdSize320x50, "main", recorder(AdViewDelegate.class, "banner."));
		await(() -> calls.contains("banner.adDidDisplay"));
		settle(10, 200);
		// Ready fires once per start, even after an ad has loaded.
		assertEquals(1, Collections.frequency(calls, "wtadsReady"));
	}

	@Test
	public void deviceIdIsAndroidIdElseTheStoredIdElseANewOneKept() {
		ContentResolver resolver = activity.getContentResolver();
		SharedPreferences prefs = activity.getSharedPreferences("WtUDID_prefs", 0);
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "1234567890abcdef");
		DeviceId.reset();
		DeviceId.initialize(activity, null);
		assertEquals("1234567890abcdef", WTAds.udid(2));

		// With this ANDROID_ID the stored id is used instead.
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		prefs.edit().putString("wtudidDevice", "stored-id").commit();
		DeviceId.reset();
		DeviceId.initialize(activity, null);
		assertEquals("stored-id", WTAds.udid(2));

		prefs.edit().clear().commit();
		DeviceId.reset();
		DeviceId.initialize(activity, null);
		// With neither source a new id is made and saved.
		String made = WTAds.udid(2);
		assertNotEquals("9774d56d682e549c", made);
		assertEquals(made, prefs.getString("wtudidDevice", null));
		// An app-level id is saved as well, under wtudidApp.
		assertEquals(WTAds.udid(1), prefs.getString("wtudidApp", null));
	}

	/** A UDID service that answers the challenge (or 0, if not ECHO) and ID; unbindable if ID is null. */
	private ResolveInfo udidService(String name, boolean echo, String id) {
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.applicationInfo = new ApplicationInfo();
		info.serviceInfo.packageName = info.serviceInfo.applicationInfo.packageName = "org.udid." + name;
		info.serviceInfo.name = "org.udid.Service";
		ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		// A null id makes the component refuse binding, so DeviceId has to move on to the next
		// service.
		if (id == null) shadowOf(activity.getApplication()).declareComponentUnbindable(component);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, new Binder() {
			@Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				// Replies with the caller's challenge int, or 0 when not echoing, then the id
				// string.
				reply.writeInt(echo ? data.readInt() : 0);
				reply.writeString(id);
				return true;
			}
		});
		return info;
	}

	@Test
	public void deviceIdFromServicesSkipsUnboundOnesAndNeedsTheChallengeEchoed() {
		// This ANDROID_ID is not taken, so the services are asked.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Intent query = new Intent("org.wtudid.GETUDID");
		shadowOf(activity.getPackageManager()).setResolveInfosForIntent(query,
				Arrays.asList(udidService("gone", true, null), udidService("echo", true, "service-id")));
		DeviceId.reset();
		DeviceId.initialize(activity, null);
		// The service answers arrive through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("service-id", WTAds.udid(2));

		shadowOf(activity.getPackageManager()).setResolveInfosForIntent(query, Arrays.asList(udidService("deaf", false, "deaf-id")));
		activity.getSharedPreferences("WtUDID_prefs", 0).edit().clear().commit();
		DeviceId.reset();
		DeviceId.initialize(activity, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(WTAds.udid(2));
		assertNotEquals("a service that does not echo the challenge is not taken", "deaf-id", WTAds.udid(2));
		// Clears the id so later tests start without it.
		DeviceId.reset();
	}

	@Test
	public void defaultsAndLocaleGoIntoTheConfigRequestAndBadJsonIsLeftOut() throws Exception {
		// setLocale is static, so the finally block resets it for other tests.
		WTAds.setLocale("fr-CA");
		try {
			WTAds ads = start("{\"dp\":\"d7\",\"gameType\":\"freeToPlay\",\"lazyConfig\":false}", false);
			// Malformed JSON is ignored and the constructor's dp stays.
			ads.setDefaults("{\"dp\": broken");
			assertEquals("d7", ads.getDefaultSettings().getDp());
			await(() -> calls.contains("wtadsReady"));
			// The locale is sent lowercased in c=, and gameType goes in as gt.
			assertEquals(1, count("/mobile/config?pn=partner1&sn=site1&gn=game1&dp=d7&gt=freeToPlay&c=fr-ca&"));
		} finally {
			WTAds.setLocale(null);
		}
	}

	@Test
	public void testModeAnswersFromSampleDataWithoutTheServer() throws Exception {
		WTAds ads = start(null, true);
		await(() -> calls.contains("wtadsReady"));
		WebAdView view = (WebAdView) ads.registerAdView(WTAdsAPI.AdSizes.AdSize300x250, "main", recorder(AdViewDelegate.class, "banner."));
		await(() -> calls.contains("banner.adDidDisplay"));
		assertTrue(shadowOf((WebView) view.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("Sample Data"));
		settle(10, 200);
		// Test mode makes no HTTP request at all.
		assertEquals(Collections.emptyList(), requests);
	}
}
