/*
 * Supplies identity values for ad requests. Device, token, user and client fields are fetched from
 * SqlCommon through a ContentResolver on first use and then cached per instance. Two values are
 * constants, and the system version is read from a device info file. The static resolver must be
 * set with getContentResolver before any getter backed by SqlCommon runs.
 */
package com.ralsadex.adsystem.core;

import android.content.ContentResolver;
import android.content.Context;

import com.ralsadex.device.authentication.SqlCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class AdUserAgent {
	
	// 客户端类型
	private String mClientType;	
	
	// 客户端ID
	private String mClientID;	

	// 用户号
	private String mHuanID;	
	
	// 固定值，TCL
	private final String mClientBrand = "TCL";
	
	// 浏览器版本号，固定值，webkit
	private final String mBrowserVersion = "webkit";
	
	// 系统版本
	private String mSystemVersion;
	
	// 设备ID
	private String mDid;
	
	private String mUserToken; 
	
	private String mDeviceToken;
	
	private SqlCommon sqlcommon = new SqlCommon();
	/**
	 * Static, so the first Context passed by any instance serves all instances. Later calls to
	 * getContentResolver never replace it.
	 */
	private static ContentResolver resolver;	
	
	public void getContentResolver(Context c){
		if(resolver == null){
			resolver = c.getContentResolver();
		}
	}
	
	public String getDid(){
		// Lazy cache shared by all the lookup getters. A null result is not cached, so the lookup
		// is repeated on the next call.
		if(mDid == null){
			mDid = SqlCommon.getDeviceid(resolver);
		}
		return mDid;
	}
	
	public  String getUserToken(){
		if(mUserToken == null){
			mUserToken = SqlCommon.getToken(resolver);
		}
		return mUserToken;
	}
	
	public  String getDeviceToken(){
		if(mDeviceToken == null){
			mDeviceToken = SqlCommon.getDidtoken(resolver);
		}
		return mDeviceToken;
	}
	
	public  String getHuanID(){
		if(mHuanID == null){
			mHuanID = SqlCommon.getHuanid(resolver);
		}
		return mHuanID;
	}
	
	public  String getClientID(){
		if(mClientID == null){
			mClientID = SqlCommon.getDum(resolver);
		}
		return mClientID;
	}
		
	public  String getClientBrand(){	
		return mClientBrand;
	}
	
	public  String getClientType(){
		if(mClientType == null){
			mClientType = SqlCommon.getDeviceModel(resolver);
		}
		return mClientType;
	}
	
	public  String getBrowserVersion(){	
		return mBrowserVersion;
	}
	
	public  String getSystemVersion(){	
		if(mSystemVersion == null){
			mSystemVersion = getSoftwareVersion();	
		}
		return mSystemVersion;
	}
	
	// 从 /data/devinfo.txt 中读取 "sv=" 行，读取失败时返回 "000"
	private String getSoftwareVersion() {  
		String softwareVersion = "000"; 
        FileReader read = null;  
        BufferedReader br = null;  
        try {  
            read = new FileReader(new File("/data/devinfo.txt"));  
            br = new BufferedReader(read);  
            String line;  
            while ((line = br.readLine()) != null) {  
                if (line.contains("sv=")) {  
                     // Takes everything after the first '=' on the first matching line, so
                     // "sv=1.2" gives "1.2". Lines after the first match are not read.
                     softwareVersion = line.substring(line.indexOf("=")+1);  
                     break;  
                }  
            }  
        } catch (FileNotFoundException e) {  
        } catch (IOException e) {
        }  
        finally{  
            // Closes the buffered reader first, then the FileReader. Errors while closing are only
            // printed and do not change the returned value.
            try {  
                if(br!=null)  
                    br.close();  
                if(read!=null)  
                 read.close();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }  
        return softwareVersion;  
    }  	
			
}
