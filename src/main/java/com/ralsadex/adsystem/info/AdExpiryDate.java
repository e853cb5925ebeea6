/*
 * Describes one date window for an ad: start and end date strings plus the time-of-day windows
 * that apply inside it, which AdsContent.isExpiryRight tests against the current date and time.
 */
package com.ralsadex.adsystem.info;

import java.util.ArrayList;

public class AdExpiryDate {
    private String mAdStartDate;
    private String mAdEndDate;
    /**
     * An empty list makes AdsContent.isExpiryRight accept the whole day for this date window.
     */
    private ArrayList<AdExpiryTime> mAdExpiryTimeList = new ArrayList<AdExpiryTime>();

    public void setAdStartDate(String startDate) {
        mAdStartDate = startDate;
    }

    public String getAdStartDate() {
        return mAdStartDate;
    }

    public void setAdEndDate(String endDate) {
        mAdEndDate = endDate;
    }

    public String getAdEndDate() {
        return mAdEndDate;
    }

    public ArrayList<AdExpiryTime> getAdExpiryTimeList() {
        return mAdExpiryTimeList;
    }

    public void setAdExpiryTimeList(ArrayList<AdExpiryTime> mAdExpiryTimeItemList) {
        this.mAdExpiryTimeList = mAdExpiryTimeItemList;
    }

}
