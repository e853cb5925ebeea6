/*
 * A MockWebServer stands in for the ad backend during tests, and its constructor points
 * AdUtil.SERVER_PATH_PROPERTY at its /ad url. Tests build items with image() and text(), pass them
 * to reply(), then run the code under test and check hits with count(). Requests are answered on
 * the server's own thread, while the test thread sets reply and adStatus and reads paths, so those
 * fields are volatile or locked. The server must be built before the code reads the property, and
 * shut down after the test.
 */
package com.ralsadex.adsystem;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralsadex.adsystem.core.AdUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server of the tests: answers the ad request (/ad?...) with {@link #reply}, serves the
 * material files, answers every other GET with an empty 200, and records each request's path.
 */
class TestAdServer {

	static final String APP = "com.example.app";

	final MockWebServer server = new MockWebServer();
	final List<String> paths = new ArrayList<String>();
	/**
	 * Keyed by the exact request path, "/m/" plus the file name. A path with a query string never
	 * matches.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	volatile RecordedRequest adRequest;
	volatile String reply = "{}";
	volatile int adStatus = 200;

	TestAdServer() throws IOException {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				synchronized (paths) {
					paths.add(path);
				}
				// getPath includes the query, so only ad requests that carry parameters take this
				// branch. A bare "/ad" gets the empty 200.
				if (path.startsWith("/ad?")) {
					adRequest = request;
					return new MockResponse().setResponseCode(adStatus).setBody(reply);
				}
				byte[] data = files.get(path);
				// Unknown paths, such as the tracking urls, get an empty 200 so their pings
				// succeed.
				return data == null ? new MockResponse() : new MockResponse().setBody(new Buffer().write(data));
			}
		});
		server.start();
		// Set only after start(), because the url needs the port the server bound.
		System.setProperty(AdUtil.SERVER_PATH_PROPERTY, url("/ad"));
	}

	String url(String path) {
		return server.url(path).toString();
	}

	/** How many requests have a path that starts with prefix. */
	int count(String prefix) {
		synchronized (paths) {
			int n = 0;
			for (String p : paths) {
				// Counting is by prefix: "/pvm/" counts every item's PV ping, and "/pvm/m1" also
				// counts "/pvm/m10".
				n += p.startsWith(prefix) ? 1 : 0;
			}
			return n;
		}
	}

	/** A solid PNG of the given size. */
	static byte[] png(int width, int height, Color color) throws IOException {
		// TYPE_INT_RGB has no alpha channel, so any alpha in color is dropped.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * An image item served at /m/file, with its md5 as the server computes it, its PV and click
	 * logs under /pvm/, /tpm/, /clickm/ and /clicktpm/ followed by mid, and the given ldp.
	 */
	JSONObject image(String mid, String file, byte[] data, String ldp) throws JSONException {
		files.put("/m/" + file, data);
		String src = url("/m/" + file);
		// The md5 uses the same key "k" that tracked() writes, together with the byte length and
		// the full served url.
		return tracked(mid, ldp).put("type", "I").put("src", src).put("length", data.length)
				.put("md5", AdUtil.md5(mid, data.length, src, "k"));
	}

	/** A text item whose md5 covers its length and no url. */
	JSONObject text(String mid, String txt) throws JSONException {
		return tracked(mid, null).put("type", "T").put("txt", txt).put("length", 0)
				.put("md5", AdUtil.md5(mid, 0, null, "k"));
	}

	private JSONObject tracked(String mid, String ldp) throws JSONException {
		// With a null ldp, org.json removes the key instead of storing null, so text items carry
		// no "ldp" field.
		return new JSONObject().put("mid", mid).put("key", "k").put("ldp", ldp)
				.put("pvm", url("/pvm/" + mid))
				.put("pvtpm", new JSONArray().put(new JSONObject().put("pvtpm", url("/tpm/" + mid))))
				.put("clickm", url("/clickm/" + mid)).put("clicktpm", url("/clicktpm/" + mid));
	}

	void reply(JSONObject... items) throws JSONException {
		JSONArray content = new JSONArray();
		for (JSONObject item : items) {
			content.put(item);
		}
		// pid is always "p1", and no "interval" is sent.
		reply = new JSONObject().put("ad", new JSONObject().put("pid", "p1").put("content", content)).toString();
	}

	/**
	 * Takes key/value pairs, so ldp("web", "url", "x") gives {"ldpType":"web","url":"x"}. An odd
	 * count of keyValues throws at keyValues[i + 1].
	 */
	static String ldp(String type, String... keyValues) throws JSONException {
		JSONObject ldp = new JSONObject().put("ldpType", type);
		for (int i = 0; i < keyValues.length; i += 2) {
			ldp.put(keyValues[i], keyValues[i + 1]);
		}
		return ldp.toString();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// idle() runs the tasks posted to the main looper, which Robolectric does not run by
			// itself. The sleep gives the server and worker threads time between checks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	void shutdown() throws IOException {
		server.shutdown();
	}
}
