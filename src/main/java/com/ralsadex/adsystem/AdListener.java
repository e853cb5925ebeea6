package com.ralsadex.adsystem;

import android.content.Intent;

/**
 * description 广告监听类
 */

public interface AdListener {
	/**
	 * onRefreshAd reports which ad is now shown by its index.
	 */
	void onReceiveAd(); // 广告加载成功
	void onFailedToReceiveAd(); // 广告加载失败
	void onRefreshAd(int i); // 切换广告时的回调 int i代表第几个广告
	public void onActivityStart(Intent intent); // 启动Activity时的回调
}
