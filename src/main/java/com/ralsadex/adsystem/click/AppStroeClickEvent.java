/*
 * Click action that sends the user to an app store page for an application id read from the
 * landing-page JSON, then uploads both click logs. The constructor parses the JSON at once, so the
 * id is set before run.
 */
package com.ralsadex.adsystem.click;

import android.content.Intent;

import com.ralsadex.adsystem.core.AdUtil;
import com.ralsadex.adsystem.core.AdsUploadClickLog;
import com.ralsadex.adsystem.database.SelfLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * application Store Click 
 *
 */
public class AppStroeClickEvent extends ClickEvent {

	private static final String TAG = "AppStroeClickEvent";
	
	private String mAppID;
	
	public AppStroeClickEvent(String ldp) {
		
		super(ldp);
		
		parseJson();
	}

	@Override
	protected boolean parseJson() {
		
		try {
			JSONObject jsonObj = new JSONObject(mLdp);
			
			// getString throws when "appid" is missing; parseJson then returns false and mAppID
			// stays null, which run still passes to AdUtil.startAppStore.
			mAppID = jsonObj.getString("appid");
				
			SelfLog.show(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			SelfLog.show(TAG, "appid " + mAppID);
			SelfLog.show(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void run() {
		
		SelfLog.show(TAG,"mAppID   " + mAppID);
		
		Intent intent = AdUtil.startAppStore(mAppID,mContext);
		// The listener hears only about an intent AdUtil actually returned; both click logs below
		// are uploaded either way.
		if (mAppAdListener != null && intent != null) {
			
			mAppAdListener.onActivityStart(intent);
		}
		
		new AdsUploadClickLog.Builder(mContext,mClickm,mPackageName).build();
		new AdsUploadClickLog.Builder(mContext,mClicktpm,mPackageName).build();
		
			
	}

	@Override
	public String getActivityName() {
		return "com.ralsadex.appmarket2.ActivityDetail";
	}

}
