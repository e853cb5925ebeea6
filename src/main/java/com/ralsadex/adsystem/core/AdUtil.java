/*
 * Holds process-wide statics set by InitAd (app id and screen size) and the helpers the ad system
 * shares. These cover the server address, network and user-agent values, the material cache folder
 * and its cleanup, database cleanup per ad type, downscaled image decoding, starting the app store
 * or a picture viewer, and downloading a file. getNewImage depends on InitAd having run first,
 * since it scales to the stored screen size.
 */
package com.ralsadex.adsystem.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.ralsadex.adsystem.AdConfigure;
import com.ralsadex.adsystem.database.AdInforDatabase;
import com.ralsadex.adsystem.database.SelfLog;
import com.ralsadex.adsystem.info.AdsContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 工具类 Keeps the app id and the screen size given by InitAd, and holds the file, network and
 * activity helpers the ad system shares.
 */
public class AdUtil {

	private static final String TAG = "AdUtil";

	/**
	 * Java system property that names the ad server's address; without it a server on this machine
	 * is asked.
	 */
	public static final String SERVER_PATH_PROPERTY = "adsystem.server";
	/**
	 * Used whenever the system property is unset; the property is read again on each
	 * getAdsServerPath call, so it can be changed at runtime.
	 */
	private static final String DEFAULT_SERVER_PATH = "http://127.0.0.1:8765/ad";

	// 缓存物料的目录名
	private static final String CACHE_DIR_NAME = "adsystem";
	private static final String APP_STORE_PACKAGE = "com.ralsadex.appmarket2";

	private static String sAppID;
	private static int sScreenWidth;
	private static int sScreenHeight;

	public static void InitAd(String packageName, int screenWidth, int screenHeight) {
		sAppID = packageName;
		sScreenWidth = screenWidth;
		sScreenHeight = screenHeight;
	}

	public static String getAppID() {
		return sAppID;
	}

	public static String getAdsServerPath() {
		return System.getProperty(SERVER_PATH_PROPERTY, DEFAULT_SERVER_PATH);
	}

	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getUserAgentString(Context c) {
		AdUserAgent ua = new AdUserAgent();
		// The content resolver is read before any getter below. The values are joined into one
		// header line of the form brand/version (browser; key=value; ...).
		ua.getContentResolver(c);
		return ua.getClientBrand() + "/" + ua.getSystemVersion() + " (" + ua.getBrowserVersion()
				+ "; clienttype=" + ua.getClientType() + "; clientid=" + ua.getClientID()
				+ "; huanid=" + ua.getHuanID() + "; did=" + ua.getDid()
				+ "; usertoken=" + ua.getUserToken() + "; devicetoken=" + ua.getDeviceToken() + ")";
	}

	public static String md5(String id, int length, String url, String key) {
		try {
			// Hashes id, length, url and key concatenated into one UTF-8 string; each digest byte
			// becomes two lower-case hex digits, giving 32 characters.
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest((id + length + url + key).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			SelfLog.showError(TAG, "md5 " + e);
			return "";
		}
	}

	/**
	 * The folder of cached material; null when it does not exist and create is false.
	 */
	public static String getAppCacheDir(Context c, boolean create) {
		File dir = new File(c.getCacheDir(), CACHE_DIR_NAME);
		if (create) {
			dir.mkdirs();
		}
		// Null here also covers a failed mkdirs, so callers must check the result.
		return dir.isDirectory() ? dir.getAbsolutePath() : null;
	}

	public static String lastPathComponent(String url) {
		// Everything after the last slash; a url without a slash is returned whole.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * Deletes the cached files of this ad id ("adId^name") except those of the contents in keep;
	 * with keep null, all of them.
	 */
	public static void deleteFile(AdConfigure configure, ArrayList<AdsContent> keep) {
		String dir = getAppCacheDir(configure.getContext(), false);
		if (dir == null) {
			return;
		}
		String prefix = configure.getAdId() + "^";
		for (File f : new File(dir).listFiles()) {
			// Files of other ad ids are always kept. For ad id spot1 with keep holding a.png,
			// spot1^a.png stays, while spot1^b.png and the spot1 files of any dropped content are
			// deleted.
			boolean kept = !f.getName().startsWith(prefix);
			for (int i = 0; keep != null && i < keep.size(); i++) {
				kept |= f.getName().equals(prefix + keep.get(i).getAdsFileName());
			}
			if (!kept) {
				SelfLog.show(TAG, "deleteFile " + f.getName());
				f.delete();
			}
		}
	}

	/**
	 * Removes what the database holds for the configuration's ad type; the exposure count too when
	 * deleteExposure is true.
	 */
	public static void deleteDatabase(AdConfigure configure, boolean deleteExposure) {
		if (configure.getAdType() == null) {
			return; // nothing is kept under a missing ad type
		}
		AdInforDatabase db = new AdInforDatabase(configure.getContext());
		// The pvm keys are read before deletePvmItem so that their pvtpm items can still be found
		// and removed.
		for (String pvm : db.getAdSpotInfoList(configure.getAdType())) {
			db.deletePvtpmItem(pvm);
		}
		db.deletePvmItem(configure.getAdType());
		if (deleteExposure) {
			db.deleteAdExposureItem(configure.getAdType());
		}
	}

	public static String getCurrDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String getCurrTime() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	/**
	 * Decodes the image file, scaled down by powers of two until it fits the screen given to
	 * InitAd.
	 */
	public static Bitmap getNewImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the dimensions, no pixels, so the sample size can be chosen before the real
		// decode.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Halves until both sides fit. A 4000x3000 image on a 1920x1080 screen tries sample 2
		// (2000 wide, still too big) and then 4 (1000x750), so it decodes at 4. With no screen
		// size stored, the sample stays 1.
		while (sScreenWidth > 0 && sScreenHeight > 0
				&& (options.outWidth / sample > sScreenWidth || options.outHeight / sample > sScreenHeight)) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Intent startAppStore(String appId, Context c) {
		Intent intent = new Intent();
		// An explicit component for the app store's detail activity, started as a new task since
		// the context passed in may not be an activity.
		intent.setComponent(new ComponentName(APP_STORE_PACKAGE, APP_STORE_PACKAGE + ".ActivityDetail"));
		intent.putExtra("appid", appId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return startActivity(intent, c);
	}

	public static Intent startPicViewer(String path, Context c) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return startActivity(intent, c);
	}

	private static Intent startActivity(Intent intent, Context c) {
		try {
			c.startActivity(intent);
			return intent;
		} catch (RuntimeException e) { // 无此Activity，或 file:// 地址被系统拒绝
			SelfLog.showError(TAG, "startActivity " + e);
		}
		return null;
	}

	/**
	 * Downloads url into the app's files folder under path's file name; true when the whole body
	 * was saved.
	 */
	public static boolean downLoadPicture(String url, String path, Context c) {
		// Only the file name of path is used, so the file lands directly in the files folder and
		// overwrites any earlier file with that name.
		File out = new File(c.getFilesDir(), new File(path).getName());
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			long expected = connection.getContentLengthLong();
			long written = 0;
			InputStream in = connection.getInputStream();
			FileOutputStream fo = new FileOutputStream(out);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				fo.write(buffer, 0, len);
				written += len;
			}
			fo.close();
			in.close();
			SelfLog.show(TAG, "downLoadPicture " + out + " " + written);
			// A missing Content-Length gives -1, which accepts whatever arrived. With 5000 bytes
			// announced and 4096 read, the result is false.
			return expected < 0 || written == expected;
		} catch (IOException e) {
			SelfLog.showError(TAG, "downLoadPicture " + e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
