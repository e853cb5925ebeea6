/*
 * Click action that opens a named activity of another app when that app is installed, and
 * otherwise sends the user to the app store. The landing-page JSON supplies the package, the
 * activity class and the store id, which the constructor parses at once. run picks the path from
 * whether the package manager knows the package, and both paths end by uploading the two click
 * logs. The constructor is protected, so instances come from ClickEvent.builder.
 */
package com.ralsadex.adsystem.click;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ralsadex.adsystem.core.AdUtil;
import com.ralsadex.adsystem.core.AdsUploadClickLog;
import com.ralsadex.adsystem.database.SelfLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * application Click 
 *
 */
public class ApplicationClickEvent extends ClickEvent {

	private static final String TAG = "ApplicationClickEvent";
	
	private String mPackagename;
	private String mActivity;
	private String mAppID;
	
	protected ApplicationClickEvent(String ldp) {
		super(ldp);
		
		parseJson();
	}

	@Override
	protected boolean parseJson() {
		try {
			// The three keys are read in order; a missing key throws, leaves that field and the
			// later ones null and makes parseJson return false.
			JSONObject jsonObj = new JSONObject(mLdp);
			
			mPackagename = jsonObj.getString("package");
			mActivity = jsonObj.getString("activity");
			mAppID = jsonObj.getString("appid");
			
			SelfLog.show(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			SelfLog.show(TAG, "packagename " + mPackagename);
			SelfLog.show(TAG, "activity " + mActivity);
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
		
		// Start the target app if installed, otherwise open it in the app store
		
		PackageInfo packageInfo = null;

		try {
			// NameNotFoundException is caught and leaves packageInfo null, which selects the app
			// store path below.
			packageInfo = mContext.getPackageManager().getPackageInfo(
					mPackagename, 0);

		} catch (PackageManager.NameNotFoundException e1) {

			e1.printStackTrace();
		}
		
		SelfLog.show(TAG, "packageInfo " + packageInfo);
		
		if (packageInfo == null) {
			
				Intent it = AdUtil.startAppStore(mAppID, mContext);
				if (mAppAdListener != null && it != null) {
					
					mAppAdListener.onActivityStart(it);
				}
		} else {
			try {

				Intent intent = new Intent();
				
				String activity = mPackagename + "." + mActivity;
				
				SelfLog.show(TAG, "activity " + activity);
				
				// mActivity is passed as the class name, so it must be the fully qualified
				// activity name; the joined string above is used only for the log.
				intent.setComponent(new ComponentName(mPackagename, mActivity));
				
				intent.setAction(Intent.ACTION_MAIN);
				
				// FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// If the launch throws, the catches below skip the listener call, but the click
				// logs after this block are still uploaded.
				mContext.startActivity(intent);
				
				if (mAppAdListener != null && intent != null) {
					
					mAppAdListener.onActivityStart(intent);
				}

			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		SelfLog.show(TAG, "mPackageName=========> " + mPackageName);
		SelfLog.show(TAG, "mClickm=========> " + mClickm);
		
		new AdsUploadClickLog.Builder(mContext, mClickm, mPackageName).build();
		new AdsUploadClickLog.Builder(mContext, mClicktpm, mPackageName).build();
	}

	@Override
	public String getActivityName() {
		
		return mActivity;
	}

}
