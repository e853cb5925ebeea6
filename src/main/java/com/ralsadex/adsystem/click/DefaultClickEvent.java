package com.ralsadex.adsystem.click;

/**
 * Click event that runs a given Runnable
 * 
 *
 */
public class DefaultClickEvent extends ClickEvent {

	private Runnable mRun;
	private String mActivityName;

	private DefaultClickEvent(Runnable r, String n) {

		super(null);
		this.mRun = r;
		this.mActivityName = n;
	}

	public static DefaultClickEvent builder(Runnable r, String n) {

		return new DefaultClickEvent(r, n);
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
