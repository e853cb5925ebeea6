/*
 * Describes one ad unit (material URL, size, text, display settings, tracking strings and
 * date/time windows) and downloads its material into the app cache. downLoad first reuses a cached
 * file whose check value matches mAdMD5 and whose schedule is current. Otherwise it clears earlier
 * material and fetches the URL, and isDownloadSuccess later reports the outcome. isExpiryRight
 * walks the AdExpiryDate and AdExpiryTime lists to decide whether now falls inside any window.
 * setAdMaterialUrl must run before downLoad, because the cache file name is taken from the URL.
 */
package com.ralsadex.adsystem.info;

import android.content.Context;

import com.ralsadex.adsystem.AdConfigure;
import com.ralsadex.adsystem.click.ClickEvent;
import com.ralsadex.adsystem.core.AdUtil;
import com.ralsadex.adsystem.database.SelfLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 广告具体广告单元信息描述
 *
 */
public class AdsContent {
	private String mAdMaterialId;
    private String mAdMD5;
    private String mAdKey;
	private int mAdWidth;
    private int mAdHeight;
	private String mAdTitle;
	private String mAdType;
	private String mAdMaterialUrl;
	private String mAdText;
	private String mAdPosition;
	private int mAdsLength;
	private int mAdShowTime;
	private int mAdShowNum;
	private int mAdShowInterval;
	private String mAdShowMode;
	private String mAdPvm;
	private String mAdClickm;
	private String mAdClicktpm;
	private ArrayList<AdExpiryDate> mAdExpiryDateList = new ArrayList<AdExpiryDate>();
	private ArrayList<AdSpotPvtpm> mAdPvtpmList = new ArrayList<AdSpotPvtpm>();
	/**
	 * Set from the material URL by setAdMaterialUrl; downLoad joins it to the cache dir and ad id
	 * to form the output path.
	 */
	private String mAdsFileName;
	/**
	 * downLoad overwrites this with cacheDir/adId^fileName, so a value passed to the constructor
	 * only lasts until the first download.
	 */
	private String mAdFileOutputPath;
	private String mLdp;
	private String mExtent1;
	private String mExtent2;
	
	private static final String BASE_TAG = "AdsContent";

	/**
	 * Result of the most recent downLoad on this instance; it stays false until one has run.
	 */
	private boolean isAllSuccessful ;
	/**
	 * Static, so every AdsContent shares it: it reflects whichever instance called downLoad last,
	 * and only the path that accepts an already cached file sets it to true.
	 */
	private static boolean isMD5ok ;
	
	public AdsContent(){};
	/**
	 * Stores display settings only; material id, URL, MD5, key and expiry lists are filled in
	 * later through setters.
	 */
	public AdsContent(String adFileOutputPath	,	 
			 int adWidth					,
			 int adHeight					,
			 String adTitle					,
			 String adType					,
			 String adText					,
			 String adPosition				,
			 int adShowTime					,
			 int adShowInterval				,
			 int adShowNum					,
			String adShowMode				
			){
		mAdFileOutputPath = adFileOutputPath;
		mAdWidth = adWidth;
	    mAdHeight = adHeight;
		mAdTitle = adTitle;
		mAdType = adType;
		mAdText = adText;
		mAdPosition = adPosition;
		mAdShowTime = adShowTime;
		mAdShowInterval = adShowInterval;
		mAdShowNum = adShowNum;
		mAdShowMode = adShowMode;
	}
	
	/**
	 * Builds a new ClickEvent from this unit and the given context on every call; nothing is
	 * cached here.
	 */
	public ClickEvent getClickEvent(Context context){
		return ClickEvent.builder(this, context);
	}
	
	public void setAdMaterialId(String mid) {
		this.mAdMaterialId = mid;
	}

	public String getAdMaterialId(){
		return this.mAdMaterialId;
	}
	
	public void setAdMD5(String md5){
		this.mAdMD5 = md5;
	}
	
	public String getAdMD5(){
		return mAdMD5;
	}
	
	public static boolean getMD5State(){
		return isMD5ok;
	}
	
	public void setAdKey(String key){
		this.mAdKey = key;
	}
	
	public String getAdKey(){
		return mAdKey;
	}
	
	public int getAdWidth() {
		return mAdWidth;
	}

	public void setAdWidth(int adWidth) {
		this.mAdWidth = adWidth;
	}

	public int getAdHeight() {
		return mAdHeight;
	}

	public void setAdHeight(int adHeight) {
		this.mAdHeight = adHeight;
	}

