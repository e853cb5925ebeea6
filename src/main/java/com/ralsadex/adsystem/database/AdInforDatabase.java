/*
 * Keeps ad tracking data in a local SQLite database with three tables: exposure counts per ad id,
 * lists of spot pvm strings per app id, and pvtpm strings keyed by a spot pvm. Each public method
 * opens the database through the SQLiteOpenHelper, runs one delete, insert or query, and then
 * closes it, so no connection is held between calls. Writes for exposure and spot data replace
 * existing rows, while pvtpm rows accumulate until they are deleted by pvm. Errors are logged
 * through SelfLog and come back as -1, an empty list or 0.
 */
package com.ralsadex.adsystem.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class AdInforDatabase extends SQLiteOpenHelper{
	
	private static final String TAG = "AdInforDatabase";
	
	public static final  String DATABASE_NAME = "ad_db";
	public static final  int DATABASE_VERSION = 1;
	
	public static final  String AD_EXPOSURE_TABLE = "ad_exposure_table";//广告曝光
	public static final  String AD_EXPOSURE_TIMES = "exposure_times";//广告曝光次数
	public static final  String AD_EXPOSURE_APPID = "adid";//广告id
	
	public static final  String AD_SPOT_TABLE = "ad_spot_table";//广告位
	public static final  String AD_SPOT_PVM = "ad_pvm";//广告打点
	public static final  String AD_SPOT_APPID = "appid";//广告id
	
	public static final String AD_SPOT_PVTPM_TABLE = "ad_spotpvtpm_table";//PVTPM
	public static final  String AD_SPOTPVM = "ad_spotpvm";//PVM
	public static final  String AD_SPOTPVTPM = "ad_spotpvtpm";//PVTPM
	
	/**
	 * A zero-length array used only as a monitor; because it is static, every instance shares it,
	 * so the add and delete methods of all helpers run one at a time.
	 */
	private static final byte[] writeLock = new byte[0];
    
	public AdInforDatabase(Context context){
		// Passes no cursor factory; the first open of version 1 runs onCreate, and a higher
		// version runs onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * Each table puts an AUTOINCREMENT _ID first, so its two data columns sit at cursor indexes 1
	 * and 2, which the read methods rely on.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建广告曝光表
		String sql = "CREATE TABLE IF NOT EXISTS "
				+ AD_EXPOSURE_TABLE
				+ " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ AD_EXPOSURE_APPID+ " TEXT, "
                + AD_EXPOSURE_TIMES+ " INTEGER) ";
		db.execSQL(sql);
		//创建广告位表
		sql = "CREATE TABLE IF NOT EXISTS "
		+ AD_SPOT_TABLE
		+ " (" + BaseColumns._ID
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ AD_SPOT_APPID+ " TEXT, "
		+ AD_SPOT_PVM+ " TEXT)";
		db.execSQL(sql);
		//创建PVTPM打点表
		sql = "CREATE TABLE IF NOT EXISTS "
				+ AD_SPOT_PVTPM_TABLE
				+ " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ AD_SPOTPVM+ " TEXT, "
				+ AD_SPOTPVTPM+ " TEXT)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops all three tables before recreating them, so any version change discards
		// every stored count and pvm list.
		String sql = "DROP TABLE IF EXISTS " + AD_EXPOSURE_TABLE;
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS " + AD_SPOT_TABLE;
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS " + AD_SPOT_PVTPM_TABLE;
		db.execSQL(sql);
		this.onCreate(db);
	}
	/**
	 * 增加广告位打点
	 * @param appid 广告id
	 * @param pvmList 广告位打点
	 * @return 最后插入的行id，失败返回-1
	 */
	public long addAdSpotInfor(String appid,ArrayList<String> pvmList) {
		SelfLog.show(TAG, "addAdSpotInfor in--------------- ");
		
		SQLiteDatabase db = null;
        long rowID = -1;
        // Holding the shared lock keeps the delete and the inserts below from interleaving with
        // another write from this class.
        synchronized (writeLock) {
            try {
                db = getWritableDatabase();
                String where = AD_SPOT_APPID+"=?";
        		String[] args = {appid};
                // Removing the app id's old rows first makes the call replace the whole list; with
                // an empty list no rows remain and -1 is returned.
                db.delete(AD_SPOT_TABLE, where, args);
                
                SelfLog.show(TAG, "addAdSpotInfor list "+pvmList.size());
                for (int i = 0; i < pvmList.size(); i++) {
                	String pvm = pvmList.get(i);
                	ContentValues cv = new ContentValues();  
                	cv.put(AD_SPOT_APPID, appid);
                	cv.put(AD_SPOT_PVM, pvm); 
                	// insertOrThrow raises SQLiteException, which is caught below; rowID keeps the
                	// id of the last insert, so pvms stored as rows 7, 8 and 9 return 9. There is
                	// no transaction, so rows deleted or inserted before a failure stay that way.
                	rowID = db.insertOrThrow(AD_SPOT_TABLE,null, cv);
				}
                
                db.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                SelfLog.showError(TAG, "addAdSpotInfor "+e.toString());
            }
            
            // Closes the database when an exception skipped the close inside the try block.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        
        SelfLog.show(TAG, "addAdSpotInfor out-------------- ");
        SelfLog.show(TAG, "addAdSpotInfor row "+rowID);
        
        return rowID;
	}
	/**
	 * 返回广告位打点列表
	 * @param appid 广告id
	 * @return 广告位打点列表
	 */
	public ArrayList<String> getAdSpotInfoList(String appid) {
		ArrayList<String> list = new ArrayList<String>();
		
		String[] attrColumnArray=null;//列，返回全部的列为null
		String where = AD_SPOT_APPID+"=?";//where,比如"ID=? and name=?"
		String[] whereValue={appid};//where的参数,对应上面的?
		String groupBy=null;//对应于sql的group by语句分组
		String having=null;//sql中having语句
		String orderBy=null;//sql中order by语句
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			cursor =  db.query(AD_SPOT_TABLE, attrColumnArray, where, whereValue, groupBy, having, orderBy);
			// The count check and moveToFirst guard the do-while, so a query with no matches
			// yields an empty list.
			if(cursor != null && cursor.getCount()>0 && cursor.moveToFirst()){
				do {
					
					// Index 2 is ad_pvm, because the null projection returns _ID, appid and ad_pvm
					// in table order.
					String pvm = cursor.getString(2);
					
					list.add(pvm);
					
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
			// With no ORDER BY, list order is whatever order SQLite returns the rows in.
			db.close();
		} catch (SQLiteException e) {
			// On error the rows gathered so far are returned, which may be none.
			SelfLog.showError(TAG, "getAdSpotInfoList "+e.toString());
		}
		
		SelfLog.show(TAG, "getAdSpotInfoList list "+list.size());
		
		return list;
		
	}
	/**
	 * 删除广告位打点信息
	 * @param appid 广告id
	 */
	public void deletePvmItem(String appid){
		SelfLog.show(TAG, "deletePvmItem in--------------- ");
		
		SQLiteDatabase db = null;
		
		synchronized (writeLock) {
			try {
				db = this.getWritableDatabase();  
				
				String[] whereValue={appid};
				String where = AD_SPOT_APPID+"=?";
				
				// Removes every spot row for the app id; a missing id deletes nothing and is not
				// reported.
				db.delete(AD_SPOT_TABLE, where, whereValue);
			} catch (SQLiteException e) {
				SelfLog.showError(TAG, "deletePvmItem "+e.toString());
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
    	} 
		
		SelfLog.show(TAG, "deletePvmItem out--------------- ");
	}
	/**
	 * 增加PVTPM打点
	 * @param spotpvm 广告位pvm
	 * @param spotpvtpm PVTPM打点
	 * @return 插入的行id，失败返回-1
	 */
	public long addAdSpotPvtpmInfor(String spotpvm,String spotpvtpm) {
		SelfLog.show(TAG, "addAdSpotPvtpmInfor in--------------- ");
		
		SQLiteDatabase db = null;
        long rowID = -1;
        synchronized (writeLock) {
            try {
                db = getWritableDatabase();
                ContentValues cv = new ContentValues();  
        		cv.put(AD_SPOTPVM, spotpvm);
        		cv.put(AD_SPOTPVTPM, spotpvtpm); 
        		// No delete comes first, so repeated calls with the same pvm add more rows.
        		rowID = db.insertOrThrow(AD_SPOT_PVTPM_TABLE,null, cv);
                db.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                SelfLog.showError(TAG, "addAdSpotPvtpmInfor "+e.toString());
            }
            
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        
        SelfLog.show(TAG, "addAdSpotPvtpmInfor out-------------- ");
        SelfLog.show(TAG, "addAdSpotPvtpmInfor row "+rowID);
        
        return rowID;
	}
	/**
	 * 返回广告位打点PVTPM打点列表
	 * @param adpvm 广告位pvm
	 * @return 广告位打点PVTPM打点列表
	 */
	public ArrayList<String> getAdSpotPvtpmInfoList(String adpvm) {
		ArrayList<String> list = new ArrayList<String>();
		
		String[] attrColumnArray=null;
		String where = AD_SPOTPVM + "=?";
		String[] whereValue={adpvm};
		String groupBy=null;
		String having=null;
		String orderBy=null;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();  
			cursor =  db.query(AD_SPOT_PVTPM_TABLE, attrColumnArray, where, whereValue, groupBy, having, orderBy);
			
			if(cursor != null && cursor.getCount()>0 && cursor.moveToFirst()){
				do {
					// Index 2 is ad_spotpvtpm, the third column of the pvtpm table.
					String spotpvtpm = cursor.getString(2);
					list.add(spotpvtpm);
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		} catch (SQLiteException e) {
			SelfLog.showError(TAG, "getAdSpotPvtpmInfoList "+e.toString());
		}
		
		SelfLog.show(TAG, "getAdSpotPvtpmInfoList list "+list.size());
		
		return list;
	}
	/**
	 * 删除PVTPM打点列表
	 * @param pvm 广告位pvm
	 */
	public void deletePvtpmItem(String pvm){
		SelfLog.show(TAG, "deletePvtpmItem in--------------- ");
		
		SQLiteDatabase db = null;
		
		synchronized (writeLock) {
			try {
				db = this.getWritableDatabase();
				String[] whereValue={pvm};
				String where = AD_SPOTPVM+"=?";
				// Removes all pvtpm rows stored under this pvm at once.
				db.delete(AD_SPOT_PVTPM_TABLE, where, whereValue);
			} catch (SQLiteException e) {
				SelfLog.showError(TAG, "deletePvtpmItem "+e.toString());
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
    	} 
		
		SelfLog.show(TAG, "deletePvtpmItem out--------------- ");
	}
	/**
	 * 增加广告曝光
	 * @param adId 广告id
	 * @param adExposureTimes 广告曝光次数
	 * @return 插入的行id，失败返回-1
	 */
	public long addAdExposure(String adId,int adExposureTimes) {
		SelfLog.show(TAG, "addAdExposure in--------------- ");
		
		SQLiteDatabase db = null;
        long rowID = -1;
        synchronized (writeLock) {
            try {
                db = getWritableDatabase();
                
                String where = AD_EXPOSURE_APPID+"=?";
        		String[] args = {adId};
                // Delete-then-insert keeps one row per ad id and overwrites the count rather than
                // adding to it: storing 3 and then 5 leaves 5.
                db.delete(AD_EXPOSURE_TABLE, where, args);
                
                ContentValues cv = new ContentValues();  
        		cv.put(AD_EXPOSURE_APPID, adId);
        		cv.put(AD_EXPOSURE_TIMES, adExposureTimes); 
        		rowID = db.insertOrThrow(AD_EXPOSURE_TABLE,null, cv);
        		
            } catch (SQLiteException e) {
                e.printStackTrace();
                SelfLog.showError(TAG, "addAdExposure "+e.toString());
            }
            
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        
        SelfLog.show(TAG, "addAdExposure out-------------- ");
        
        return rowID;
	}
	/**
	 * 根据广告id返回广告曝光次数，如果没有返回0
	 * @param adid 广告id
	 * @return 广告曝光次数
	 */
	public int getAdExposureTimes(String adid){
		int times = 0;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db =  this.getReadableDatabase();
	        String where = AD_EXPOSURE_APPID+"=?";
	        String[] whereValue = {adid};
	        String[] attrColumnArray=null;//列，返回全部的列为null
			String groupBy=null;//对应于sql的group by语句分组
			String having=null;//sql中having语句
			String orderBy=null;//sql中order by语句
	        cursor = db.query(AD_EXPOSURE_TABLE, attrColumnArray, where, whereValue,groupBy,having,orderBy);
	        
		    if(cursor != null && cursor.getCount()>0 && cursor.moveToFirst()){
		    	
		    	// Reads exposure_times from the first matching row only; addAdExposure keeps one
		    	// row per id.
		    	times = cursor.getInt(2);
			}
		    if (cursor != null) {
				cursor.close();
			}
			db.close();
		} catch (SQLiteException e) {
			// A failed query returns 0, the same value as an ad with no stored row.
			SelfLog.showError(TAG, e.toString());
		}
		
		return times;
	}
	/**
	 * 删除广告曝光次数信息
	 * @param adid 广告id
	 */
	public void deleteAdExposureItem(String adid){
		SelfLog.show(TAG, "deleteAdExposureItem in--------------- ");
		
		SQLiteDatabase db = null;
		
		synchronized (writeLock) {
			try {
				db = this.getWritableDatabase();
				String[] whereValue={adid};
				String where = AD_EXPOSURE_APPID+"=?";
				// Removes the exposure row for this ad id, so a later getAdExposureTimes returns
				// 0.
				db.delete(AD_EXPOSURE_TABLE, where, whereValue);
			} catch (SQLiteException e) {
				SelfLog.showError(TAG, "deleteAdExposureItem "+e.toString());
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
    	}
		
		SelfLog.show(TAG, "deleteAdExposureItem out--------------- ");
	}
}
