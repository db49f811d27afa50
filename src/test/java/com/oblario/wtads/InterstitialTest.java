/*
 * Runs interstitial ads end to end under Robolectric against a local file server. Each test copies
 * the sample server tree, rewrites its config to list chosen candidate URLs, starts the server on
 * it and launches the game activity. Ads are requested either through BrandBoostWrapper, the
 * game's plug-in, whose messages to the game are read back from the log tag "Unity", or straight
 * through WTAds.interstitial with delegates that record each call. The helpers move the main
 * looper's clock by fixed steps (pass) or poll it while background work runs (await), gather
 * server requests into seen, and build the InterstitialActivity the ad starts so its views can be
 * searched, touched and clicked. resetPlugin clears the plug-in's statics after each test and
 * before each game start.
 */
package com.oblario.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblario.brandboost.util.VideoDownloadTask;
import com.oblario.brandboost.video.TouchVideoView;
import com.obvaro.pbffactivity.PBFFActivity;
import com.obvaro.wtads.BrandBoostWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.FileServer;

/** Interstitials through the game's plug-in and WTAds, served by the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
	/**
	 * Prefix for every candidate name given to serve, and the base URL an HTML ad is loaded with.
	 */
	static final String AD = "http://ads.adserver.example/mobile/interstitial/";
	static final String TRACK = "http://ads.adserver.example/mobile/track/pixel.gif?";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File root;
	FileServer server;
	PBFFActivity game;
	WTAds ads;
	/**
	 * Recorded delegate calls, as the method name plus its first argument in parentheses; cleared
	 * each time interstitial() is called.
	 */
	final List<String> calls = new ArrayList<>();
	/**
	 * Keeps every request taken from the server, so a check can look back at requests that arrived
	 * in earlier waits.
	 */
	final List<String> seen = new ArrayList<>();

	/**
	 * Clears the plug-in statics so the next test starts with no WTAds left over.
	 */
	@After public void stop() throws Exception {
		server.stop();
		resetPlugin();
	}

	/** BrandBoostWrapper keeps its WTAds in statics: clear them, as at a fresh start of the game. */
	static void resetPlugin() throws Exception {
		// Both statics are set to null by reflection.
		for (String name : new String[] { "wtAds", "brandBoost" }) {
			Field f = BrandBoostWrapper.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Serves a copy of the samples whose config lists these interstitial candidates. */
	void serve(String... urls) throws Exception {
		// A fresh copy per test, so the edits below never touch the samples themselves.
		root = AdTestSupport.copySamples(tmp.newFolder());
		File config = new File(root, "ads.adserver.example/mobile/config");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath())));
		JSONArray list = new JSONArray();
		for (String u : urls) list.put(AD + u);
		// With no URLs given, the served config keeps its own interstitialUrls.
		if (urls.length > 0) json.put("interstitialUrls", list);
		// The served defaults keep only the asset and config keys; the interstitial settings come from each test.
		JSONObject defaults = json.optJSONObject("defaults");
		if (defaults != null) json.put("defaults", new JSONObject(defaults, new String[] { "lazyLoadAssets", "lazyConfig", "loadAssetUrls" }));
		Files.write(config.toPath(), json.toString().getBytes());
		server = FileServer.start(root);
		game = Robolectric.buildActivity(PBFFActivity.class).setup().get();
	}

	void file(String name, String text) throws Exception {
		// The name is resolved inside the interstitial folder, so "../config" replaces the config
		// file itself.
		Files.write(new File(root, "ads.adserver.example/mobile/interstitial/" + name).toPath(), text.getBytes());
	}

	<T> T recorder(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			// Object methods are not recorded; equals answers by identity.
			if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : 0;
			// For example interstitialClosing(0) for a call with argument 0, or appShouldPause for
			// one with none.
			calls.add(m.getName() + (a == null ? "" : "(" + a[0] + ")"));
			return null;
		}));
	}

	/** Settings are JSON for WTAds' defaults, which each new interstitial copies. */
	Interstitial interstitial(String settings, boolean autoLaunch) {
		// One WTAds per test, so defaults set by an earlier call still apply: at the second
		// interstitial of countdownAutoCloseAndCloseReasons, skipDelay 2 and autoCloseDelay 0
		// carry over.
		if (ads == null) ads = new WTAds("polarbowler", "samplepartner", "samplesite", "user1", game, null, recorder(WTAdsDelegate.class));
		if (settings != null) ads.setDefaults(settings);
		// Cleared here so the list starts with this interstitial's callbacks.
		calls.clear();
		return ads.interstitial(recorder(InterstitialDelegate.class), autoLaunch);
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Moves the looper clock by the given seconds, running tasks that fall due; 4.5 becomes 4500
	 * ms.
	 */
	static void pass(double seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000))); }

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 25 ms sleep, so background threads get about ten seconds of wall
		// time before the test fails.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 400);
			idle();
			Thread.sleep(25);
		}
	}

	/** Waits until the server has seen a request containing each text. */
	void awaitRequests(String... texts) throws InterruptedException {
		await(() -> {
			seen.addAll(server.takeRequests());
			// Every text must appear in some request seen so far, in any order.
			for (String t : texts) if (seen.stream().noneMatch(r -> r.contains(t))) return false;
			return true;
		});
	}

	InterstitialActivity shown() throws Exception {
		Intent[] next = new Intent[1];
		// The array lets the lambda keep the intent; the activity is taken off the started queue,
		// so a later null check means nothing further was started.
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(InterstitialActivity.class.getName(), next[0].getComponent().getClassName());
		// The intent is only recorded, so the activity is built and set up from it here.
		return Robolectric.buildActivity(InterstitialActivity.class, next[0]).setup().get();
	}

	static <V extends View> V find(View v, Class<V> type, String text) {
		// Depth-first, returning the first match; a text is only compared for TextView subclasses,
		// which the cast requires.
		if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			V f = find(((ViewGroup) v).getChildAt(i), type, text);
			if (f != null) return f;
		}
		return null;
	}

	static <V extends View> V find(InterstitialActivity a, Class<V> type, String text) {
		return find(a.getWindow().getDecorView(), type, text);
	}

	static List<String> unity() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// substring(16) drops the 16 characters of "AdSystemManager.".
			if (item.msg.startsWith("AdSystemManager.")) messages.add(item.msg.substring(16));
		}
		return messages;
	}

	/** The game's start, as the Unity scripts make it, from a fresh plug-in. */
	void startGame() throws Exception {
		resetPlugin();
		// Before startBrandBoost there is no WTAds, so asking for an interstitial resumes the game
		// at once, as checked next.
		BrandBoostWrapper.showInterstitial();
		idle();
		assertEquals(List.of("ResumeGameJNI(true)"), unity());
		// Cleared so unity() afterwards shows only messages from the started game.
		ShadowLog.clear();
		BrandBoostWrapper.setGameName("polarbowler");
		BrandBoostWrapper.setPartnerName("samplepartner");
		BrandBoostWrapper.setSiteName("samplesite");
		BrandBoostWrapper.startBrandBoost();
		idle();
	}

	static void back(InterstitialActivity a) {
		// Only the key-down event is sent.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// A single down event at (5, 5) in the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle();
	}

	@Test
	public void htmlAdFromTheFirstRealCandidate() throws Exception {
		// The candidates are tried in order: the first four are passed over and ad.html is shown,
		// so vast2.xml is never requested; the checks below show **ORD** replaced by digits.
		serve("empty.html?ord=**ORD**", "missing.html", "placeholder.html", "vast-novideo.xml", "ad.html?o=**ORD**", "vast2.xml");
		startGame();
		BrandBoostWrapper.showInterstitial();
		InterstitialActivity shown = shown();
		awaitRequests("ad.html");
		assertTrue(seen.stream().anyMatch(r -> r.matches(".*/empty\\.html\\?ord=\\d+")));
		assertTrue(seen.stream().anyMatch(r -> r.matches(".*/ad\\.html\\?o=\\d+")));
		assertFalse(seen.stream().anyMatch(r -> r.contains("vast2")));
		WebView web = find(shown, WebView.class, null);
		assertEquals(AD, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Polar Bowler Pro"));
		// The game is paused (by WTAds and by interstitialWillDisplay) and not resumed while the ad shows.
		assertEquals(Set.of("PauseGameJNI(true)", "InterstitialReady(true)"), new HashSet<>(unity()));

		// No skip delay reaches the served defaults here, so the button's timing comes from the
		// SDK: hidden at 4.5 s, visible by 5.5 s.
		View skip = find(shown, TextView.class, "Skip");
		assertEquals(View.INVISIBLE, skip.getVisibility());
		pass(4.5);
		assertEquals(View.INVISIBLE, skip.getVisibility());
		pass(1);
		assertEquals(View.VISIBLE, skip.getVisibility());
		ShadowLog.clear();
		skip.performClick();
		idle();
		assertTrue(shown.isFinishing());
		assertEquals(Set.of("ResumeGameJNI(true)"), new HashSet<>(unity()));
	}

	@Test
	public void noRealCandidateLeavesTheGameRunning() throws Exception {
		// None of these yields an ad, and missing.xml, the last one, is requested before the game
		// is resumed without ever being paused.
		serve("empty.html", "placeholder.html", "vast-novideo.xml", "missing.xml");
		startGame();
		BrandBoostWrapper.showInterstitial();
		awaitRequests("missing.xml");
		await(() -> unity().contains("ResumeGameJNI(true)"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(unity().contains("PauseGameJNI(true)"));
	}

	@Test
	public void withoutAConfigTheBannerLoadsNothingAndTheInterstitialResumesTheGame() throws Exception {
		// With no URLs the config is served as copied, then overwritten with text that is not
		// JSON.
		serve();
		file("../config", "this is not json");
		startGame();
		// The banner waits for the config; the interstitial, a second caller, is answered at once without one.
		WTAds.sharedInstance.registerAdView(WTAdsAPI.AdSizes.AdSize320x50, "main", recorder(AdViewDelegate.class));
		BrandBoostWrapper.showInterstitial();
		idle();
		assertTrue(unity().contains("ResumeGameJNI(true)"));
		await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("NOT IN PROPER JSON FORMAT")));
		// The banner's delegate got no calls.
		assertTrue(calls.isEmpty());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void vastVideoStreamedWithTrackersTapAndCompletion() throws Exception {
		// The wrapper leads to an inline ad whose video is streamed from its URL.
		serve("vast3-wrapper.xml");
		interstitial(null, true);
		InterstitialActivity shown = shown();
		assertEquals(List.of("appShouldPause", "interstitialReady", "interstitialWillDisplay"), calls);
		TouchVideoView video = find(shown, TouchVideoView.class, null);
		assertEquals("http://assets.example/video/clip-480.mp4", shadowOf(video).getVideoURIString());
		TextView status = find(shown, TextView.class, "Please wait...");
		assertEquals(View.VISIBLE, status.getVisibility());

		// Seeking to 0.1, 2.1, 4.1 and 6.1 s with a second passing each time sends the start and
		// quartile trackers and hides the waiting text.
		for (int ms : new int[] { 100, 2100, 4100, 6100 }) {
			video.seekTo(ms);
			pass(1);
		}
		assertEquals(View.GONE, status.getVisibility());
		awaitRequests("w=impression", "e=impression", "e=start", "e=firstQuartile", "e=midpoint", "e=thirdQuartile");
		// Neither completion nor click has been reported yet.
		assertFalse(seen.stream().anyMatch(r -> r.contains("complete") || r.contains("click")));

		// The touch opens the click-through URL in a browser intent and pauses the video.
		touch(video);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.polarbowler.example/pro", browser.getDataString());
		assertFalse(video.isPlaying());
		awaitRequests("e=clickThrough");

		// Calling the completion listener ends the video, which sends the complete trackers and
		// closes the ad.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		idle();
		awaitRequests("e=complete", "w=complete");
		assertTrue(shown.isFinishing());
		// The first three calls were checked right after the ad was shown.
		assertEquals(List.of("interstitialDidHide", "interstitialClosing(0)", "appShouldResume"), calls.subList(3, calls.size()));
	}

	@Test
	public void vastVideoDownloadedWithProgressThenSkipped() throws Exception {
		serve("vast2.xml");
		Interstitial ad = interstitial(null, false);
		// With autoLaunch false the test launches the ad itself, after choosing to download the
		// video rather than stream it.
		ad.setPlayFromUrl(false);
		ad.launch();
		InterstitialActivity shown = shown();
		await(() -> find(shown, TouchVideoView.class, null) != null);
		awaitRequests("clip-480.mp4");
		// The progress bar is private, so it is read by reflection; after the download it stands
		// at 100 of 100.
		Field bar = InterstitialActivity.class.getDeclaredField("progressBar");
		bar.setAccessible(true);
		ProgressBar progress = (ProgressBar) bar.get(shown);
		assertEquals(100, progress.getProgress());
		assertEquals(100, progress.getMax());
		TouchVideoView video = find(shown, TouchVideoView.class, null);
		File local = new File(shadowOf(video).getVideoPath());
		// The download is kept in the app's files folder and is deleted once the ad closes.
		assertEquals(shown.getFilesDir(), local.getParentFile());
		assertTrue(local.exists());
		assertNull(find(shown, TextView.class, "Please wait..."));

		video.seekTo(100);
		// 6.5 s is past the skip delay, so the Skip button can be clicked.
		pass(6.5);
		find(shown, TextView.class, "Skip").performClick();
		idle();
		awaitRequests("e=close");
		assertTrue(shown.isFinishing());
		assertFalse(local.exists());
		assertEquals(List.of("appShouldPause", "interstitialWillDisplay", "interstitialDidHide", "interstitialClosing(0)", "appShouldResume"), calls);
	}

	@Test
	public void videoNotYetPlayingWhenTheGameLeavesPlaysOnItsReturn() throws Exception {
		serve("vast3-wrapper.xml");
		interstitial(null, true);
		InterstitialActivity shown = shown();
		TouchVideoView video = find(shown, TouchVideoView.class, null);
		// The host's player has not started the streamed video yet (still preparing) as the game goes to the background.
		video.suspend();
		shown.onPause();
		shown.onResume();
		idle();
		assertTrue(video.isPlaying());
	}

	/** A download with two videos gets both; one with none ends with no file and stops its clock; a 30 MB one, whose
	 * source stalls after 22 MB, reports percentages. */
	@Test
	public void videoDownloadsOfTwoNoneAndALargeVideo() throws Exception {
		// No candidates are needed, only the running server and game.
		serve();
		List<String> done = new ArrayList<>();
		List<Integer> percents = new ArrayList<>();
		VideoDownloadTask.DownloadCallback callback = new VideoDownloadTask.DownloadCallback() {
			@Override public void onProgress(int progress, int max, int remaining) { percents.add(progress); }
			@Override public void onComplete(String path) { done.add(path); }
		};
		// Both URLs go to one file, named from the given name plus .mp4, as the path check shows.
		new VideoDownloadTask(game, "video/mp4", callback, "two").execute(new URL("http://assets.example/video/clip-480.mp4"),
				new URL("http://assets.example/video/clip-176.3gp"));
		await(() -> done.size() == 1);
		assertEquals(new File(game.getFilesDir(), "two.mp4").getPath(), done.get(0));
		awaitRequests("clip-480.mp4", "clip-176.3gp");

		// With no name and no URLs the callback gets a null path and the progress clock is never
		// created.
		VideoDownloadTask none = new VideoDownloadTask(game, "video/mp4", callback, null);
		none.execute();
		await(() -> done.size() == 2);
		assertNull(done.get(1));
		Field clock = VideoDownloadTask.class.getDeclaredField("scheduler");
		clock.setAccessible(true);
		assertNull(clock.get(none));

		percents.clear();
		// 30 << 20 is 31,457,280 bytes of zeros kept in memory; a read that starts at exactly 22
		// << 20 bytes, about 73%, pauses for 0.6 s, so a progress report above 70 is expected.
		URL large = new URL(null, "test:large.mp4", new URLStreamHandler() {
			@Override protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					@Override public void connect() {}
					@Override public int getContentLength() { return 30 << 20; }
					@Override public InputStream getInputStream() {
						return new ByteArrayInputStream(new byte[30 << 20]) {
							@Override public synchronized int read(byte[] b, int off, int len) {
								if (pos == 22 << 20) LockSupport.parkNanos(600_000_000L);
								return super.read(b, off, len);
							}
						};
					}
				};
			}
		});
		new VideoDownloadTask(game, "video/mp4", callback, "large").execute(large);
		await(() -> done.size() == 3);
		// The whole 30 MB is written despite the pause.
		assertEquals(30 << 20, new File(done.get(2)).length());
		assertTrue(percents.toString(), percents.stream().allMatch(p -> p >= 0 && p <= 100));
		assertTrue(percents.toString(), percents.stream().anyMatch(p -> p > 70));
	}

	@Test
	public void aVideoWhoseDownloadFailsIsNoAdAndEndsTheSearch() throws Exception {
		// gone.xml is vast1.xml with the video renamed to gone.mp4, so its download fails, and
		// ad.html, the next candidate, must never be requested.
		serve("gone.xml", "ad.html");
		file("gone.xml", new String(Files.readAllBytes(new File(root, "ads.adserver.example/mobile/interstitial/vast1.xml").toPath()))
				.replace("clip-480.mp4", "gone.mp4"));
		// The ad is never launched; the test waits for whichever outcome the delegate reports.
		interstitial(null, false).setPlayFromUrl(false);
		await(() -> calls.contains("interstitialAdNotAvailable") || calls.contains("interstitialReady"));
		awaitRequests("gone.mp4");
		assertTrue(calls.toString(), calls.contains("interstitialAdNotAvailable"));
		assertFalse(seen.stream().anyMatch(r -> r.contains("ad.html")));
	}

	@Test
	public void theCallersLaunchAfterTheAutoLaunchOpensNoSecondActivity() throws Exception {
		serve("ad.html");
		Interstitial ad = interstitial(null, true);
		InterstitialActivity shown = shown();
		// The ad is already showing from the auto-launch, so this launch must start no activity.
		ad.launch();
		idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		back(shown);
		assertEquals(calls.toString(), "appShouldResume", calls.get(calls.size() - 1));
	}

	@Test
	public void videoWithoutSkipButtonPlaysWithoutACountdown() throws Exception {
		serve("vast1.xml");
		// Both settings turn off the skip button, one with a zero delay and one with a countdown
		// text and a 3 s delay; neither shows a countdown, and back reports reason 1.
		for (String settings : new String[] { "{\"showSkip\":false,\"skipDelay\":0}",
				"{\"showSkip\":false,\"showSkipText\":true,\"skipDelay\":3}" }) {
			interstitial(settings, true);
			InterstitialActivity shown = shown();
			TouchVideoView video = find(shown, TouchVideoView.class, null);
			video.seekTo(100);
			pass(2);
			assertNull(find(shown, InterstitialActivity.CountdownTextView.class, null));
			back(shown);
			assertTrue(calls.contains("interstitialClosing(1)"));
		}
	}

	@Test
	public void brokenVastAndEndlessWrappersMoveOnToTheNextCandidate() throws Exception {
		// broken.xml and the self-wrapping loop.xml are both passed over, so vast1.xml's video is
		// the one played.
		serve("broken.xml", "loop.xml", "vast1.xml");
		file("broken.xml", "<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
				+ "<MediaFile type=\"video/mp4\">http://assets.example/video/clip-480.mp4</MediaFile>"
				+ "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
		file("loop.xml", "<VAST version=\"2.0\"><Ad><Wrapper><VASTAdTagURI>" + AD + "loop.xml</VASTAdTagURI></Wrapper></Ad></VAST>");
		interstitial(null, true);
		InterstitialActivity shown = shown();
		assertEquals("http://assets.example/video/clip-480.mp4", shadowOf(find(shown, TouchVideoView.class, null)).getVideoURIString());
		awaitRequests("vast1.xml");
		// loop.xml is fetched four times before its chain is given up.
		assertEquals(4, seen.stream().filter(r -> r.endsWith("/loop.xml")).count());
	}

	@Test
	public void countdownAutoCloseAndCloseReasons() throws Exception {
		serve("ad.html");
		// Back before the close button shows abandons the ad; after it, it closes it.
		interstitial("{\"skipDelay\":2,\"autoCloseDelay\":0}", true);
		back(shown());
		assertTrue(calls.contains("interstitialClosing(1)"));
		interstitial(null, true);
		InterstitialActivity shown = shown();
		pass(3);
		back(shown);
		assertTrue(calls.contains("interstitialClosing(0)"));

		// The countdown shows once countdownDelay seconds have gone, counting down the skip delay.
		interstitial("{\"skipDelay\":5,\"countdownDelay\":2,\"autoCloseDelay\":0}", true);
		shown = shown();
		// At 1.5 s the countdown is still hidden; at 2.5 s it is shown, and with 2.5 s of the 5 s
		// delay left it reads 3.
		pass(1.5);
		TextView countdown = find(shown, InterstitialActivity.CountdownTextView.class, null);
		assertEquals(View.INVISIBLE, countdown.getVisibility());
		pass(1);
		assertEquals(View.VISIBLE, countdown.getVisibility());
		assertEquals("Skip in 3...", countdown.getText().toString());
		back(shown);

		// Auto-close never comes before the skip delay ends.
		interstitial("{\"skipDelay\":5,\"countdownDelay\":0,\"autoCloseDelay\":3}", true);
		shown = shown();
		pass(3.5);
		assertFalse(shown.isFinishing());
		pass(1);
		assertTrue(shown.isFinishing());
		assertTrue(calls.contains("interstitialClosing(0)"));

		// A touch on the ad cancels the auto-close.
		interstitial("{\"skipDelay\":1,\"autoCloseDelay\":3}", true);
		shown = shown();
		touch(find(shown, WebView.class, null));
		pass(10);
		assertFalse(shown.isFinishing());
		assertEquals(View.VISIBLE, find(shown, TextView.class, "Skip").getVisibility());
	}
}
