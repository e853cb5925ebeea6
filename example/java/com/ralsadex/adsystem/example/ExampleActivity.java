/*
 * Builds a screen with a status line, loads one ad spot through AdView, and on completion shows
 * the ad's own view, or on failure an ImageView of the default picture. Either view gets a click
 * listener that hands the tap back to AdView. The default ad and the load listener are set before
 * loadAd, and the AdView is destroyed along with the activity.
 */
package com.ralsadex.adsystem.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.adsystem.AdConfigure;
import com.ralsadex.adsystem.AdView;
import com.ralsadex.adsystem.click.DefaultClickEvent;

/**
 * An app's screen with one ad spot: it shows the ad server's image ad, or its own default picture
 * when no ad could be loaded.
 */
public class ExampleActivity extends Activity {

	static final String AD_ID = "image";

	LinearLayout mLayout;
	TextView mStatus;
	AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayout = new LinearLayout(this);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mStatus = new TextView(this);
		mStatus.setText("Loading the ad");
		// The status text stays child 0, so the ad view added later is child 1, which ExampleHost
		// waits for.
		mLayout.addView(mStatus);
		setContentView(mLayout);

		mAdView = new AdView(new AdConfigure(this, 640, 360, AD_ID, false, "banner", getPackageName()));
		mAdView.setDefaultAd(android.R.drawable.ic_menu_gallery, DefaultClickEvent.builder(new Runnable() {
			public void run() {
				mStatus.setText("The default ad was clicked");
			}
		}, null));
		mAdView.setAdViewLoadListener(new AdView.AdViewLoadListener() {
			public void loadCompleted(AdView ad) {
				mStatus.setText("Ad shown");
				show(ad.getInnerView());
			}

			public void loadError(AdView ad) {
				mStatus.setText("No ad could be loaded: showing the default picture");
				ImageView picture = new ImageView(ExampleActivity.this);
				picture.setImageResource(ad.getDefaultAd());
				show(picture);
			}
		});
		mAdView.loadAd();
	}

	private void show(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// AdView decides whether the tap runs the default click event or the loaded ad's
				// action.
				mAdView.viewIsClicked();
			}
		});
		mLayout.addView(view);
	}

	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}
}
