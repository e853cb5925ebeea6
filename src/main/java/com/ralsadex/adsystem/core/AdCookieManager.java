/*
 * Reads seven named cookie values from private SharedPreferences on each call and joins the set
 * ones, in a fixed order, into one Cookie header string. A single instance is kept per application
 * context.
 */
package com.ralsadex.adsystem.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsadex.adsystem.info.AdCookieInfo;

/**
 * Builds the Cookie header of the ad request from the AdCookieInfo values kept in the app's
 * SharedPreferences, each under its own name.
 */
public class AdCookieManager {

	private static final String PREFS_NAME = "ad_cookie";
	private static AdCookieManager sInstance;

	private Context mContext;

	private AdCookieManager(Context context) {
		mContext = context;
	}

	/**
	 * One per process, that is per application context.
	 */
	public static synchronized AdCookieManager getInstance(Context c) {
		// A call with a different application context replaces the instance, so it never reads the
		// preferences of an older context.
		if (sInstance == null || sInstance.mContext != c.getApplicationContext()) {
			sInstance = new AdCookieManager(c.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * The set values as "name=value" joined with "; ", or null when none is set.
	 */
	public String getCookies() {
		SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		AdCookieInfo info = new AdCookieInfo();
		info.setCuv(sp.getString("cuv", null));
		info.setCduv(sp.getString("cduv", null));
		info.setPuv(sp.getString("puv", null));
		info.setSuv(sp.getString("suv", null));
		info.setCf(sp.getString("cf", null));
		info.setSdf(sp.getString("sdf", null));
		info.setMzid(sp.getString("mzid", null));
		StringBuilder sb = new StringBuilder();
		append(sb, "cuv", info.getCuv());
		append(sb, "cduv", info.getCduv());
		append(sb, "puv", info.getPuv());
		append(sb, "suv", info.getSuv());
		append(sb, "cf", info.getCf());
		append(sb, "sdf", info.getSdf());
		append(sb, "mzid", info.getMzid());
		// For example, with only cuv=u1 and mzid=z9 stored, the result is "cuv=u1; mzid=z9".
		return sb.length() == 0 ? null : sb.toString();
	}

	private static void append(StringBuilder sb, String name, String value) {
		if (value != null) {
			// The separator is written only before the second and later pairs.
			sb.append(sb.length() == 0 ? "" : "; ").append(name).append('=').append(value);
		}
	}
}
