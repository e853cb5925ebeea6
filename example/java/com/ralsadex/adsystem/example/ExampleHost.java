/*
 * Drives ExampleActivity under Robolectric as a demo. It pumps the main looper until the ad or the
 * default picture is added, prints the status, the shown view and the loaded content, taps the
 * view once and reports the activity the tap started.
 */
package com.ralsadex.adsystem.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.adsystem.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host that runs ExampleActivity under Robolectric: starts it, lets its main looper run until
 * the ad shows (or 20 s pass), taps the ad once and prints what the screen shows and what the tap
 * started.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	@Test
	public void run() throws Exception {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		long end = System.currentTimeMillis() + 20000;
		// Two children means the status line plus the shown view. The looper is idled so posted
		// load callbacks run, and the short sleep gives the loading threads time, bounded by the
		// 20000 ms deadline.
		while (activity.mLayout.getChildCount() < 2 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("screen: " + activity.mStatus.getText());
		// Neither callback ran in time, so there is nothing to tap.
		if (activity.mLayout.getChildCount() < 2) {
			return;
		}
		View ad = activity.mLayout.getChildAt(1);
		System.out.println("view: " + ad.getClass().getName());
		if (ad instanceof ImageView) {
			Drawable d = ((ImageView) ad).getDrawable();
			System.out.println("picture: " + (d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth()
					+ "x" + ((BitmapDrawable) d).getBitmap().getHeight() : String.valueOf(d)));
		} else if (ad instanceof TextView) {
			System.out.println("text: " + ((TextView) ad).getText());
		}
		AdView.AdContent content = activity.mAdView.getAdContent();
		if (content != null) {
			System.out.println("ad content: mid=" + content.mAdMaterialId + " ldp=" + content.mAdLdp);
		}
		// The tap goes through the listener set in show; idling then runs whatever it posted
		// before the started intent is read.
		ad.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("tap started: " + (started == null ? "nothing" : started.getAction() + " " + started.toUri(0)));
		System.out.println("screen: " + activity.mStatus.getText());
		Thread.sleep(1000); // the click logs go out on their own threads
		// Destroying the controller runs onDestroy, which destroys the AdView.
		controller.pause().stop().destroy();
	}
}
