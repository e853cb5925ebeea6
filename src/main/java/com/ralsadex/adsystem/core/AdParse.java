/*
 * Converts a JSON response holding an "ad" object into an AdsInformation. Top-level scalar keys
 * are copied onto that object, and each element of the "content" array becomes an AdsContent. Each
 * AdsContent in turn holds a list of AdExpiryDate objects, each with its own AdExpiryTime list,
 * and a list of AdSpotPvtpm objects. Every key is optional and checked with has() before it is
 * read, so an absent key leaves its setter uncalled. Each copied value is logged through SelfLog
 * right after it is set, and a JSONException anywhere stops parsing and returns whatever was
 * filled so far.
 */
package com.ralsadex.adsystem.core;

import com.ralsadex.adsystem.database.SelfLog;
import com.ralsadex.adsystem.info.AdExpiryDate;
import com.ralsadex.adsystem.info.AdExpiryTime;
import com.ralsadex.adsystem.info.AdSpotPvtpm;
import com.ralsadex.adsystem.info.AdsContent;
import com.ralsadex.adsystem.info.AdsInformation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdParse {

	private final static String TAG = "AdParse";
	/**
	 * Holds the object being built. It is replaced with a fresh instance at the start of each
	 * parseAdInformation call, so objects returned by earlier calls are not altered by later ones.
	 */
	private AdsInformation mAdsInformation;

	/**
	 * Never returns null: malformed input, or input without an "ad" key, still yields an
	 * AdsInformation with only its default values.
	 */
	public AdsInformation parseAdInformation(String resultString) {
		mAdsInformation = new AdsInformation();
		SelfLog.show(TAG, "parseAdInformation() in  ~~~~~~~~~~~~~~~ ");
		
		try {
			// Text that is not a JSON object throws JSONException here, so the returned object has
			// no fields set.
			JSONObject mJsonAdResult = new JSONObject(resultString);		
		// Without an "ad" key the method returns the empty object, and any other top-level keys
		// are ignored.
		if(mJsonAdResult.has("ad")){
			JSONObject mJsonAd = mJsonAdResult.getJSONObject("ad");			
			if (mJsonAd.has("class")) {
			mAdsInformation.setAdsClass(mJsonAd.getString("class"));
			SelfLog.show(TAG, "if (mJsonAd.has(class)) out  ~~~~~"
					+ mAdsInformation.getAdsClass());
			}
			if (mJsonAd.has("pid")) {
			mAdsInformation.setAdID(mJsonAd.getString("pid"));
			SelfLog.show(TAG, "if (mJsonAd.has(pid)) out  ~~~~~"
					+ mAdsInformation.getAdID());
			}
			if (mJsonAd.has("interval")) {
			// getInt accepts a JSON number or a numeric string. Any other value throws
			// JSONException, which skips every field that would have been read after it.
			mAdsInformation.setAdsShowInterval(mJsonAd.getInt("interval"));
			SelfLog.show(TAG, "if (mJsonAd.has(interval)) out  ~~~~~"
					+ mAdsInformation.getAdsShowInterval());
			}
			if (mJsonAd.has("location")) {
			mAdsInformation.setAdLocation(mJsonAd.getInt("location"));
			SelfLog.show(TAG, "if (mJsonAd.has(location)) out  ~~~~~"
					+ mAdsInformation.getAdLocation());
			}
			if (mJsonAd.has("left")) {
			mAdsInformation.setAdLeft(mJsonAd.getInt("left"));
			SelfLog.show(TAG, "if (mJsonAd.has(left)) out  ~~~~~"
					+ mAdsInformation.getAdLeft());
			}
			if (mJsonAd.has("top")) {
			mAdsInformation.setAdTop(mJsonAd.getInt("top"));
			SelfLog.show(TAG, "if (mJsonAd.has(top)) out  ~~~~~"
					+ mAdsInformation.getAdTop());
			}
			if (mJsonAd.has("content")) {
			// getJSONArray throws if "content" is not an array, in which case no content list is
			// set at all.
			JSONArray mJsonContentArray = mJsonAd.getJSONArray("content");
			ArrayList<AdsContent> mAdsContentList = new ArrayList<AdsContent>();
			// Elements are kept in array order. An element that is not a JSON object throws and
			// discards the whole list built so far, because the list is attached only after the
			// loop ends.
			for (int i = 0; i < mJsonContentArray.length(); i++) {
				SelfLog.show(TAG,
						"if (mJsonContentArray.length() ~~~~~ "
								+ mJsonContentArray.length() + "  i=== " + i);
				JSONObject mJsonContent = mJsonContentArray.getJSONObject(i);
				// Each element gets its own AdsContent even when none of its keys are recognised,
				// so on success the list has exactly one entry per array element.
				AdsContent mAdsContentObject = new AdsContent();
				if (mJsonContent.has("mid")) {
					mAdsContentObject
							.setAdMaterialId(mJsonContent.getString("mid"));
					SelfLog.show(TAG, "if (JsonContent.has(mid)) out  ~~~~~"
							+ mAdsContentObject.getAdMaterialId());
				}
				if (mJsonContent.has("md5")) {
					mAdsContentObject.setAdMD5(mJsonContent.getString("md5"));
					SelfLog.show(TAG, "if (JsonContent.has(md5)) out  ~~~~~"
							+ mAdsContentObject.getAdMD5());
				}
				if (mJsonContent.has("key")) {
					mAdsContentObject.setAdKey(mJsonContent.getString("key"));
					SelfLog.show(TAG, "if (JsonContent.has(key)) out  ~~~~~"
							+ mAdsContentObject.getAdKey());
				}
				if (mJsonContent.has("width")) {
					mAdsContentObject.setAdWidth(mJsonContent.getInt("width"));
					SelfLog.show(TAG, "if (JsonContent.has(width)) out  ~~~~~"
							+ mAdsContentObject.getAdWidth());
				}
				if (mJsonContent.has("height")) {
					mAdsContentObject.setAdHeight(mJsonContent.getInt("height"));
					SelfLog.show(TAG, "if (JsonContent.has(height)) out  ~~~~~"
							+ mAdsContentObject.getAdHeight());
				}

				// date_range nests two levels: each entry becomes an AdExpiryDate, and its
				// optional time_range array becomes that date's AdExpiryTime list. For example,
				// [{start_date, end_date, time_range:[{start_time, end_time}, {start_time,
				// end_time}]}] yields one date holding two times.
				if (mJsonContent.has("date_range")) {
					JSONArray mJsonDateArray = mJsonContent.getJSONArray("date_range");
					ArrayList<AdExpiryDate> mAdExpiryDateList = new ArrayList<AdExpiryDate>();
					for (int index = 0; index < mJsonDateArray.length(); index++) {
						SelfLog.show(TAG,"if (mJsonDateArray.length() ~~~~~ "
										+ mJsonDateArray.length()+ "  index=== " + index);
						JSONObject mJsonDate = mJsonDateArray.getJSONObject(index);
						AdExpiryDate mAdExpiryDateObject = new AdExpiryDate();
						if (mJsonDate.has("start_date")) {
							mAdExpiryDateObject.setAdStartDate(mJsonDate.getString("start_date"));
							SelfLog.show(TAG,"if (mJsonDate.has(start_date)) out  ~~~~~"
											+ mAdExpiryDateObject.getAdStartDate());
						}
						if (mJsonDate.has("end_date")) {
							mAdExpiryDateObject.setAdEndDate(mJsonDate.getString("end_date"));
							SelfLog.show(TAG,"if (mJsonDate.has(end_date)) out  ~~~~~"+ mAdExpiryDateObject.getAdEndDate());
						}	
		
        // For a date without time_range, setAdExpiryTimeList is never called, so that date keeps
        // whatever default list AdExpiryTime's owner class gives it.
        if (mJsonDate.has("time_range")) {
   		 JSONArray mJsonTimeArray = mJsonDate.getJSONArray("time_range");
   		 ArrayList<AdExpiryTime> mAdExpiryTimeList = new ArrayList<AdExpiryTime>();
   		 for (int in = 0; in < mJsonTimeArray.length(); in++) {
   			 SelfLog.show(TAG,"if (mJsonTimeArray.length() ~~~~~ "+ mJsonTimeArray.length()+ "  in=== " + in);
   			 JSONObject mJsonTime = mJsonTimeArray.getJSONObject(in);	
   			 
   			 AdExpiryTime mAdExpiryTimeObject = new AdExpiryTime();
   			 if(mJsonTime.has("start_time")){
   			 mAdExpiryTimeObject.setAdStartTime(mJsonTime.getString("start_time"));
   			 SelfLog.show(TAG,"if (mJsonTime.has(start_time)) out  ~~~~~"+ mAdExpiryTimeObject.getAdStartTime());
   			 }
   			 if(mJsonTime.has("end_time")){
   			 mAdExpiryTimeObject.setAdEndTime(mJsonTime.getString("end_time"));
   			 SelfLog.show(TAG,"if (mJsonTime.has(end_time)) out  ~~~~~"+ mAdExpiryTimeObject.getAdEndTime());
   			 }   
   			 
   			 mAdExpiryTimeList.add(mAdExpiryTimeObject);
   		 }
   		 // The time list is attached only after its loop completes, so a bad time entry loses the
   		 // whole list for this date and also aborts the enclosing loops.
   		 mAdExpiryDateObject.setAdExpiryTimeList(mAdExpiryTimeList);
   	    }
						mAdExpiryDateList.add(mAdExpiryDateObject);
					}
					mAdsContentObject.setAdExpiryDateList(mAdExpiryDateList);
				}
		
				
				if (mJsonContent.has("title")) {
					mAdsContentObject.setAdTitle(mJsonContent.getString("title"));
					SelfLog.show(TAG,"if (mJsonContent.has(title)) out  ~~~~~"
							+ mAdsContentObject.getAdTitle());
				}	
				if (mJsonContent.has("type")) {
					mAdsContentObject.setAdType(mJsonContent.getString("type"));
					SelfLog.show(TAG,"if (mJsonContent.has(type)) out  ~~~~~"
							+ mAdsContentObject.getAdType());
				}	
				if (mJsonContent.has("src")) {
					mAdsContentObject.setAdMaterialUrl(mJsonContent.getString("src"));
					SelfLog.show(TAG,"if (mJsonContent.has(src)) out  ~~~~~"
							+ mAdsContentObject.getAdMaterialUrl());
				}		
				if (mJsonContent.has("txt")) {
					mAdsContentObject.setAdText(mJsonContent.getString("txt"));
					SelfLog.show(TAG,"if (mJsonContent.has(txt)) out  ~~~~~"
							+ mAdsContentObject.getAdText());
				}	
				if (mJsonContent.has("position")) {
					mAdsContentObject.setAdPosition(mJsonContent.getString("position"));
					SelfLog.show(TAG,"if (mJsonContent.has(position)) out  ~~~~~"
							+ mAdsContentObject.getAdPosition());
				}			
				// length, show_time, show_num and show_interval are read as ints, while the other
				// content keys are read as strings.
				if (mJsonContent.has("length")) {
					mAdsContentObject.setAdsLength(mJsonContent.getInt("length"));
					SelfLog.show(TAG,"if (mJsonContent.has(length)) out  ~~~~~"
							+ mAdsContentObject.getAdsLength());
				}			
				if (mJsonContent.has("show_time")) {
					mAdsContentObject.setAdShowTime(mJsonContent.getInt("show_time"));
					SelfLog.show(TAG,"if (mJsonContent.has(show_time)) out  ~~~~~"
							+ mAdsContentObject.getAdShowTime());
				}			
				if (mJsonContent.has("show_num")) {
					mAdsContentObject.setAdShowNum(mJsonContent.getInt("show_num"));
					SelfLog.show(TAG,"if (mJsonContent.has(show_num)) out  ~~~~~"
							+ mAdsContentObject.getAdShowNum());
				}		
				if (mJsonContent.has("show_interval")) {
					mAdsContentObject.setAdShowInterval(mJsonContent.getInt("show_interval"));
					SelfLog.show(TAG,"if (mJsonContent.has(show_interval)) out  ~~~~~"
							+ mAdsContentObject.getAdShowInterval());
				}		
				if (mJsonContent.has("show_mode")) {
					mAdsContentObject.setAdShowMode(mJsonContent.getString("show_mode"));
					SelfLog.show(TAG,"if (mJsonContent.has(show_mode)) out  ~~~~~"
							+ mAdsContentObject.getAdShowMode());
				}		
				if (mJsonContent.has("ldp")) {
					mAdsContentObject.setLdp(mJsonContent.getString("ldp"));
					SelfLog.show(TAG,"if (mJsonContent.has(ldp)) out  ~~~~~"
							+ mAdsContentObject.getLdp());
				}		
				if (mJsonContent.has("pvm")) {
					mAdsContentObject.setAdPvm(mJsonContent.getString("pvm"));
					SelfLog.show(TAG,"if (mJsonContent.has(pvm)) out  ~~~~~"
							+ mAdsContentObject.getAdPvm());
				}		
				
				// pvtpm is an array of objects, each carrying its own "pvtpm" key. An entry
				// lacking that key still adds an empty AdSpotPvtpm, which keeps list positions
				// aligned with the JSON array.
				if (mJsonContent.has("pvtpm")) {
					 JSONArray mJsonPvtpmArray = mJsonContent.getJSONArray("pvtpm");
					 ArrayList<AdSpotPvtpm> mAdPvtpmList = new ArrayList<AdSpotPvtpm>();
					 for (int m = 0; m < mJsonPvtpmArray.length(); m++) {
						 SelfLog.show(TAG,"if (mJsonPvtpmArray.length() ~~~~~ "+ mJsonPvtpmArray.length()+ "  m=== " + m);
						 JSONObject mJsonPvtpm = mJsonPvtpmArray.getJSONObject(m);	
						 
						 AdSpotPvtpm mAdPvtpmObject = new AdSpotPvtpm();
						 if(mJsonPvtpm.has("pvtpm")){
							 mAdPvtpmObject.setAdPvtpm(mJsonPvtpm.getString("pvtpm"));
							 SelfLog.show(TAG,"if (mJsonPvtpm.has(pvtpm)) out  ~~~~~"+ mAdPvtpmObject.getAdPvtpm());
						 }	
           			 
						 mAdPvtpmList.add(mAdPvtpmObject);
					 }
					 mAdsContentObject.setAdPvtpmList(mAdPvtpmList);
				}		
				if (mJsonContent.has("clickm")) {
					mAdsContentObject.setAdClickm(mJsonContent.getString("clickm"));
					SelfLog.show(TAG,"if (mJsonContent.has(clickm)) out  ~~~~~"
							+ mAdsContentObject.getAdClickm());
				}		
				if (mJsonContent.has("clicktpm")) {
					mAdsContentObject.setAdClicktpm(mJsonContent.getString("clicktpm"));
					SelfLog.show(TAG,"if (mJsonContent.has(clicktpm)) out  ~~~~~"
							+ mAdsContentObject.getAdClicktpm());
				}		
				if (mJsonContent.has("ext1")) {
					mAdsContentObject.setExtent1(mJsonContent.getString("ext1"));
					SelfLog.show(TAG,"if (mJsonContent.has(ext1)) out  ~~~~~"
							+ mAdsContentObject.getExtent1());
				}		
				if (mJsonContent.has("ext2")) {
					mAdsContentObject.setExtent2(mJsonContent.getString("ext2"));
					SelfLog.show(TAG,"if (mJsonContent.has(ext2)) out  ~~~~~"
							+ mAdsContentObject.getExtent2());
				}			
				// The content object is added only after all of its keys have been read, so an
				// exception part-way through an element leaves that element out.
				mAdsContentList.add(mAdsContentObject);
			}
				// Set once, after the loop, so an exception in any element drops the entire
				// content list, not just that element.
				mAdsInformation.setAdsContentList(mAdsContentList);		
			}	
			
		}

		} catch (JSONException e) {
			// The error is only printed, so the caller cannot tell a failed parse from a response
			// that simply lacked fields.
			e.printStackTrace();
		}
		return mAdsInformation;
	}

}
