/*
 * Holds one time-of-day window as start and end strings, which AdsContent.isExpiryRight compares
 * lexically with the current time.
 */
package com.ralsadex.adsystem.info;

public class AdExpiryTime {
	private String mAdStartTime;
	private String mAdEndTime;

	public void setAdStartTime(String startTime) {
		mAdStartTime = startTime;
	}

	public String getAdStartTime() {
		return mAdStartTime;
	}

	public void setAdEndTime(String endTime) {
		mAdEndTime = endTime;
	}

	public String getAdEndTime() {
		return mAdEndTime;
	}
}
