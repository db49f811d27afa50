/*
 * Drives `BrandBoostWrapper`'s static calls against a file server over samples/server. It checks
 * the requests sent, the messages to the game's manager object logged under "Unity", and the
 * launched interstitial. `await` runs the main looper and gathers server requests until a
 * condition holds. The wrapper's private static `wtAds` and `brandBoost` fields are reached by
 * reflection, to shut down and clear the SDK between runs and to ask whether a campaign is loaded.
 */
package com.obvaro.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvaro.pbffactivity.PBFFActivity;
import com.oblario.brandboost.BrandBoost;
import com.oblario.wtads.InterstitialActivity;
import com.oblario.wtads.WTAds;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

/** BrandBoostWrapper's BrandBoost jobs as the game's Unity scripts call them, against samples/server. */
@RunWith(RobolectricTestRunner.class)
public class BrandBoostWrapperTest {
	/**
	 * Provides the empty directory the server is switched to in the failure case.
	 */
	@Rule public TemporaryFolder temp = new TemporaryFolder();
	private FileServer server;
	private final List<String> requests = new ArrayList<>();

	@Before
	public void launchGame() throws Exception {
		Activity game = Robolectric.buildActivity(PBFFActivity.class).setup().get();
		// This id is expected as the uid parameter of every campaign and grant request.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		stopWrapper();
		server = FileServer.start(new File("samples/server"));
	}

	@After
	public void stopAll() throws Exception {
		stopWrapper();
		server.stop();
	}

	private static Field field(String name) throws Exception {
		Field field = BrandBoostWrapper.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The wrapper's statics outlive a test in this JVM: shut its SDK down and forget it. */
	private static void stopWrapper() throws Exception {
		// Shuts the SDK down before clearing the field, since the reference is lost once it is set
		// to null.
		if (field("wtAds").get(null) != null) ((WTAds) field("wtAds").get(null)).shutdown();
		field("wtAds").set(null, null);
		field("brandBoost").set(null, null);
	}

	private void await(BooleanSupplier condition) throws Exception {
		// Polls for up to five seconds of real time, pausing 10 ms between passes. Each pass runs
		// the main looper and appends newly seen requests to `requests`, which therefore keeps
		// growing over a test.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			requests.addAll(server.takeRequests());
			if (condition.getAsBoolean()) return;
		}
		throw new AssertionError("timed out; Unity got " + unity() + ", server saw " + requests);
	}

	private static List<String> unity() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// `substring(27)` drops the 27-character "BrandBoostManagerObject_pf." prefix, leaving
			// messages such as "ExistCampaign(true)".
			if (item.msg.startsWith("BrandBoostManagerObject_pf.")) messages.add(item.msg.substring(27));
		}
		return messages;
	}

	private void start(String game) throws Exception {
		BrandBoostWrapper.setGameName(game);
		BrandBoostWrapper.setPartnerName("samplepartner");
		BrandBoostWrapper.setSiteName("samplesite");
		BrandBoostWrapper.startBrandBoost();
		// Only "polarbowler" has a campaign in the samples, so "snowboarder" only waits for the
		// request.
		await(() -> requests.stream().anyMatch(r -> r.contains("/campaign/")));
		// The campaign's answer has arrived once the BrandBoost has taken it.
		if (game.equals("polarbowler")) await(() -> available());
	}

	private static boolean available() {
		try {
			return ((BrandBoost) field("brandBoost").get(null)).isCampaignAvailable();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Shows the campaign, answering with the interstitial's activity once it is started. */
	private Activity show() throws Exception {
		BrandBoostWrapper.showBrandBoost();
		// Robolectric only records started activities, so the interstitial is built from the
		// recorded intent.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
	}

	private static void tap(View view, String text) {
		// Clicks every `TextView` in the tree whose text equals the label exactly.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) view.performClick();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i), text);
		}
	}

	private void finished(String code) throws Exception {
		await(() -> unity().contains("BrandBoostFinished(" + code + ")"));
		// Exactly one finish message must be sent; the log is then cleared so the next wait starts
		// fresh.
		assertEquals(1, unity().stream().filter(m -> m.startsWith("BrandBoostFinished")).count());
		ShadowLog.clear();
	}

	@Test
	public void checkForCampaignTellsUnityWhetherOneIsThere() throws Exception {
		// Before any start there is no campaign, and this call already sends the first of the
		// three `ExistCampaign` messages asserted at the end.
		assertEquals(false, BrandBoostWrapper.checkForCampaign());

		start("polarbowler");
		assertTrue(requests.get(0), requests.get(0).matches(
				"GET http://vex.acme.example/campaign/samplepartner/samplesite/polarbowler.json\\?uid=a1b2c3"));
		assertEquals(true, BrandBoostWrapper.checkForCampaign());

		stopWrapper();
		start("snowboarder");
		assertEquals(false, BrandBoostWrapper.checkForCampaign());
		assertEquals("[ExistCampaign(false), ExistCampaign(true), ExistCampaign(false)]", unity().toString());
	}

	@Test
	public void completedCampaignGrantsItsItem() throws Exception {
		start("polarbowler");
		Activity ad = show();
		// The main looper is advanced six seconds before Skip is tapped. The result is code 0 and
		// a grant request for golden_ball, after which no campaign is left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		tap(ad.getWindow().getDecorView(), "Skip");
		finished("0");
		assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.matches(
				"GET http://vex.acme.example/grant/samplepartner/samplesite/polarbowler.json\\?uid=a1b2c3&item=golden_ball")));
		assertTrue(ad.isFinishing());
		assertEquals(false, BrandBoostWrapper.checkForCampaign());
	}

	@Test
	public void leavingOrFailingClosesWithItsCode() throws Exception {
		// Showing with nothing started, or with a game that has no campaign, closes with code 2.
		BrandBoostWrapper.showBrandBoost();
		finished("2");

		start("snowboarder");
		BrandBoostWrapper.showBrandBoost();
		finished("2");

		stopWrapper();
		start("polarbowler");
		Activity ad = show();
		// Back leaves the ad with code 1 and leaves the campaign available, so it can be shown
		// again.
		ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		finished("1");
		assertEquals(true, BrandBoostWrapper.checkForCampaign());

		// The server loses its files while the campaign shows; it closes by itself and the grant fails.
		ad = show();
		server.stop();
		server = FileServer.start(temp.newFolder());
		// With the files gone, 36 seconds of looper time let the ad close itself with code 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
		finished("2");
		assertTrue(ad.isFinishing());
	}
}
