/*
 * Checks how the ad SDK fetches its button images and MRAID script. A caller asks whenAssetsReady
 * for a bit mask of assets, each is downloaded once and cached, and the callback answers true only
 * if every asked asset loaded. The @Before rewrites the served config so assets load lazily and
 * its .png and .js URLs gain ?from=config, which lets tests tell config URLs from built-in ones in
 * the request log.
 */
package com.oblario.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdAssetsTest extends AdTestSupport {
	/**
	 * All five flags ORed together; any subset of them can be asked for.
	 */
	private static final int ALL = WTAds.ASSET_MRAID_JS | WTAds.ASSET_CLOSE_BUTTON | WTAds.ASSET_FORWARD_BUTTON
			| WTAds.ASSET_BACK_BUTTON | WTAds.ASSET_REFRESH_BUTTON;
	/**
	 * Each whenAssetsReady answer is appended, so its size counts callbacks.
	 */
	private final List<Boolean> results = new ArrayList<>();

	@Before
	public void assetsOnlyWhenAsked() throws Exception {
		config("\"lazyLoadAssets\": false", "\"lazyLoadAssets\": true", ".png\"", ".png?from=config\"", ".js\"", ".js?from=config\"");
	}

	@Test
	public void assetsFromTheConfigAreStoredAndLoadedOnce() throws Exception {
		WTAds ads = start("{\"loadAssetUrls\":true}", false);
		ads.whenAssetsReady(ALL, results::add);
		await(() -> results.size() == 1);
		assertEquals(Arrays.asList(true), results);
		for (String asset : new String[] { "/mobile/config", "/mraid.js?from=config", "/close_button.png?from=config",
				"/forward_button.png?from=config", "/refresh_button.png?from=config", "/back_button.png" }) {
			// The config and each asset were requested exactly once.
			assertEquals(asset, 1, count(asset));
		}
		File mraid = new File(ads.getMraidJavascriptPath());
		// The script is copied into the app's files dir with the served bytes unchanged.
		assertEquals(activity.getFilesDir(), mraid.getParentFile());
		assertEquals(new String(Files.readAllBytes(new File(folder, "ads.example/static/js/mraid.js").toPath())),
				new String(Files.readAllBytes(mraid.toPath())));
		for (int button = 0; button < WTAds.BUTTON_COUNT; button++) {
			assertEquals(40, ads.getButton(button).getWidth());
		}

		// Assets already loaded answer at once, before this call returns, and cause no new
		// request: still six in all.
		ads.whenAssetsReady(WTAds.ASSET_MRAID_JS | WTAds.ASSET_BACK_BUTTON, results::add);
		assertEquals(Arrays.asList(true, true), results);
		settle(10, 200);
		assertEquals(6, requests.size());
	}

	@Test
	public void aFailedAssetAnswersFalseAndOnlyMissingOnesAreFetchedAgain() throws Exception {
		WTAds ads = start("{\"loadAssetUrls\":true}", false);
		File mraid = new File(folder, "ads.example/static/js/mraid.js");
		File forward = new File(folder, "assets.example/img/ios/forward_button.png");
		File saved = temp.newFolder("saved");
		// Moving the files away makes those two downloads fail.
		Files.move(mraid.toPath(), new File(saved, "m").toPath());
		Files.move(forward.toPath(), new File(saved, "f").toPath());
		int asked = WTAds.ASSET_MRAID_JS | WTAds.ASSET_CLOSE_BUTTON | WTAds.ASSET_FORWARD_BUTTON;
		ads.whenAssetsReady(asked, results::add);
		await(() -> results.size() == 1);
		settle(10, 200);
		// One failed asset makes the whole answer false, yet the close button that did load is
		// kept.
		assertEquals(Arrays.asList(false), results);
		assertNotNull(ads.getButton(WTAds.CLOSE_BUTTON));
		assertNull(ads.getButton(WTAds.FORWARD_BUTTON));

		Files.move(new File(saved, "m").toPath(), mraid.toPath());
		Files.move(new File(saved, "f").toPath(), forward.toPath());
		requests.clear();
		ads.whenAssetsReady(asked, results::add);
		await(() -> results.size() == 2);
		assertEquals(Arrays.asList(false, true), results);
		settle(10, 200);
		// Only the two assets that failed before are fetched again.
		assertEquals(requests.toString(), 2, count("/mraid.js") + count("/forward_button.png"));
		assertEquals(2, requests.size());
	}
}
