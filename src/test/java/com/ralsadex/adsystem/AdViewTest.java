/*
 * Tests AdView end to end against TestAdServer on a Robolectric activity. The cases cover loading
 * and showing image and text ads, failure paths and the cache, default clicks, and timed rotation.
 * They also cover each click action type (browser, app store, app start, picture viewer, dialog,
 * media) with its click logs, and the request's path, User-Agent and Cookie headers. The load
 * helpers wait for either listener callback, so the counters must be reset between loads within
 * one test.
 */
package com.ralsadex.adsystem;

import static com.ralsadex.adsystem.TestAdServer.APP;
import static com.ralsadex.adsystem.TestAdServer.ldp;
import static com.ralsadex.adsystem.TestAdServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.net.Uri;
import android.provider.Settings;
import android.tclwidget.TCLDLabel;
import android.widget.ImageView;

import com.ralsadex.adsystem.click.DefaultClickEvent;
import com.ralsadex.adsystem.core.AdGifPowerImageView;
import com.ralsadex.adsystem.core.AdTextView;

import java.awt.Color;
import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

	private TestAdServer server;
	private Activity activity;
	private int completed;
	private int errors;
	/**
	 * Captured inside loadCompleted to check that the content is already set when the callback
	 * runs.
	 */
	private AdView.AdContent contentOnLoad;

	@Before
	public void setUp() throws Exception {
		server = new TestAdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private AdView load(boolean playByTurn) throws Exception {
		return load(new AdConfigure(activity, 320, 180, "spot1", playByTurn, "banner", APP));
	}

	private AdView load(AdConfigure configure) throws Exception {
		AdView view = new AdView(configure);
		view.setAdViewLoadListener(new AdView.AdViewLoadListener() {
			public void loadCompleted(AdView ad) {
				completed++;
				contentOnLoad = ad.getAdContent();
			}

			public void loadError(AdView ad) {
				errors++;
			}
		});
		view.loadAd();
		// Waits until a callback has run; a caller that reuses completed or errors must zero them
		// first, or this returns at once.
		waitFor(() -> completed + errors > 0);
		return view;
	}

	@Test
	public void loadsAndShowsAnImageAd() throws Exception {
		String ldp = ldp("P", "url", "http://example.com/");
		server.reply(server.image("m1", "a.png", TestAdServer.png(40, 30, Color.RED), ldp));

		AdView view = load(false);

		assertEquals(1, completed);
		// The cast checks the inner view type, and the 40 pixel width shows the 40x30 picture was
		// shown at full width.
		ImageView inner = (AdGifPowerImageView) view.getInnerView();
		BitmapDrawable shown = (BitmapDrawable) inner.getDrawable();
		assertEquals(40, shown.getBitmap().getWidth());
		assertEquals("m1", view.getAdContent().mAdMaterialId);
		assertEquals(ldp, view.getAdContent().mAdLdp);
		assertEquals("m1", contentOnLoad.mAdMaterialId);
		assertEquals(1, server.count("/m/a.png"));
		// The request path joins its fields with ^ and begins with the spot id and the app.
		assertTrue(server.adRequest.getPath().startsWith("/ad?ao=1^l=spot1^app=" + APP + "^"));
		// Showing the ad sends one PVM exposure with n=1.
		waitFor(() -> server.count("/pvm/m1^app=" + APP + "^n=1") == 1);
	}

	@Test
	public void failedLoadsEndInLoadErrorAndKeepCachedMaterialOnlyOnServerErrors() throws Exception {
		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), null));
		load(false);
		File cached = new File(activity.getCacheDir(), "adsystem/spot1^a.png");
		assertTrue(cached.exists());

		server.adStatus = 500;
		completed = errors = 0;
		// A server error ends in loadError but leaves the cached file in place.
		load(false);
		assertEquals(1, errors);
		assertTrue(cached.exists());

		server.adStatus = 200;
		server.reply();
		errors = 0;
		// An empty reply also fails, and this time the cached material is deleted.
		load(false);
		assertEquals(1, errors);
		assertFalse(cached.exists());
	}

	@Test
	public void loadsAndFailsWithoutALoadListener() throws Exception {
		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), null));
		AdView view = new AdView(new AdConfigure(activity, 320, 180, "spot1", false, "banner", APP));
		view.loadAd();
		// Without a listener, the content is polled for instead. The later empty reply removes the
		// cached file, which the test shows by waiting for the file to disappear.
		waitFor(() -> view.getAdContent() != null);
		server.reply();
		view.loadAd();
		waitFor(() -> !new File(activity.getCacheDir(), "adsystem/spot1^a.png").exists());
	}

	@Test
	public void showsATextAdOnlyWhenItsMd5MatchesAndClicksItThrough() throws Exception {
		server.reply(server.text("t1", "Hello").put("ldp", ldp("P", "url", "http://example.com/t")));
		AdView view = load(false);
		assertEquals(1, completed);
		assertEquals("Hello", ((AdTextView) view.getInnerView()).getText().toString());
		waitFor(() -> server.count("/pvm/t1^app=" + APP + "^n=1") == 1);
		// Clicking opens the text ad's ldp url and sends its /clickm/ log.
		view.viewIsClicked();
		assertEquals("http://example.com/t", shadowOf(activity).getNextStartedActivity().getDataString());
		waitFor(() -> server.count("/clickm/t1^app=" + APP) == 1);

		completed = 0;
		server.reply(server.text("t2", "Wrong").put("md5", "0"));
		AdView wrong = new AdView(new AdConfigure(activity, 320, 180, "spot1", false, "banner", APP));
		wrong.loadAd();
		waitFor(() -> wrong.getInnerView() instanceof AdTextView);
		// With a mismatched md5, the text view is still put in place but left empty, and
		// loadCompleted is never called.
		assertEquals("", ((AdTextView) wrong.getInnerView()).getText().toString());
		assertEquals(0, completed);
	}

	@Test
	public void runsTheDefaultClickEventWhenNoAdLoaded() throws Exception {
		server.adStatus = 500;
		int[] runs = new int[1];
		AdView view = new AdView(new AdConfigure(activity, 320, 180, "spot1", false, "banner", APP));
		// The default event set here is the one viewIsClicked runs after the failed load.
		view.setDefaultAd(7, DefaultClickEvent.builder(() -> runs[0]++, "default"));
		view.setAdViewLoadListener(new AdView.AdViewLoadListener() {
			public void loadCompleted(AdView ad) {
			}

			public void loadError(AdView ad) {
				errors++;
			}
		});
		view.loadAd();
		waitFor(() -> errors > 0);
		view.viewIsClicked();
		assertEquals(1, runs[0]);
	}

	@Test
	public void rotatesItemsUntilDestroyed() throws Exception {
		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), null),
				server.image("m2", "b.png", TestAdServer.png(8, 8, Color.BLUE), null));
		AdView view = load(true);
		ImageView inner = (ImageView) view.getInnerView();
		assertEquals("m1", view.getAdContent().mAdMaterialId);

		// With play-by-turn set, the first item is still shown after 9 seconds and the second is
		// shown by 10. completed stays 1, so rotation does not repeat the callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals("m1", view.getAdContent().mAdMaterialId);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("m2", view.getAdContent().mAdMaterialId);
		assertEquals(1, completed);

		view.destroy();
		// After destroy, no further rotation happens: thirty more seconds leave the blue second
		// picture on the kept ImageView.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(Color.BLUE.getRGB(), ((BitmapDrawable) inner.getDrawable()).getBitmap().getPixel(0, 0));
	}

	/** Loads an image ad with the given ldp and clicks it. */
	private AdView click(String ldp) throws Exception {
		server.reply(server.image("m1", "a.png", TestAdServer.png(8, 8, Color.RED), ldp));
		AdView view = load(false);
		view.viewIsClicked();
		return view;
	}

	private void assertClickLogs() throws Exception {
		// Each click sends both a /clickm/ and a /clicktpm/ log for m1.
		waitFor(() -> server.count("/clickm/m1^app=" + APP) == 1 && server.count("/clicktpm/m1^app=" + APP) == 1);
	}

	@Test
	public void clickOpensTheBrowser() throws Exception {
		click(ldp("P", "url", "https://example.com/page"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/page", intent.getDataString());
		assertClickLogs();
	}

	@Test
	public void clickOpensTheAppStore() throws Exception {
		// Type D opens the app store detail activity with the ldp's appid as an extra.
		click(ldp("D", "appid", "42"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralsadex.appmarket2.ActivityDetail", intent.getComponent().getClassName());
		assertEquals("42", intent.getStringExtra("appid"));
		assertClickLogs();
	}

	@Test
	public void clickStartsTheAppWhenInstalledAndTheAppStoreWhenNot() throws Exception {
		String ldp = ldp("S", "package", "com.example.game", "activity", "com.example.game.Main", "appid", "42");
		click(ldp);
		// Type S with the package not installed falls back to the app store.
		assertEquals("com.ralsadex.appmarket2", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.game";
		shadowOf(activity.getPackageManager()).installPackage(info);
		// Reset so the helper's wait covers the second load instead of returning at once.
		completed = 0;
		click(ldp);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Once the package is installed, the named activity is started with ACTION_MAIN.
		assertEquals("com.example.game.Main", intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
	}

	@Test
	public void clickDownloadsTheLargePictureForAViewer() throws Exception {
		server.files.put("/big.png", TestAdServer.png(16, 16, Color.GREEN));
		click(ldp("B", "url", server.url("/big.png"), "viewtype", "1"));
		// The viewer starts only after the download finishes, so the test polls for it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("image/*", intent.getType());
		// The picture is saved under the material's file name a.png, not big.png, and its full
		// length is compared.
		File saved = new File(activity.getFilesDir(), "a.png");
		assertEquals(Uri.fromFile(saved), intent.getData());
		assertEquals(server.files.get("/big.png").length, saved.length());
		assertClickLogs();

		completed = 0;
		click(ldp("B", "url", server.url("/big.png")));
		// Without viewtype, nothing is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void clickShowsTheLargePictureInADialog() throws Exception {
		server.files.put("/big.png", TestAdServer.png(16, 16, Color.GREEN));
		click(ldp("B", "url", server.url("/big.png"), "viewtype", "0"));
		Dialog wait = ShadowDialog.getLatestDialog();
		// Type B with viewtype 0 first shows the wait dialog, then replaces it with another
		// showing dialog and dismisses the wait one.
		assertTrue(wait instanceof TCLDLabel);
		waitFor(() -> ShadowDialog.getLatestDialog() != wait);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(wait.isShowing());
	}

	@Test
	public void clickPlaysTheMedia() throws Exception {
		click(ldp("M", "url", "http://example.com/v.mp4"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("video/*", intent.getType());
		assertEquals("http://example.com/v.mp4", intent.getDataString());
		assertClickLogs();
	}

	@Test
	public void requestCarriesTheConfigurationUserAgentAndCookies() throws Exception {
		Settings.System.putString(activity.getContentResolver(), "deviceid", "dev-7");
		activity.getSharedPreferences("ad_cookie", Context.MODE_PRIVATE).edit()
				.putString("cuv", "u1").putString("mzid", "z9").commit();
		server.reply();
		// Uses the longer AdConfigure form, with play-by-turn true plus mn, c1, c2 and ct values;
		// the empty reply means the load needs no material.
		load(new AdConfigure(activity, 320, 180, "spot1", true, "banner", APP, "mn1", "c1v", "c2v", "img"));

		// The expected path shows the field order: spot, app, c1, c2, fr, ad type, version, width,
		// height, ct, and mn last.
		assertEquals("/ad?ao=1^l=spot1^app=" + APP + "^c1=c1v^c2=c2v^fr=1^adt=banner^ver=3.0.0^w=320^h=180^ct=img^mn=mn1",
				server.adRequest.getPath());
		// The device id stored in system settings under deviceid reaches the User-Agent as did.
		assertTrue(server.adRequest.getHeader("User-Agent").contains("did=dev-7"));
		// Only the two stored cookies appear, joined in AdCookieManager's fixed order.
		assertEquals("cuv=u1; mzid=z9", server.adRequest.getHeader("Cookie"));
	}

	@Test
	public void makesNoRequestWithoutANetwork() throws Exception {
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		load(false);
		assertEquals(1, errors);
		// Without a network, the load fails before any request reaches the server.
		assertNull(server.adRequest);
	}
}
