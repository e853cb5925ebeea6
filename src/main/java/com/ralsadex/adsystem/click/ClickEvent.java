/*
 * Base of the click actions attached to ad contents. builder reads the "ldpType" field of an ad's
 * landing-page JSON, picks the subclass for it, then hands the new event its context, the app id
 * from AdUtil and the two click log values that the subclasses upload in run. Each subclass parses
 * the rest of the JSON itself through parseJson, called from its constructor.
 */
package com.ralsadex.adsystem.click;

import android.content.Context;

import com.ralsadex.adsystem.AdListener;
import com.ralsadex.adsystem.core.AdUtil;
import com.ralsadex.adsystem.database.SelfLog;
import com.ralsadex.adsystem.info.AdsContent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClickEvent {
	
	private static final String TAG = "ClickEvent";
	
	protected String mLdp;
	
	protected Context mContext;
	
	protected AdListener mAppAdListener; 		// 相应的监听
	
	protected String mPackageName;
	
	/**
	 * Click log values copied from the ad content by builder; the subclasses upload one log per
	 * value on each run.
	 */
	protected String mClickm;
	
	protected String mClicktpm;
	
	protected AdsContent mAdsContent;
	
	protected ClickEvent(String ldp) {
		
		this.mLdp = ldp;
		
	}

	/**
	 * Returns null for a null or empty landing page, for unparsable JSON or JSON without
	 * "ldpType", and for a type other than P, D, S, B or M; for example "X" leaves event null,
	 * which is returned as is.
	 */
	public static ClickEvent builder(AdsContent adsContent,Context c) {
		
		String ldpType = null;
		ClickEvent event = null;
		String ldp = adsContent.getLdp();
	
		SelfLog.show(TAG, "ldp ===================> " + ldp);
		if (ldp != null && !ldp.equals("")) {
			try {
				JSONObject jsonObj = new JSONObject(ldp);
				
				if (jsonObj.has("ldpType")) {
					SelfLog.show(TAG, "jsonObj if in ======> ");
					ldpType = jsonObj.getString("ldpType");
				}
				else {
					SelfLog.show(TAG, "jsonObj else in ======> ");
					ldpType = null;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			SelfLog.show(TAG, "ldpType ===================> " + ldpType);
			
			if (ldpType == null) {
				
				return null;
			}
			
			if (ldpType.equals("P")) { // 通过浏览器打开
				
				event = new WebBrowserClickEvent(ldp);
				
			} else if (ldpType.equals("D")) { // 应用商店ID
				
				event = new AppStroeClickEvent(ldp);
				
			} else if (ldpType.equals("S")) { // sdk打开对应app
			
				event = new ApplicationClickEvent(ldp);
				
			}else if (ldpType.equals("B")) { // 下载图片查看 加载到内存 打开图片查看器
				
				// Only this event also takes the ad's stored file name, which it uses as the
				// download target.
				event = new LargeImageClickEvent(ldp,adsContent.getAdsFileName());
			}else if (ldpType.equals("M")) {
				
				event = new PlayMediaClickEvent(ldp);
			}else if (ldpType.equals("")) { // 非法
				
				return null;
			}
			
			if (event != null) {
				
				event.setContext(c);
				// mPackageName receives AdUtil.getAppID(); the subclasses pass it to every click
				// log upload.
				event.setPageId(AdUtil.getAppID());
				
				event.setClickm(adsContent.getAdClickm());
				event.setClicktpm(adsContent.getAdClicktpm());
			}
			return event;
		}
		
		return null;
	}

	protected abstract boolean parseJson();

	public  abstract void run();

	public  abstract String getActivityName();
	
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	public void setPageId(String packagename) {
		this.mPackageName = packagename;
	}
	
	public void setClickm(String clickm) {
		this.mClickm =clickm;
	}
	
	public void setClicktpm(String clicktpm) {
		this.mClicktpm = clicktpm;
	}
}