	public void setAdTitle(String title) {
		mAdTitle = title;
	}

	public String getAdTitle() {
		return mAdTitle;
	}

	public void setAdType(String type) {
		mAdType = type;
	}

	public String getAdType() {
		return mAdType;
	}

	public String getAdMaterialUrl() {
		return mAdMaterialUrl;
	}

	/**
	 * Also derives mAdsFileName through AdUtil.lastPathComponent, so a later setAdsFileName call
	 * replaces the derived name and a later URL change resets it.
	 */
	public void setAdMaterialUrl(String adSrc) {
		this.mAdMaterialUrl = adSrc;
		setAdsFileName(AdUtil.lastPathComponent(mAdMaterialUrl));
	}

	
	public String getAdsFileName() {
		return mAdsFileName;
	}

	public void setAdsFileName(String adsFileName) {
		this.mAdsFileName = adsFileName;
	}

	public String getAdFileOutputPath() {
		return mAdFileOutputPath;
	}

	public void setAdFileOutputPath(String adFileOutputPath) {
		this.mAdFileOutputPath = adFileOutputPath;
	}
	

	public void setAdText(String text) {
		this.mAdText = text;
	}

	public String getAdText() {
		return mAdText;
	}

	public void setAdPosition(String position) {
		mAdPosition = position;
	}

	public String getAdPosition() {
		return mAdPosition;
	}

	public int getAdShowInterval() {
		return mAdShowInterval;
	}

	public void setAdShowInterval(int showInterval) {
		mAdShowInterval = showInterval;
	}

	public int getAdShowTime() {
		return mAdShowTime;
	}

	public void setAdShowTime(int showTime) {
		mAdShowTime = showTime;
	}

	public int getAdShowNum() {
		return mAdShowNum;
	}

	public void setAdShowNum(int showNum) {
		mAdShowNum = showNum;
	}

	public int getAdsLength() {
		return mAdsLength;
	}

	public void setAdsLength(int length) {
		mAdsLength = length;
	}

	public void setAdShowMode(String showMode) {
		this.mAdShowMode = showMode;
	}

	public String getAdShowMode() {
		return mAdShowMode;
	}

	public void setAdPvm(String pvm) {
		mAdPvm = pvm;
	}

	public String getAdPvm() {
		return mAdPvm;
	}

	public void setAdClickm(String clickm) {
		mAdClickm = clickm;
	}

	public String getAdClickm() {
		return mAdClickm;
	}

	public void setAdClicktpm(String clicktpm) {
		mAdClicktpm = clicktpm;
	}

	public String getAdClicktpm() {
		return mAdClicktpm;
	}

	
	public void setLdp(String ldp) {
		mLdp = ldp;
	}

	public String getLdp() {
		return mLdp;
	}

	public void setExtent1(String ext1) {
		mExtent1 = ext1;
	}

	public String getExtent1() {
		return mExtent1;
	}

	public void setExtent2(String ext2) {
		mExtent2 = ext2;
	}

	public String getExtent2() {
		return mExtent2;
	}

	// 以下为广告播放约束介绍
	public ArrayList<AdExpiryDate> getAdExpiryDateList() {
		return mAdExpiryDateList;
	}

	public void setAdExpiryDateList(ArrayList<AdExpiryDate> mAdExpiryDateItemList) {
		this.mAdExpiryDateList = mAdExpiryDateItemList;
	}

	// 以下为pvtpm元素的描述
	public ArrayList<AdSpotPvtpm> getAdPvtpmList() {
		return mAdPvtpmList;
	}

	public void setAdPvtpmList(ArrayList<AdSpotPvtpm> mAdPvtpmItemList) {
		this.mAdPvtpmList = mAdPvtpmItemList;
	}
	
