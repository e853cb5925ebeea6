/*
 * Describes one ad slot: its class, id, request interval, location, left and top values, and the
 * list of AdsContent units that can be shown in it. The getters return the stored objects
 * directly, so changes made through a returned list are seen by every holder of this object.
 */
package com.ralsadex.adsystem.info;

import java.util.ArrayList;

/**
 * 广告具体位的信息和广告单元信息描述
 *
 */
public class AdsInformation {
	private String mAdsClass;
    private String mAdID;
    private int    mAdsRequestInterval;
    private ArrayList<AdsContent> mAdsContentList = new ArrayList<AdsContent>();
    private int mAdLocation;
	
	private int  mAdLeft;
	private int  mAdTop;
	

	public void setAdsClass(String adsClass) {
		this.mAdsClass = adsClass;
	}

	public String getAdsClass() {
		return mAdsClass;
	}
	
	
	public String getAdID() {
		return mAdID;
	}

	public void setAdID(String id) {
		this.mAdID = id;
	}
	
	/**
	 * This getter and its setter read and write mAdsRequestInterval; there is no separate
	 * show-interval field.
	 */
	public int getAdsShowInterval() {
        return mAdsRequestInterval;
    }

    public void setAdsShowInterval(int interval) {
        mAdsRequestInterval = interval;
    }

    public int getAdLocation() {
		return mAdLocation;
	}

	public void setAdLocation(int adLocation) {
		this.mAdLocation = adLocation;
	}
	
	
	public int getAdLeft() {
		return mAdLeft;
	}

	public void setAdLeft(int left) {
		mAdLeft = left;
	}

	public int getAdTop() {
		return mAdTop;
	}

	public void setAdTop(int top) {
		mAdTop = top;
	}
	

	public ArrayList<AdsContent> getAdsContentList() {
		return mAdsContentList;
	}

	public void setAdsContentList(ArrayList<AdsContent> mAdsContentItemList) {
		this.mAdsContentList = mAdsContentItemList;
	}
	
}
