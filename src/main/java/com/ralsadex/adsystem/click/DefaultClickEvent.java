/*
 * Click action for the default ad that just runs a caller-supplied Runnable; it has no landing
 * page, so parseJson always succeeds, and no click log is uploaded.
 */
package com.ralsadex.adsystem.click;

/**
 * Click event that runs a given Runnable
 * 
 *
 */
public class DefaultClickEvent extends ClickEvent {

	private Runnable mRun;
	private String mActivityName;

	private DefaultClickEvent(Runnable r, String activityName) {

		super(null);
		this.mRun = r;
		this.mActivityName = activityName;
	}

	public static DefaultClickEvent builder(Runnable r, String activityName) {

		return new DefaultClickEvent(r, activityName);
	}

	@Override
	protected final boolean parseJson() {

		return true;
	}

	@Override
	public final void run() {

		if (mRun != null) {
			
			mRun.run();
		}

	}

	@Override
	public final String getActivityName() {

		return mActivityName;
	}

}
