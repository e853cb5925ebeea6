/*
 * Holds the parameters of one ad slot: the slot's size, ad id, rotation flag, type, package name,
 * media number, two classification strings and content type. Each constructor stores the values it
 * is given and then calls obtainResolution, which reads the default display's pixel size through
 * the context's WindowManager. A context must be passed for that call to work. Fields a
 * constructor does not take keep their defaults: false for isPlayByTurn and null for the strings.
 * Callers can overwrite every value afterwards through the setters.
 */
package com.ralsadex.adsystem;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

/**
 * description 参数设置 (1)packagename (2)context(3)width(4)height(5)adId
 * (6)isPlayByTurn
 */

public class AdConfigure {
	
	/**
	 * Read during construction to find the screen size. Also handed out through getContext for
	 * database access, network checks and click events.
	 */
	private Context mContext;

	//广告宽和高
	private int width = 0;
	private int height = 0;
	
	//屏幕分辨率
	private int screenWidth = 0;
	/**
	 * Filled from the default display by obtainResolution. The setters below can override these
	 * values, and changing the context does not refresh them.
	 */
	private int screenHeight = 0;
	
	//原始广告ID
	private String adId;
	//轮训播放
	private boolean isPlayByTurn = false;
	//广告类型   
	private String adType;
	//内部APK的包名
	private String packageName;
	//MediaNumber,媒体唯一标识
	private String admn;
	//Classify: 广告分类
	private String c1;
	/**
	 * Only the eleven-argument constructor sets c1 and c2, so any other constructor leaves them
	 * null. They are exposed as getAdClass and getAdContent.
	 */
	private String c2;
	//Content Type广告类型
	private String cType;
	
	/**
	 * AdObject compares this value with adType to choose the boot-ad path, and also uses it as the
	 * key for stored exposure counts and PVM urls.
	 */
	public static final String BOOT_ADTYPE = "boot";
	public static final String ACTIVITY_NAME_PICTUREVIEWER = "activity_name_pictureviewer";
	public static final String ACTIVITY_NAME_MEDIAPLAYER = "activity_name_mediaplayer";
	public static final String ACTIVITY_NAME_BROWSER = "activity_name_browser";



	// 参数设置
	public AdConfigure(Context context, int width, int height, String adId,
                       boolean isPlayByTurn, String adType, String packageName, String admn, String c1,String c2,String cType) {
		super();
		this.mContext = context;
		this.width = width;
		this.height = height;
		this.adId = adId;
		this.isPlayByTurn = isPlayByTurn;
		this.adType = adType;
		this.packageName = packageName;
		this.admn = admn;
		this.c1= c1;
		this.c2=c2;
		this.cType = cType;
		// This call must come after mContext is assigned, because obtainResolution dereferences
		// it.
		obtainResolution();
	}
	
	public AdConfigure(Context context, int width, int height, String adId,
                       boolean isPlayByTurn, String adType, String packageName,String admn,String cType) {
		super();
		this.mContext = context;
		this.width = width;
		this.height = height;
		this.adId = adId;
		this.isPlayByTurn = isPlayByTurn;
		this.adType = adType;
		this.packageName = packageName;
		this.admn = admn;
		this.cType = cType;
		obtainResolution();
	}

	public AdConfigure(Context context, int width, int height, String adId,
                       boolean isPlayByTurn, String adType, String packageName) {
		super();
		this.mContext = context;
		this.width = width;
		this.height = height;
		this.adId = adId;
		this.isPlayByTurn = isPlayByTurn;
		this.adType = adType;
		this.packageName = packageName;
		obtainResolution();
	}

	public AdConfigure(Context context, int width, int height, String adId,
                       boolean isPlayByTurn) {
		super();
		this.mContext = context;
		this.width = width;
		this.height = height;
		this.adId = adId;
		this.isPlayByTurn = isPlayByTurn;
		obtainResolution();
	}

	public AdConfigure(Context context, int width, int height, String adId) {
		super();
		this.mContext = context;
		this.width = width;
		this.height = height;
		this.adId = adId;
		obtainResolution();
	}
	
	/**
	 * Display.getWidth and getHeight report the default display's size in pixels. This method runs
	 * only from the constructors.
	 */
	private void obtainResolution() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight= display.getHeight();
	}

	/**
	 * Replacing the context does not re-run obtainResolution, so the screen size keeps the value
	 * read from the first context.
	 */
	public void setContext(Context context) {
		this.mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public void setAdId(String id) {
		this.adId = id;
	}

	public String getAdId() {
		return adId;
	}

	public void setPlayByTurn(boolean value) {
		this.isPlayByTurn = value;
	}

	public boolean getPlayByTurn() {
		return isPlayByTurn;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public String getAdType() {
		return adType;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setAdmn(String admn) {
		this.admn = admn;
	}

	public String getAdmn() {
		return admn;
	}

	/**
	 * The setAdClass and getAdClass pair stores c1, and the setAdContent and getAdContent pair
	 * below stores c2.
	 */
	public void setAdClass(String c1) {
		this.c1 = c1;
	}

	public String getAdClass() {
		return c1;
	}

	public void setAdContent(String c2) {
		this.c2 = c2;
	}

	public String getAdContent() {
		return c2;
	}

	public void setAdContentType(String cType) {
		this.cType = cType;
	}

	public String getAdContentType() {
		return cType;
	}

	public void setScreenWidth(int value){
		this.screenWidth = value;
	}
	
	public int getScreenWidth(){
		return screenWidth;
	}
	
	public void setScreenHeight(int value){
		this.screenHeight = value;
	}
	
	public int getScreenHeight(){
		return screenHeight;
	}

}