	/**
	 * Returns true when there are no date windows, or when today lies in some window (inclusive at
	 * both ends) that has either no time windows or one containing the current time.
	 * String.compareTo is used, so the stored values and AdUtil's current date and time must share
	 * one fixed-width format for lexical order to match chronological order.
	 */
	public boolean isExpiryRight(){
		final String currentDate = AdUtil.getCurrDate();
		final String currentTime = AdUtil.getCurrTime();
		SelfLog.show(BASE_TAG, "currentDate===" + currentDate
		        + "  currentTime====" + currentTime +
		        "  mAdExpiryDateList===" + mAdExpiryDateList.size());
		if (mAdExpiryDateList == null || mAdExpiryDateList.size() <= 0) {
			SelfLog.show(BASE_TAG, "mAdExpiryDateList else in===");
			return true;
		} else {
			for (int i = 0; i < mAdExpiryDateList.size(); i++) {
				if (currentDate.compareTo(mAdExpiryDateList.get(i).getAdStartDate()) >= 0
						&& currentDate.compareTo(mAdExpiryDateList.get(i).getAdEndDate()) <= 0) {
				    SelfLog.show(BASE_TAG, "if (currentDate in===");
					// A matching date with no time windows accepts the whole day and returns
					// before any later date windows are checked.
					if (mAdExpiryDateList.get(i).getAdExpiryTimeList() == null
							|| mAdExpiryDateList.get(i).getAdExpiryTimeList().size() <= 0) {
					    SelfLog.show(BASE_TAG, "mAdExpiryTimeList else in===");
						return true;
					}
					// If no time window matches, the outer loop moves on to the next date window,
					// so overlapping date windows each get a chance.
					for (int j = 0; j < mAdExpiryDateList.get(i).getAdExpiryTimeList().size(); j++) {
						if (currentTime.compareTo(mAdExpiryDateList.get(i).getAdExpiryTimeList().get(j).getAdStartTime()) >= 0
								&& currentTime.compareTo(mAdExpiryDateList.get(i).getAdExpiryTimeList().get(j).getAdEndTime()) <= 0) {
						    SelfLog.show(BASE_TAG, "if (currentTime in===");
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	
    /**
     * Returns true when the material is ready in the cache, either because a matching cached file
     * was reused or because a fresh download completed and passed the check. mAdsContentList is
     * only handed to AdUtil.deleteFile when earlier material is cleared.
     */
    public boolean downLoad(Context mContext,AdConfigure mAdConfigure,ArrayList<AdsContent> mAdsContentList){
        boolean isSuccessful = false;
        boolean md5Matched = true;
        int totalRead = 0;
        // Example: ad id 12 and file name a.jpg give <cacheDir>/12^a.jpg, so the same material
        // name under two ad ids maps to two files.
        mAdFileOutputPath = AdUtil.getAppCacheDir(mContext,true) + "/" + mAdConfigure.getAdId() + "^" + mAdsFileName;
        // Rejects names that resolve outside the cache dir, such as one containing ../, before any
        // file is read, deleted or written, and clears both flags.
        if (!isInsideDir(new File(AdUtil.getAppCacheDir(mContext, true) + ""), new File(mAdFileOutputPath))) {
            SelfLog.showError(BASE_TAG, "invalid output file name: " + mAdsFileName);
            isMD5ok = false;
            isAllSuccessful = false;
            return isAllSuccessful;
        }
        
        // Only file names are compared, so a cached file for this ad id with the same material
        // name counts as present.
        if(getCacheFileHasNewFile(mContext)){//查看缓存文件是否有这个文件
            File oldFile = new File(mAdFileOutputPath);
            // An empty cached file is treated as absent and falls through to a download without
            // deleting anything first.
            if (oldFile.exists() && oldFile.length() > 0){
                // The check value is built from id, byte count, URL and key rather than from the
                // file's bytes, so here the cached file's length is what gets verified.
                totalRead = (int)oldFile.length();
                SelfLog.show(BASE_TAG,"    mAdMaterialId111 .......  " + mAdMaterialId + "    fileSize111 .......  " + totalRead + "    mAdMaterialUrl111 .......  " + mAdMaterialUrl + "    mAdKey111 .......  " + mAdKey + "    mAdMD5111 .......  " + mAdMD5);
                String md5Value =  AdUtil.md5(mAdMaterialId,totalRead,mAdMaterialUrl,mAdKey);
                SelfLog.show(BASE_TAG,"    md5Value111 .......  " + md5Value);
                if(md5Value.equals(mAdMD5)){
                    SelfLog.show(BASE_TAG,"    if (md5Value.equals(mAdMD5)) in  ....... isMD5ok === " + isMD5ok);
                    // Boot ads skip the schedule test. A matching file outside its schedule falls
                    // through to the expiry branch below, which calls AdUtil.deleteFile.
                    if (isExpiryRight() || AdConfigure.BOOT_ADTYPE.equals(mAdConfigure.getAdType())) {
                        isMD5ok = true;
                        isAllSuccessful = true ;
                        return isAllSuccessful;
                    }else {
                        isMD5ok = false;
                    }
                }else{ //文件存在，但md5校验不通过
                    isMD5ok = false;
                    SelfLog.show(BASE_TAG,"    else (md5Value.equals(mAdMD5)) in  ....... isMD5ok === " + isMD5ok);
                    // A mismatched file is removed and AdUtil.deleteDatabase is called for this
                    // configuration before a fresh download is attempted.
                    oldFile.delete();
                    AdUtil.deleteDatabase(mAdConfigure, true);
                }
            }
        }else{ //这个广告商的文件名没有匹配成功
            isMD5ok = false;
            AdUtil.deleteFile(mAdConfigure, mAdsContentList); //删除对应以前的广告物料
        }
        
        SelfLog.show(BASE_TAG, "mAdFileOutputPath---" + mAdFileOutputPath + "---isExpiryRight()==== " + isExpiryRight());
        
        // Outside the schedule, and unless this is a boot ad, no network request is made and the
        // result is false.
        if (!isExpiryRight() && !AdConfigure.BOOT_ADTYPE.equals(mAdConfigure.getAdType())) {
            isAllSuccessful = false;
            AdUtil.deleteFile(mAdConfigure, mAdsContentList); //删除对应以前的广告物料
        }else {
            HttpURLConnection connection = null;
            FileOutputStream fileOut = null;
            InputStream in = null;
            try {
            	
                URL url = new URL(mAdMaterialUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connecting may take up to 10 s and each read up to 5 s; a stalled read throws
                // SocketTimeoutException, which lands in the generic Exception branch.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(5000);
                fileOut = new FileOutputStream(mAdFileOutputPath);
                in = connection.getInputStream();
                int downloadedSize = 0;
                byte[] buffer = new byte[1024];
                int len = 0;
                // Copies in 1 KB chunks and counts the bytes written; a 2,500-byte body yields
                // totalRead 2500 however the reads are split, and that count feeds the check.
                while ((len = in.read(buffer)) > 0) {
                    fileOut.write(buffer, 0, len);
                    downloadedSize += len;
                }
                totalRead = downloadedSize;
                
                in.close();
                fileOut.close();
                
                isSuccessful = true;
            } catch (MalformedURLException ex) {
                SelfLog.showError(BASE_TAG,"MalformedURLException -------- " + ex.getMessage() + ex.toString());
                ex.printStackTrace();
            } catch (OutOfMemoryError e) {
                System.gc();
                SelfLog.showError(BASE_TAG,"DownBigPosterThread OutOfMemoryError ~~~~~~~~~~~~");
            } catch (Exception ex) {
                SelfLog.showError(BASE_TAG,"Exception --------- " + ex.getMessage() + ex.toString());
                ex.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (fileOut != null) {
                        fileOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
                SelfLog.show(BASE_TAG,"    mAdMaterialId .......  " + mAdMaterialId + "    fileSize .......  " + totalRead + "    mAdMaterialUrl .......  " + mAdMaterialUrl + "    mAdKey .......  " + mAdKey + "    mAdMD5 .......  " + mAdMD5);
                String md5Value = AdUtil.md5(mAdMaterialId,totalRead,mAdMaterialUrl,mAdKey);
               SelfLog.show(BASE_TAG,"    md5Value .......  " + md5Value);
                if(md5Value.equals(mAdMD5)){
                    md5Matched = true;
                }else{
                    md5Matched = false;
                }
                
                isAllSuccessful = isSuccessful && md5Matched;
                
                SelfLog.show(BASE_TAG,"    down over  isAllSuccessful .......  " + isAllSuccessful);
                if (!isAllSuccessful) {
                    AdUtil.deleteFile(mAdConfigure, mAdsContentList);
                }
            }
        }
        return isAllSuccessful;
    }
    
    
    
    /**
     * Reports the last downLoad result for this instance without rerunning anything.
     */
    public boolean isDownloadSuccess(){
        return isAllSuccessful;
    }

    /**
     * Compares canonical paths so that .. segments and links are resolved first. The trailing
     * separator stops a sibling such as /cache2/x from matching base /cache, and any IOException
     * counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
    //查看缓存文件是否有这个文件
    private boolean getCacheFileHasNewFile(Context c){
        
        // Scans the cache directory and returns true on the first entry whose name equals the last
        // component of mAdFileOutputPath, so downLoad must set that path before calling this.
        File dir = new File(AdUtil.getAppCacheDir(c, true) + "");
        File[] fileList = dir.listFiles(); 
        
        for (File f : fileList) {
            File fileNew = new File(mAdFileOutputPath);
            SelfLog.show(BASE_TAG, "    f.getName() .......  " + f.getName() + "   " +  fileNew.getName());
            if (f.getName().equals(fileNew.getName())) {
                return true;
            }
        }
        
        return false;
    }

}
