package com.ralsadex.adsystem;

import static com.ralsadex.adsystem.TestAdServer.APP;
import static com.ralsadex.adsystem.TestAdServer.ldp;
import static com.ralsadex.adsystem.TestAdServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ralsadex.adsystem.core.AdGifPowerImageView;

import java.awt.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

	private TestAdServer server;
	private Activity activity;
	private int completed;
	private int errors;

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
		AdView view = new AdView(new AdConfigure(activity, 320, 180, "spot1", playByTurn, "banner", APP));
		view.setAdViewLoadListener(new AdView.AdViewLoadListener() {
			public void loadCompleted(AdView ad) {
				completed++;
			}

			public void loadError(AdView ad) {
				errors++;
			}
		});
		view.loadAd();
		waitFor(() -> completed + errors > 0);
		return view;
	}

	@Test
	public void loadsAndShowsAnImageAd() throws Exception {
		String ldp = ldp("P", "url", "http://example.com/");
		server.reply(server.image("m1", "a.png", TestAdServer.png(40, 30, Color.RED), ldp));

		AdView view = load(false);

		assertEquals(1, completed);
		ImageView inner = (AdGifPowerImageView) view.getInnerView();
		BitmapDrawable shown = (BitmapDrawable) inner.getDrawable();
		assertEquals(40, shown.getBitmap().getWidth());
		assertEquals("m1", view.getAdContent().mAdMaterialId);
		assertEquals(ldp, view.getAdContent().mAdLdp);
		assertEquals(1, server.count("/m/a.png"));
		assertTrue(server.adRequest.getPath().startsWith("/ad?ao=1^l=spot1^app=" + APP + "^"));
		waitFor(() -> server.count("/pvm/m1^app=" + APP + "^n=1") == 1);
	}
}
