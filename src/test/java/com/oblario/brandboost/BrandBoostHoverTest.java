/*
 * Tests BrandBoost campaigns served by a FileServer from a folder. start launches an activity,
 * creates WTAds for a game and asks for a BrandBoost, and the callbacks object records each
 * callback in calls. One test checks that an autoHover campaign shows a hover button at the set
 * position and that tapping it starts the interstitial activity. The other checks that a campaign
 * the game declines, or one whose ad is missing on the server, ends with closed Error.
 */
package com.oblario.brandboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obvaro.pbffactivity.PBFFActivity;
import com.oblario.wtads.InterstitialActivity;
import com.oblario.wtads.WTAds;
import com.oblario.wtads.WTAdsDelegate;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FileServer;

/** The SDK's own BrandBoost call with autoHover, and the campaigns a game or the server turns down. */
@RunWith(RobolectricTestRunner.class)
public class BrandBoostHoverTest {
	@Rule public TemporaryFolder temp = new TemporaryFolder();
	private FileServer server;
	private WTAds wtAds;
	private Activity activity;
	private final List<String> calls = new ArrayList<>();
	/**
	 * The value onBrandBoostCampaignReady returns; setting it to false before start declines the
	 * campaign.
	 */
	private boolean take = true;

	private final BrandBoostCallbacks callbacks = new BrandBoostCallbacks() {
		public boolean onBrandBoostCampaignReady(String itemKey) { calls.add("ready " + itemKey); return take; }
		public void onBrandBoostItemReady(String itemKey) { calls.add("item " + itemKey); }
		public void onBrandBoostHoverTapped() { calls.add("tapped"); }
		public void onBrandBoostClosed(ClosedReason reason) { calls.add("closed " + reason); }
	};

	/**
	 * The server is started before WTAds is created, so requests made during setup can reach it.
	 */
	private BrandBoost start(File folder, String game) throws Exception {
		server = FileServer.start(folder);
		activity = Robolectric.buildActivity(PBFFActivity.class).setup().get();
		wtAds = new WTAds(game, "samplepartner", "samplesite", "user7", activity, null, new WTAdsDelegate() {
			public void appShouldPause() {}
			public void appShouldResume() {}
			public void wtadsReady() {}
		});
		return wtAds.brandBoost(true, callbacks);
	}

	@After
	public void stopAll() {
		wtAds.shutdown();
		server.stop();
	}

	/**
	 * Idles the main looper every 10 ms until condition holds. After 5 s it fails, putting the
	 * calls recorded so far in the message.
	 */
	private void await(BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; calls " + calls);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The hover is the first Button directly inside the activity's content frame; returns null
	 * when there is none.
	 */
	private Button hover() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof Button) return (Button) content.getChildAt(i);
		}
		return null;
	}

	@Test
	public void hoverShowsAtItsPlaceAndLaunchesTheCampaign() throws Exception {
		BrandBoost brandBoost = start(new File("samples/server"), "polarbowler");
		brandBoost.setHoverPosition(BrandBoostAPI.Position.Center);
		// No hover exists right after the call; it appears only once the looper has run.
		assertNull(hover());
		await(() -> hover() != null);
		assertEquals("[ready golden_ball]", calls.toString());
		assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) hover().getLayoutParams()).gravity);

		hover().performClick();
		// The tap leads to a started-activity request. It is peeked here so the next assertion can
		// take it.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(InterstitialActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("[ready golden_ball, tapped]", calls.toString());

		// shutdown removes the hover from the content frame.
		brandBoost.shutdown();
		assertNull(hover());
	}

	@Test
	public void declinedOrBrokenCampaignsCloseWithError() throws Exception {
		File folder = temp.newFolder();
		// The path carries the partner, site and game names that start passes to WTAds.
		File campaign = new File(folder, "vex.acme.example/campaign/samplepartner/samplesite/brokenad.json");
		campaign.getParentFile().mkdirs();
		Files.write(campaign.toPath(), "{\"itemKey\": \"gem\", \"adUrl\": \"http://vex.acme.example/ads/none.html\"}".getBytes());

		// A declined campaign records its ready call but leaves no hover and no available
		// campaign. launch then reports closed Error at once, with no await.
		take = false;
		BrandBoost brandBoost = start(folder, "brokenad");
		await(() -> calls.size() == 1);
		assertFalse(brandBoost.isCampaignAvailable());
		assertNull(hover());
		brandBoost.launch();
		assertEquals("[ready gem, closed Error]", calls.toString());

		// Taken, but its ad is missing on the server.
		take = true;
		calls.clear();
		// A second BrandBoost from the same WTAds, without autoHover and with callbacks now
		// accepting, shows no hover. Its launch has to be awaited before the Error close arrives.
		BrandBoost taken = wtAds.brandBoost(false, callbacks);
		await(() -> taken.isCampaignAvailable());
		assertNull(hover());
		taken.launch();
		await(() -> calls.size() == 2);
		assertEquals("[ready gem, closed Error]", calls.toString());
	}
}
