package com.oblario.wtads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obvaro.pbffactivity.PBFFActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import standin.FileServer;

/** The launched game, the stand-in ad server on a copy of samples/server, and recorded callbacks. */
public abstract class AdTestSupport {
	@Rule public TemporaryFolder temp = new TemporaryFolder();
	protected File folder;
	protected FileServer server;
	protected Activity activity;
	/**
	 * Synchronized so delegate calls can be recorded from any thread. Requests are only added from
	 * await, on the test thread.
	 */
	protected final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	protected final List<String> requests = new ArrayList<>();

	@Before
	public void startGameAndServer() throws Exception {
		folder = copySamples(temp.newFolder("server"));
		server = FileServer.start(folder);
		// Must be set before any WTAds is created in the test.
		AdProviderManager.adMarvelEnabled = false;
		// The SDK keeps loaded assets in statics for the process; each test starts without them.
		Field loaded = WTAds.class.getDeclaredField("loadedAssets");
		loaded.setAccessible(true);
		// WTAds keeps loaded assets and button images in statics for the life of the process, so a
		// test would otherwise start with the previous test's state.
		loaded.setInt(null, 0);
		Field images = WTAds.class.getDeclaredField("buttonImages");
		images.setAccessible(true);
		// The array is emptied in place and keeps its identity.
		Arrays.fill((Object[]) images.get(null), null);
		activity = Robolectric.buildActivity(PBFFActivity.class).setup().get();
	}

	/** Copies samples/server into FOLDER, so a test can change what the server answers. */
	static File copySamples(File folder) throws Exception {
		// A relative path, so the tests must run from the module directory.
		Path from = new File("samples/server").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			// The walk visits a directory before its contents, so every parent exists before a
			// file is copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				// The first path is samples/server itself. Its relative path is empty, so it maps
				// to FOLDER, which already exists.
				Path to = folder.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
			}
		}
		return folder;
	}

	@After
	public void stopAll() {
		// Without this the next test would inherit the shared instance.
		if (WTAds.sharedInstance != null) WTAds.sharedInstance.shutdown();
		server.stop();
	}

	protected void write(String path, String text) throws Exception {
		Files.write(new File(folder, path).toPath(), text.getBytes("UTF-8"));
	}

	/** Edits the served config: each FROM, TO pair replaced. */
	protected void config(String... edits) throws Exception {
		String path = "ads.adserver.example/mobile/config";
		String text = new String(Files.readAllBytes(new File(folder, path).toPath()), "UTF-8");
		// Arguments come in pairs; an odd count throws. Pairs apply in order, and each replaces
		// every occurrence, so a later pair sees earlier edits.
		for (int i = 0; i < edits.length; i += 2) text = text.replace(edits[i], edits[i + 1]);
		write(path, text);
	}

	/**
	 * Lets the main looper (its clock kept up with the wall clock) and the background HTTP work run
	 * until the condition holds, 5 s at most.
	 */
	protected void await(BooleanSupplier condition) throws Exception {
		await(10, condition);
	}

	protected void await(long step, BooleanSupplier condition) throws Exception {
		// The sleep gives the server and HTTP threads wall time. The looper clock moves STEP per
		// turn, roughly tracking the wall clock.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			// Collected every turn, so both count() and the failure message see all requests so
			// far.
			requests.addAll(server.takeRequests());
			if (condition.getAsBoolean()) return;
		}
		fail("timed out; calls " + calls + ", requests " + requests);
	}

	/** Runs the looper and background work for MILLIS of wall time, the clock moving by STEP a turn. */
	protected void settle(long step, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Because await gives up after 5 s, MILLIS must stay below that.
		await(step, () -> System.currentTimeMillis() > end);
	}

	protected long count(String part) {
		return requests.stream().filter(r -> r.contains(part)).count();
	}

	/** A delegate of the given type that records each call as PREFIX + method name. */
	protected <T> T recorder(Class<T> type, String prefix) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					// Object methods are answered by this test object and are not recorded.
					if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
					calls.add(prefix + method.getName());
					return null;
				}));
	}

	protected WTAds start(String defaults, boolean testMode) {
		return new WTAds("game1", "partner1", "site1", "user1", activity, null, recorder(WTAdsDelegate.class, ""), defaults, testMode);
	}
}
