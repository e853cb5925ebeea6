/*
 * Wraps a single pvtpm string for an ad unit's pvtpm list.
 */
package com.ralsadex.adsystem.info;

public class AdSpotPvtpm {
	private String mAdPvtpm;

	public void setAdPvtpm(String pvtpm) {
		mAdPvtpm = pvtpm;
	}

	public String getAdPvtpm() {
		return mAdPvtpm;
	}
}
