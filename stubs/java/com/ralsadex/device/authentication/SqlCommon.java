/*
 * Stand-in for the device's sign-in store, which ships only with the device's firmware: each value
 * is read through the given resolver from Settings.System under a key named like the method, null
 * when it is not set.
 */
package com.ralsadex.device.authentication;

import android.content.ContentResolver;
import android.provider.Settings;

public class SqlCommon {

	public SqlCommon() {
	}

	public static String getDeviceid(ContentResolver resolver) {
		return Settings.System.getString(resolver, "deviceid");
	}

	public static String getToken(ContentResolver resolver) {
		return Settings.System.getString(resolver, "token");
	}

	public static String getDidtoken(ContentResolver resolver) {
		return Settings.System.getString(resolver, "didtoken");
	}

	public static String getHuanid(ContentResolver resolver) {
		return Settings.System.getString(resolver, "huanid");
	}

	public static String getDum(ContentResolver resolver) {
		return Settings.System.getString(resolver, "dum");
	}

	public static String getDeviceModel(ContentResolver resolver) {
		return Settings.System.getString(resolver, "devicemodel");
	}
}
