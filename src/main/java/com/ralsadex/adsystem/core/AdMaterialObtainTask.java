/*
 * Requests the ad list from the ad server on a background thread and hands the parsed result to
 * its owner, which is an AdManager or an AdObject depending on the constructor used.
 * doInBackground builds the request URL, tries a GET up to three times, and returns the body or
 * null; isNetconnect and isConnectTimeout record why it failed. onPostExecute parses the body with
 * AdParse and then either starts material downloads on the owner or reports failure through
 * setFailState, clearing cached files in some failure cases.
 */
package com.ralsadex.adsystem.core;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.ralsadex.adsystem.AdConfigure;
import com.ralsadex.adsystem.AdObject;
import com.ralsadex.adsystem.database.SelfLog;
import com.ralsadex.adsystem.info.AdsInformation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**********************************
 * 类说明    获取广告素材队列
  *********************************
  */
public class AdMaterialObtainTask extends AsyncTask<String, String, String> {

    private static final String TAG = "AdMaterialObtainTask";
    private boolean isAdObjectRequest;  //是否是AdObject方式请求
    private AdObject mAdObject;
    private AdManager mAdManager;
    private AdCookieManager mCookieManager;
    private String uriPattern;
    private AdConfigure mAdConfigure;
    
    private boolean isNetconnect;  //检测网络连接标识
    private boolean isConnectTimeout; //链接超时标识

    
    /**
     * AdManager mode: results go to setAdsInformation and downLoadAd, and failures go to
     * notifyAdFailedToReceiveAd.
     */
    public AdMaterialObtainTask(AdManager adManager) {
        mAdManager = adManager;
        mAdConfigure = mAdManager.adConfigure();
        mCookieManager = AdCookieManager.getInstance(mAdConfigure.getContext());
        isAdObjectRequest = false;
    }
    
    /**
     * AdObject mode: results go to setAdsInformation and downLoad, and failures go to
     * setLoadOK(false) and the listener's loadError.
     */
    public AdMaterialObtainTask(AdObject adObject){
    	mAdObject = adObject;
    	mAdConfigure = adObject.adConfigure();
    	mCookieManager = AdCookieManager.getInstance(mAdConfigure.getContext());
    	isAdObjectRequest = true;
    }

