/*
 * Sends one click-log request, the url with ^app= and the package appended, on a fresh thread for
 * each build call; nothing is sent for a missing url.
 */
package com.ralsadex.adsystem.core;

import android.content.Context;

/**
 * 点击日志上报
 */
public class AdsUploadClickLog {

	public static class Builder {

		private String mUrl;
		private String mPackageName;

		public Builder(Context context, String url, String packageName) {
			mUrl = url;
			mPackageName = packageName;
		}

		/**
		 * Sends the click log on a background thread; nothing for a null or empty url.
		 */
		public void build() {
			if (mUrl == null || mUrl.equals("")) {
				return;
			}
			new Thread() {
				@Override
				public void run() {
					AdsUploadPVLog.send(mUrl + "^app=" + mPackageName);
				}
			}.start();
		}
	}
}
