/*
 * Runs as its own thread to report exposures and passes each final url to send. send makes a
 * single GET and only logs the status or the failure; AdsUploadClickLog reuses send.
 */
package com.ralsadex.adsystem.core;

import android.content.Context;

import com.ralsadex.adsystem.database.SelfLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 曝光日志上报 A PVM (the ad server's own counter) gets the app id and the count appended; a
 * third-party PVTPM url is requested as it is, once for each exposure counted.
 */
public class AdsUploadPVLog extends Thread {

	private static final String TAG = "AdsUploadPVLog";

	private String mUrl;
	private String mAppId;
	private int mTimes;
	private boolean isPvm;

	public AdsUploadPVLog(Context context, String url, String appId, int times, boolean isPvm) {
		mUrl = url;
		mAppId = appId;
		mTimes = times;
		this.isPvm = isPvm;
	}

	@Override
	public void run() {
		if (mUrl == null || mUrl.equals("")) {
			return;
		}
		// With url .../pvm/m1, app A and 3 times, a PVM makes one request to .../pvm/m1^app=A^n=3,
		// while a PVTPM url is requested three times unchanged. With times of 0, no PVTPM request
		// is sent.
		if (isPvm) {
			send(mUrl + "^app=" + mAppId + "^n=" + mTimes);
		} else {
			for (int i = 0; i < mTimes; i++) {
				send(mUrl);
			}
		}
	}

	/**
	 * One GET of url; the reply's body is not read.
	 */
	static void send(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(10000);
			// getResponseCode is what actually sends the request and waits for the reply.
			SelfLog.show(TAG, "send " + url + " ==> " + connection.getResponseCode());
		} catch (IOException e) {
			SelfLog.showError(TAG, "send " + url + " " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
