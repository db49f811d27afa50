/*
 * Tests the ad request layer: the user-info query string, URL normalizing, and how each request
 * reports its result. Every request gets a listener from `listener`, which appends one line per
 * outcome to the inherited `calls` list. The assertions read the inherited `requests` list as the
 * "GET url" lines that were actually sent. Cases that never reach the server (an empty, spaced,
 * XML-typed, offline or cancelled request) are told apart by checking that `requests` does not
 * grow.
 */
package com.oblario.wtads.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.oblario.wtads.AdTestSupport;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestRulesTest extends AdTestSupport {
	/**
	 * A scheme-less path under the folder's "ads.adserver.example/t" directory is expected to be
	 * fetched as this URL plus the file name, as the first test's last assertion shows.
	 */
	private static final String URL = "http://ads.adserver.example/t/";

	private NetworkRequest.RequestListener listener(String name) {
		return new NetworkRequest.RequestListener() {
			// Parsed JSON objects get an "object " prefix, so an assertion can tell a `JSONObject`
			// apart from a raw string reply; a null reply shows as "null".
			public void onData(Object data) { calls.add(name + ":" + (data instanceof JSONObject ? "object " + data : data)); }
			public void onFailure(Throwable e, String url) { calls.add(name + " failed: " + e.getMessage()); }
		};
	}

	@Test
	public void urlsAreBuiltAndChecked() throws Exception {
		Hashtable<String, String> info = new Hashtable<>();
		info.put("nick", "a b&c");
		// The space becomes "+" and "&" becomes "%26". The pair is led by "&", so it can follow
		// parameters already in the query; null info gives an empty string.
		assertEquals("&nick=a+b%26c", ConfigRequest.buildUserInfoParams(info));
		assertEquals("", ConfigRequest.buildUserInfoParams(null));
		// The one-argument form rejects a URL with a space by returning null. Passing false
		// percent-encodes the space as %20 instead; surrounding blanks are trimmed.
		assertNull(NetworkRequest.normalizeUrl("http://h.example/a b"));
		assertEquals("http://h.example/a%20b", NetworkRequest.normalizeUrl("http://h.example/a b", false));
		assertEquals("http://h.example/x", NetworkRequest.normalizeUrl(" http://h.example/x "));
		new File(folder, "ads.adserver.example/t").mkdirs();
		write("ads.adserver.example/t/a.html", "A");
		new NetworkRequest(activity, "ads.adserver.example/t/a.html", listener("bare"));
		// An empty URL is answered with `onData(null)`, not a failure, and the spaced one fails
		// with its message. Both come back before the bare path, which needs a real round trip.
		new NetworkRequest(activity, "", listener("empty"));
		new NetworkRequest(activity, "http://h.example/a b", listener("spaced"));
		await(() -> calls.size() == 3);
		assertEquals(Arrays.asList("empty:null", "spaced failed: The URL has spaces within it, which is illegal", "bare:A"), calls);
		// Only the bare path is sent, and it gains the http scheme.
		assertEquals(Arrays.asList("GET " + URL + "a.html"), requests);
	}

	@Test
	public void cancelStopsRetriesAndOfflineOrUntypedRequestsAreNotSent() throws Exception {
		// With false as the last argument the request waits for `initiate()`. The XML request
		// below passes true and runs without that call.
		NetworkRequest retried = new NetworkRequest(activity, URL + "later.html", listener("retried"), "TEXT", false);
		retried.retryEnabled = true;
		retried.initiate();
		// later.html is never written, so this reply cannot succeed; with retries on, that failure
		// must not reach the listener.
		await(0, () -> requests.size() == 1);
		settle(0, 300);
		retried.cancel();
		// Advances the main looper past one retry delay; after `cancel()`, no second GET may go
		// out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(retried.retryDelaySeconds + 1));
		settle(0, 300);
		assertEquals(1, requests.size());
		assertEquals("a retrying request reports no failure", Collections.emptyList(), calls);

		new NetworkRequest(activity, URL + "a.xml", listener("xml"), "XML", true);
		settle(10, 300);
		// The XML type is refused before anything is sent, so the request count stays at one.
		assertEquals(Arrays.asList("xml failed: Unsupported content type"), calls);
		assertEquals(1, requests.size());
		calls.clear();

		// Marks every network disconnected. The next request fails with "No connectivity" and
		// never reaches the server.
		for (NetworkInfo network : ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		new NetworkRequest(activity, URL + "a.html", listener("offline"));
		settle(10, 300);
		assertEquals(Arrays.asList("offline failed: No connectivity"), calls);
		assertEquals(1, requests.size());
	}

	@Test
	public void jsonRepliesMustBeObjectsAndCancelledRequestsStaySilent() throws Exception {
		new File(folder, "ads.adserver.example/t").mkdirs();
		String[][] replies = { { "object", "{\"a\":1}" }, { "array", "[1]" }, { "broken", "{\"a\":" }, { "empty", "" } };
		for (String[] reply : replies) {
			write("ads.adserver.example/t/" + reply[0] + ".json", reply[1]);
			// Only a JSON object survives parsing: an array and broken JSON both arrive as null,
			// and an empty body arrives as an empty string.
			new JsonRequest(activity, URL + reply[0] + ".json", listener(reply[0]), true, false);
		}
		// Cancelled right after construction, so no "cancelled" line may ever appear, even after
		// settling.
		new NetworkRequest(activity, URL + "object.json", listener("cancelled")).cancel();
		await(() -> calls.size() == 4);
		settle(10, 300);
		// Replies can finish in any order, so they are sorted before comparing.
		Collections.sort(calls);
		assertEquals(Arrays.asList("array:null", "broken:null", "empty:", "object:object {\"a\":1}"), calls);
		assertTrue(requests.contains("GET " + URL + "object.json"));
	}
}
