/*
 * Checks three small pieces of the ad SDK without any ad traffic: how AdSettings.setDefaults
 * merges JSON into typed getters across repeated calls, that an AdContainer removes itself from
 * its parent view, and how WTAds.swapMraidToFile rewrites quoted mraid.js references. The game
 * activity and the WTAds instance come from AdTestSupport, which launches both before each test.
 */
package com.oblario.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest extends AdTestSupport {

	@Test
	public void settingsTakeTypedValuesSkipNullsAndIgnoreBadJson() {
		AdSettings settings = new AdSettings();
		// lazyConfig is given as the string "false" yet reads back as a boolean, so string values
		// are converted to the getter's type.
		settings.setDefaults("{\"dp\":\"d1\",\"gameType\":\"srpOwned\",\"skipDelay\":9,\"showSkip\":false,\"skipText\":\"Go\",\"lazyConfig\":\"false\"}");
		assertEquals("d1", settings.getDp());
		assertEquals("srpOwned", settings.getGameType());
		assertEquals(9, settings.getSkipDelay());
		assertFalse(settings.getShowSkip());
		assertFalse(settings.getLazyConfig());
		// Applied over the first call: null leaves dp at d1, empty strings become null, a
		// non-numeric skipDelay becomes 0, and showSkip, absent here, stays false.
		settings.setDefaults("{\"dp\":null,\"gameType\":\"\",\"skipDelay\":\"soon\",\"skipText\":\"\"}");
		assertEquals("a null keeps the value", "d1", settings.getDp());
		assertNull("blank is null", settings.getGameType());
		assertNull(settings.getSkipText());
		assertEquals("unreadable is 0", 0, settings.getSkipDelay());
		assertFalse("absent keeps the value", settings.getShowSkip());
		// Truncated JSON and a null string both leave every value from the earlier calls in place,
		// as the dp check below shows.
		settings.setDefaults("{\"dp\":\"d2\",");
		settings.setDefaults((String) null);
		assertEquals("d1", settings.getDp());
	}

	@Test
	public void aContainerIsBuiltOnItsActivityAndDismissedFromItsParent() {
		// The empty braces make an anonymous subclass so a container can be created directly on
		// the test activity.
		AdContainer container = new AdContainer(activity) {};
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(container);
		container.dismiss();
		assertEquals(0, parent.getChildCount());
	}

	@Test
	public void mraidReferencesAreSwappedInsideTheirQuotes() {
		WTAds ads = start(null, false);
		String[] terms = { "\"mraid.js", "'mraid.js", "/mraid.js" };
		// Matching ignores case (MRAID.JS is swapped), the whole quoted URL is replaced, and each
		// result keeps its own kind of quote.
		assertEquals("<script src=\"/f/m.js\"></script><script src='/f/m.js'></script>",
				ads.swapMraidToFile("<script src=\"http://cdn.example/a/mraid.js\"></script><script src='MRAID.JS'></script>", "/f/m.js", terms));
		// Without a closing quote nothing is replaced.
		assertEquals("no closing quote", "<script src=\"mraid.js>", ads.swapMraidToFile("<script src=\"mraid.js>", "/f/m.js", terms));
		// Preceded by a space, the reference matches none of the three terms and stays as it is.
		assertTrue(ads.swapMraidToFile("a mraid.js b", "/f/m.js", terms).equals("a mraid.js b"));
	}
}
