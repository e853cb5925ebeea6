/*
 * Wraps android Log so each tag is the caller's class name plus a shared suffix; isShow gates info
 * output, while errors always log.
 */
package com.ralsadex.adsystem.database;

import android.util.Log;

/**
 * 供开发使用，log统一管理输出。
 */
public class SelfLog {
	
	/**
	 * Public and mutable, so any caller can switch off show() globally.
	 */
	public static boolean isShow = true;
	
	public static String TAG = "----AdSystem";
	/**
	 * log输出
	 * @param className 调用方的类名，作为log标签前缀
	 * @param logContent log内容
	 */
	public static void show(String className, String logContent){
		if (isShow) {
			Log.i(className + TAG, logContent);
		}
	}

	public static void showError(String className, String logContent) {

		Log.e(className + TAG, logContent);
	}
	
}