    @Override
    protected String doInBackground(String... params) {

        StringBuilder buffer = null;

        // The play-by-turn flag becomes the fr parameter, 1 or 0.
        if (mAdConfigure.getPlayByTurn()) {
            setRequestString("1");
        } else {
            setRequestString("0");
        }

        SelfLog.show(TAG, "uriPattern " + uriPattern);

        // Read once and reused on every attempt.
        String cookies = mCookieManager.getCookies();

        // 链接三次重试
        for (int i = 0; i < 3; i++) {
            // Checked before each attempt. With no network the task gives up at once with
            // isNetconnect false and makes no further retries.
            if (!AdUtil.isNetworkAvailable(mAdConfigure.getContext())) {
                isNetconnect = false;
                return null;
            }
            isNetconnect = true;
            // Reset on each attempt, so after the loop it reflects only the last attempt.
            isConnectTimeout = false;
            URL downUrl;
            HttpURLConnection urlconnection = null;
            try {
                downUrl = new URL(uriPattern);
                urlconnection = (HttpURLConnection) downUrl.openConnection();
                urlconnection.setDoInput(true);
                // Per attempt, the connect timeout is 15 seconds and the read timeout is 10
                // seconds.
                urlconnection.setConnectTimeout(15000);
                urlconnection.setReadTimeout(10000);
                urlconnection.setRequestMethod("GET");
                if (cookies != null) {
                    urlconnection.setRequestProperty("Cookie", cookies);
                }
                urlconnection.addRequestProperty("User-Agent", AdUtil.getUserAgentString(mAdConfigure.getContext()));

                try {
                    buffer = new StringBuilder();
                    InputStream inputStream = new BufferedInputStream(urlconnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                    String inputLine = "";
                    // Lines are appended without separators, so line breaks in the response are
                    // dropped; reading also stops early if the task is cancelled.
                    while (((inputLine = reader.readLine()) != null) && (!isCancelled())) {
                        buffer.append(inputLine);
                    }
                    inputStream.close();
                } catch (IOException e) {
                    // A read failure discards any partial text and marks the attempt as failed, so
                    // the loop tries again.
                    buffer = null;
                    e.printStackTrace();
                    isConnectTimeout = true;
                    SelfLog.show(TAG, "IOException -------------------------------------- " + e.getMessage());
                } finally {
                    SelfLog.show(TAG, "Cookie is： ============> "
                            + (urlconnection.getRequestProperty("Cookie") != null ? "[set]" : null));
                    SelfLog.show(TAG, "UA is： ============> " + urlconnection.getRequestProperty("User-Agent"));
                    urlconnection.disconnect();
                }
            } catch (Exception e) {
                // Catches failures before reading, such as a bad URL or a failed connection setup,
                // and treats them like read failures.
                SelfLog.show(TAG, "Exception -------------------------------------- " + e.getMessage());
                e.printStackTrace();
                isConnectTimeout = true;
                buffer = null;
            }

            // 请求成功，读取内容；请求失败，进行重试
            if (buffer != null) {
                // The first non-null body ends the loop; an empty response still counts as success
                // and is passed on as an empty string.
                return buffer.toString();
            }
        }

        // 请求失败
        return null;
    }

    /**
     * Called from onPostExecute on the main thread; reports failure to whichever owner the
     * constructor set.
     */
    public void setFailState(){
        if(isAdObjectRequest){
        	mAdObject.setLoadOK(false);
        	mAdObject.getListener().loadError();
        }else{
        	mAdManager.notifyAdFailedToReceiveAd();
        }
    }
    
    
    public void setRequestString(String isPlayByTurn){
        String path = AdUtil.getAdsServerPath();  //广告服务器地址
        // Parameters follow a leading ao=1 and are joined with ^ rather than &; the values are
        // appended as they are.
        StringBuilder sb = new StringBuilder("?ao=1");
        sb.append("^l="+mAdConfigure.getAdId());                //广告位ID
        sb.append("^app="+AdUtil.getAppID());                   //应用ID
        sb.append("^c1="+mAdConfigure.getAdClass());            //广告设置的大类
        sb.append("^c2="+mAdConfigure.getAdContent());          //广告设置的小类
        sb.append("^fr="+isPlayByTurn);                         //是否轮播
        sb.append("^adt="+mAdConfigure.getAdType());            //手动设置的展示广告的形式
        sb.append("^ver=3.0.0");                                //物料的版本号
        sb.append("^w="+mAdConfigure.getWidth());               //广告控件的宽
        sb.append("^h="+mAdConfigure.getHeight());              //广告控件的高
        sb.append("^ct="+mAdConfigure.getAdContentType());      //视频或图片类型
        sb.append("^mn="+mAdConfigure.getAdmn());               //广告的机器码

        // doInBackground calls this before its first attempt, because opening the connection reads
        // uriPattern.
        uriPattern = path + sb.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // Null means the network was unavailable or all three attempts failed.
        if (result == null) {
            SelfLog.show(TAG, "result is null");
            // Cached files are deleted only when the network was available and the last attempt
            // raised no exception.
            if (isNetconnect && !isConnectTimeout) {
                AdUtil.deleteFile(mAdConfigure, null);
            }
            setFailState();
        } else {
            SelfLog.show("AdServerConnectionTask", "*************************************************");
            SelfLog.show("AdServerConnectionTask", result);
            SelfLog.show("AdServerConnectionTask", "*************************************************");
            SelfLog.show(TAG, "Analytical material start" + SystemClock.currentThreadTimeMillis());
            AdParse mAdParse = new AdParse();
            AdsInformation ads = mAdParse.parseAdInformation(result);
            SelfLog.show(TAG, "Analytical material end" + SystemClock.currentThreadTimeMillis());
            SelfLog.show(TAG, "ads ~~~~~~~" + ads + isAdObjectRequest);
            // A body that AdParse cannot turn into ads is treated like a failed request.
            if (ads == null) {
                SelfLog.show(TAG, "getListener().loadError(LauncherAd.this) ~~~~~~~ The material analysis is null");
                if (isNetconnect && !isConnectTimeout) {
                    AdUtil.deleteFile(mAdConfigure, null);
                }
                setFailState();
            } else if((ads.getAdsContentList() != null) && (ads.getAdsContentList().size() > 0)){   //物料解析成功并且个数大于0条
            	if (isAdObjectRequest) {
            		mAdObject.setLoadOK(true);
                	mAdObject.setAdsInformation(ads);
                	mAdObject.downLoad();
				}else{
					mAdManager.setAdsInformation(ads);
					mAdManager.downLoadAd();
				}
            } else {
                SelfLog.show(TAG, "getListener().loadError(LauncherAd.this) ~~~~~~~ mAdsContents is null");
                if (isNetconnect && !isConnectTimeout) {
                    AdUtil.deleteFile(mAdConfigure, null);
                }
                setFailState();
            }
        }
    }


}
