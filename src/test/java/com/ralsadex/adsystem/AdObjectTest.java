/*
 * Tests AdObject against a local TestAdServer on a Robolectric activity. Each test sets the
 * server's reply, loads an ad spot and waits for a listener callback, then checks the callbacks,
 * the server's request counts, the cached files and the exposure database. The cases cover
 * material download and md5 checks, default and content clicks, offline exposure counting and date
 * ranges.
 */
package com.ralsadex.adsystem;

import static com.ralsadex.adsystem.TestAdServer.APP;
import static com.ralsadex.adsystem.TestAdServer.ldp;
import static com.ralsadex.adsystem.TestAdServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralsadex.adsystem.click.DefaultClickEvent;
import com.ralsadex.adsystem.database.AdInforDatabase;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdObjectTest {

	private TestAdServer server;
	private Activity activity;
	/**
	 * Volatile so the polling in waitFor sees counts set from whatever thread runs the listener.
	 */
	private volatile int completed;
	private volatile int errors;

	@Before
	public void setUp() throws Exception {
		server = new TestAdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private AdObject load(String adType) throws Exception {
		// Reset before each load so the wait below ends on this load's callback, not an earlier
		// one.
		completed = errors = 0;
		AdObject ad = new AdObject(new AdConfigure(activity, 320, 180, "spot1", false, adType, APP));
		ad.setListener(new AdObject.AdLoadListener() {
			public void loadCompleted(AdObject adObject) {
				completed++;
			}

			public void loadError() {
				errors++;
			}
		});
		ad.loadAd();
		waitFor(() -> completed + errors > 0);
		return ad;
	}

	@Test
	public void completesATextItemWithoutRequestingMaterial() throws Exception {
		server.reply(server.text("t1", "Hello"));
		AdObject ad = load("banner");
		assertEquals(1, completed);
		assertEquals("Hello", ad.getAdContentList().get(0).getAdText());
		// A text item needs no material, so no /m/ request is made.
		assertEquals(0, server.count("/m/"));
	}

	@Test
	public void performClickRunsTheDefaultEventAfterAFailedLoadAndTheContentsAfterALoad() throws Exception {
		int[] runs = new int[1];
		server.adStatus = 500;
		AdObject failed = load("banner");
		failed.setDefaultClickEvent(DefaultClickEvent.builder(() -> runs[0]++, "default"));
		// After a failed load, a click runs the default event.
		failed.performClick();
		assertEquals(1, runs[0]);

		server.adStatus = 200;
		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), ldp("P", "url", "http://example.com/")));
		AdObject loaded = load("banner");
		loaded.setDefaultClickEvent(DefaultClickEvent.builder(() -> runs[0]++, "default"));
		loaded.performClick();
		// With an ldp, the click opens its url and the default event is not run again, so the
		// count stays 1.
		assertEquals(1, runs[0]);
		assertEquals("http://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());

		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), null));
		load("banner").performClick();
		assertEquals(1, runs[0]);
		// Without an ldp, the click does nothing at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void bootExposuresAreCountedOfflineAndSentWithTheNextOnlineShow() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), null));
		AdObject ad = load(AdConfigure.BOOT_ADTYPE);
		AdInforDatabase db = new AdInforDatabase(activity);

		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, each exposure is only counted in the database under the boot ad type.
		ad.uploadPVLog(0);
		ad.uploadPVLog(0);
		assertEquals(2, db.getAdExposureTimes(AdConfigure.BOOT_ADTYPE));
		assertEquals(0, server.count("/pvm/"));

		shadowOf(cm).setActiveNetworkInfo(online);
		// The online show sends the two stored exposures plus this one: one PVM with n=3, three
		// PVTPM requests, and the stored count back to 0.
		ad.uploadPVLog(0);
		assertEquals(0, db.getAdExposureTimes(AdConfigure.BOOT_ADTYPE));
		waitFor(() -> server.count("/pvm/m1^app=" + APP + "^n=3") == 1 && server.count("/tpm/m1") == 3);
	}

	@Test
	public void loadsAndReportsWithoutAnAdType() throws Exception {
		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), null));
		AdObject ad = load(null);
		assertEquals(1, completed);
		ad.uploadPVLog(0);
		waitFor(() -> server.count("/pvm/m1^app=" + APP + "^n=1") == 1);
		// Appending a byte breaks the cached file's md5, so the next load meets changed material.
		FileOutputStream cached = new FileOutputStream(new File(activity.getCacheDir(), "adsystem/spot1^a.png"), true);
		cached.write(1);
		cached.close();
		load(null);
		// The load still completes after the cached file changed, even with no ad type.
		assertEquals(1, completed);
	}

	@Test
	public void otherExposuresSendTheShownItemsLogs() throws Exception {
		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), null),
				server.image("m2", "b.png", TestAdServer.png(8, 8, Color.BLUE), null));
		AdObject ad = load("banner");
		ad.uploadPVLog(1);
		// Index 1 selects the second item, so only m2's logs go out.
		waitFor(() -> server.count("/pvm/m2^app=" + APP + "^n=1") == 1 && server.count("/tpm/m2") == 1);
		assertEquals(0, server.count("/pvm/m1"));
	}

	@Test
	public void cachedMaterialIsDownloadedOnlyWhenItsMd5Changed() throws Exception {
		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), null));
		load("banner");
		load("banner");
		// completed is 1 after the second load, so a sum of 2 means a.png was downloaded only
		// once.
		assertEquals(2, completed + server.count("/m/a.png"));

		FileOutputStream cached = new FileOutputStream(new File(activity.getCacheDir(), "adsystem/spot1^a.png"), true);
		cached.write(1);
		cached.close();
		load("banner");
		assertEquals(1, completed);
		// The altered file is downloaded again, which makes the second request.
		assertEquals(2, server.count("/m/a.png"));

		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), null).put("md5", "0"));
		load("banner");
		assertEquals(1, errors);
		// With an md5 that no download can match, the count goes from 2 to 5: three attempts, then
		// loadError.
		assertEquals(5, server.count("/m/a.png"));
	}

	@Test
	public void itemsOutsideTheirDatesAreNotDownloadedExceptForBootAds() throws Exception {
		JSONObject past = new JSONObject().put("start_date", "2000-01-01").put("end_date", "2000-12-31");
		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), null)
				.put("date_range", new JSONArray().put(past)));
		load("banner");
		// An item whose only date range has ended is skipped before download, so nothing is cached
		// and the load fails.
		assertEquals(1, errors);
		assertEquals(0, server.count("/m/a.png"));
		assertFalse(new File(activity.getCacheDir(), "adsystem/spot1^a.png").exists());

		load(AdConfigure.BOOT_ADTYPE);
		// Boot ads ignore the range and download the material.
		assertEquals(1, completed);
		assertEquals(1, server.count("/m/a.png"));
	}
}
