/*
 * Opens an ad's landing page in an external browser. The constructor reads "url" from the JSON in
 * mLdp. run() launches only http or https URLs, notifies the listener, and then always uploads
 * both click logs.
 */
package com.ralsadex.adsystem.click;

import android.content.Intent;
import android.net.Uri;

import com.ralsadex.adsystem.AdConfigure;
import com.ralsadex.adsystem.core.AdsUploadClickLog;
import com.ralsadex.adsystem.database.SelfLog;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBrowserClickEvent extends ClickEvent {
	private static final String TAG = "WebBrowserClickEvent";
	private String mUrl;

	public WebBrowserClickEvent(String ldp) {
		super(ldp);
		parseJson();
	}

	@Override
	protected boolean parseJson() {
		try {
			JSONObject jsonObj = new JSONObject(mLdp);
			mUrl = jsonObj.getString("url");
			SelfLog.show(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			SelfLog.show(TAG, "url " + mUrl);
			SelfLog.show(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void run() {
		// The prefix check runs on the untrimmed string, so a URL with leading whitespace is
		// rejected; trim() only removes trailing whitespace before parsing.
		if (mUrl != null && (mUrl.startsWith("http://") || mUrl.startsWith("https://"))) {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl.trim()));
			// NEW_TASK is needed because mContext may not be an Activity.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(it);
			if (mAppAdListener != null) {
				mAppAdListener.onActivityStart(it);
			}
		}
		// Unlike the media-play event, both logs are uploaded even when the URL was rejected and
		// nothing was launched.
		new AdsUploadClickLog.Builder(mContext, mClickm, mPackageName).build();
		new AdsUploadClickLog.Builder(mContext, mClicktpm, mPackageName).build();
	}

	@Override
	public String getActivityName() {
		return AdConfigure.ACTIVITY_NAME_BROWSER;
	}
}
