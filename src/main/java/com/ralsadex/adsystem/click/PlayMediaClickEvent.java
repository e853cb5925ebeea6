/*
 * Turns a click on a media-play ad into an Android VIEW intent for video. The constructor reads
 * the "url" field from the landing-page JSON in mLdp. run() starts a player for that URL, tells
 * the listener, and then uploads two click logs.
 */
package com.ralsadex.adsystem.click;

import android.content.Intent;
import android.net.Uri;

import com.ralsadex.adsystem.AdConfigure;
import com.ralsadex.adsystem.core.AdsUploadClickLog;
import com.ralsadex.adsystem.database.SelfLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayMediaClickEvent extends ClickEvent {
	private static final String TAG = "PlayMediaClickEvent";
	private String mUrl;
	protected PlayMediaClickEvent(String ldp) {
		super(ldp);
		// The parse result is ignored, so if the JSON or its "url" key is bad, mUrl stays null and
		// the error only goes to the stack trace.
		parseJson();
	}
	@Override
	protected boolean parseJson() {
		try {
			JSONObject jsonObj = new JSONObject(mLdp);
			mUrl = jsonObj.getString("url");
			
			SelfLog.show(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			SelfLog.show(TAG, "url "+mUrl);
			SelfLog.show(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void run() {
		try {
			Intent it = new Intent();
			it.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(mUrl);
			it.setDataAndType(uri, "video/*");
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(it);

			if (mAppAdListener != null &&it!=null) {
				mAppAdListener.onActivityStart(it);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Returning here skips both click-log uploads, so they are sent only when
			// startActivity returned without throwing, for example when a player was found.
			return;
		}
		// One upload is built for each tracking value, first mClickm and then mClicktpm.
		new AdsUploadClickLog.Builder(mContext, mClickm, mPackageName).build();
		new AdsUploadClickLog.Builder(mContext, mClicktpm, mPackageName).build();
	}
	
	@Override
	public String getActivityName() {
		return AdConfigure.ACTIVITY_NAME_MEDIAPLAYER;
	}
}
