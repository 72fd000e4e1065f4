/*
 * Keeps the app's local data behind one shared LocalData object: a SQLite database with three
 * tables (favourite numbers, family numbers and messages), plus many typed get/set pairs over the
 * SharedPreferences files "Config", "tabIndex" and "UserInfo". getInstance must run first, because
 * it builds the SQLiteOpenHelper and opens the database once, which lets onCreate or onUpgrade run
 * before any table is used. Every database method is synchronized on the instance and follows the
 * same pattern: it fetches a writable database from the shared helper, does one query or write,
 * and closes the database before returning. Preference methods take a Context on each call and
 * commit synchronously. saveUserAccout and loadUserAccount copy the static UserInfo fields to and
 * from their own preferences file.
 */
package com.welvora.tool;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class LocalData {
	
	// 单例模式
	private static LocalData instance = null;
	
	private LocalData() {
		
		
	}
	
	/**
	 * The first call creates the object and runs Init with this context; every later call returns
	 * the same object and ignores its argument.
	 */
	public static LocalData getInstance(Context context) {
		if (instance == null) {
			instance = new LocalData();
			instance.Init(context);
		}
		return instance;
	}

	/**
	 * Builds the helper once, then calls getWritableDatabase so the database file opens now. That
	 * call runs onCreate on a fresh install, or onUpgrade when the stored version differs from
	 * DB_VERSION. The returned database is not kept; each data method asks the helper again.
	 */
	private void Init(Context context) {
		
		System.out.println("## LocalData.Init 1");
		
		if (tableOpen==null) {
			tableOpen = new SQLTableFavorite(context, SQLTableFavorite.DB_NAME, null, DB_VERSION);			
		}
		if ( tableOpen != null ) 
			tableOpen.getWritableDatabase();
		
		System.out.println("## LocalData.Init 3");
	}
	
	
	
	/**
	 * Passed to the helper as the schema version. Any change to it makes onUpgrade run on the next
	 * open, and onUpgrade drops all three tables along with their rows.
	 */
	public static int DB_VERSION = 4;
	/**
	 * The one helper shared by every database method. deleteFavorite, clearFamily, setMsgReadFlag,
	 * deleteMsg and clearMsg test it for null and skip their work. The insert and read methods,
	 * and getFamilies inside its try, dereference it directly.
	 */
	public SQLiteOpenHelper tableOpen = null;
	/**
	 * Inner helper that defines the schema for all three tables, not only the favourites table.
	 */
	public class SQLTableFavorite extends SQLiteOpenHelper {
		
		/**
		 * File name of the database. Init passes it in together with DB_VERSION.
		 */
		public static final String DB_NAME = "kbcall01";
		
		public static final String TB_FAVORITE = "tbl_favorite_v01";
		public static final String TB_MSG = "tbl_msg_v02";
		public static final String TB_FAMILY = "tbl_family_v01";
		
		public SQLTableFavorite(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			System.out.println("####### Create Table 1");
			
			// Because ID is an integer primary key, SQLite assigns it automatically when an insert
			// leaves it out, as insertFavorite and insertFamily do.
			String sql = "create table if not exists " + TB_FAVORITE +" (ID integer primary key,PHONE varchar)";
			
			db.execSQL(sql);
			db.execSQL("create table if not exists " + TB_FAMILY +" (ID integer primary key,PHONE varchar)");
			// Unlike the other two tables, message IDs come from the caller through insertMsg.
			// READFLAG 0 marks a message as unread, as getUnreadMsgCount counts it, and the date
			// is kept as text.
			db.execSQL("create table if not exists " + TB_MSG +" (ID integer primary key, READFLAG integer, _DATE varchar, CONTENT varchar, _CMD varchar)");
			System.out.println("####### Create Table 2");
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Ignores oldVersion and newVersion: every upgrade discards all stored favourites,
			// messages and family numbers, then onCreate rebuilds the empty tables.
			db.execSQL("DROP TABLE IF EXISTS " + TB_FAVORITE); 
			db.execSQL("DROP TABLE IF EXISTS " + TB_MSG);
			db.execSQL("DROP TABLE IF EXISTS " + TB_FAMILY);
			this.onCreate(db);
		}
		
		

	}
	
	/**
	 * Inserts only PHONE, so SQLite picks the ID. PHONE has no unique constraint, so adding the
	 * same number twice creates two rows. getWritableDatabase sits outside the try, so a failure
	 * to open propagates to the caller.
	 */
	public synchronized void insertFavorite(String calledNumer) {

		SQLiteDatabase db = tableOpen.getWritableDatabase();
		System.out.println("insert favorite called number="+calledNumer);

		try {
			ContentValues values = new ContentValues();  
			values.put("PHONE", calledNumer);
			// The "ID" argument is the null-column hack, which only applies when values is empty.
			// Here PHONE is always put, so it has no effect.
			db.insert(SQLTableFavorite.TB_FAVORITE, "ID", values);
		} catch (Exception e) {  
			System.out.println("insert favorite failed");
		}
			
		// Closing after each write means the next call reopens the database through
		// getWritableDatabase.
		try {  
			if (db.isOpen()) {
				db.close();  	   
			}
		} catch (Exception e) {  
			e.printStackTrace();
		}
	}
	
	/**
	 * Despite the parameter name, the argument is matched against the PHONE column, so every row
	 * holding that number is removed. Any exception is swallowed without a message.
	 */
	public synchronized void deleteFavorite(String id ) {
		if ( tableOpen == null ) {
		} else {
			try  {
				SQLiteDatabase db = tableOpen.getWritableDatabase();

				db.delete(SQLTableFavorite.TB_FAVORITE, "PHONE=?", new String[] { id });
				db.close();
			} catch(Exception e) {
			}
		}
	}
	
	
	/**
	 * Returns a map from phone number to row ID, both as strings. Duplicate numbers collapse to
	 * one key, which keeps the ID of the row read last. An empty table gives an empty map. Unlike
	 * deleteFavorite, it has no null check on tableOpen and no try, so errors propagate.
	 */
	public synchronized HashMap<String, Object> getMyFavorites() {
		
		HashMap<String, Object> lstCallRec = new HashMap<String, Object>();
		
		SQLiteDatabase db = tableOpen.getWritableDatabase();
		
		Cursor cursor = db.query(SQLTableFavorite.TB_FAVORITE, new String[] { "ID","PHONE"}, null, null, null, null, null);
       
        if (cursor.getCount() > 0) {
            //游标移动到第一条记录的位置
            cursor.moveToFirst();
         
            //判断游标是不是最后一条记录
            while(!cursor.isAfterLast()) {
                 
            	// getString on the integer ID column returns its text form, for example row 3
            	// gives "3".
            	lstCallRec.put(cursor.getString(cursor.getColumnIndex("PHONE")), cursor.getString(cursor.getColumnIndex("ID")));
                cursor.moveToNext();
            }
        }
        if ( cursor != null )
        	cursor.close();
        
        if ( db != null )  {
        	if ( db.isOpen() )
        		db.close();
        }
        return lstCallRec;
	}

	////////////////////////////////////////////////////////////////////////////////////
	public synchronized void insertFamily(String phoneNumber) {

		SQLiteDatabase db = tableOpen.getWritableDatabase();
		System.out.println("Insert Family 1, phoneNumber="+phoneNumber);

		try {
			ContentValues values = new ContentValues();  
			values.put("PHONE", phoneNumber);
			db.insert(SQLTableFavorite.TB_FAMILY, "ID", values);
			System.out.println("Insert Family 2, phoneNumber="+phoneNumber);
			
		} catch (Exception e) {  
		}
			
		try {  
			if (db.isOpen()) {
				db.close();  	   
			}
		} catch (Exception e) {  
			e.printStackTrace();
		}
	}
	
	/**
	 * A null where-clause deletes every family row. Errors are ignored.
	 */
	public synchronized void clearFamily() {
		
		if ( tableOpen == null ) {
		} else {
			try  {
				SQLiteDatabase db = tableOpen.getWritableDatabase();

				db.delete(SQLTableFavorite.TB_FAMILY, null, null);
				db.close();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Returns the family numbers in whatever order the query yields, since no orderBy is given,
	 * and keeps duplicates. The whole body is inside the try, so any failure returns only the
	 * numbers read so far, possibly an empty list.
	 */
	public synchronized ArrayList<String> getFamilies() {
		
		ArrayList<String> lstCallRec = new  ArrayList<String>();
		
		try {
			SQLiteDatabase db = tableOpen.getWritableDatabase();
			
			Cursor cursor = db.query(SQLTableFavorite.TB_FAMILY, new String[] { "ID","PHONE"}, null, null, null, null, null);
	       
	        if (cursor.getCount() > 0) {
	            //游标移动到第一条记录的位置
	            cursor.moveToFirst();
	         
	            //判断游标是不是最后一条记录
	            while(!cursor.isAfterLast()) {
	                 
	            	lstCallRec.add(cursor.getString(cursor.getColumnIndex("PHONE")));
	                cursor.moveToNext();
	            }
	        }
	        
	        if ( cursor != null )
	        	cursor.close();
	        
	        if ( db != null )  {
	        	if ( db.isOpen() )
	        		db.close();
	        }
		} catch (Exception e) {
		}
        return lstCallRec;
	}
	
	// == message ==//

	public synchronized void insertMsg(int strID, String strDate, String strContent, String cmd) {
		SQLiteDatabase db = tableOpen.getWritableDatabase();
		
		try {  
			ContentValues values = new ContentValues();  
			values.put("ID", strID);  
			values.put("READFLAG", 0);
			values.put("_DATE", strDate);
			values.put("CONTENT", strContent);
			values.put("_CMD", cmd);
			db.insert(SQLTableFavorite.TB_MSG, null, values);
		} catch (Exception e) {  
			System.out.println("insert msg failed");
		}
			
		try {  
			if (db.isOpen()) {
				db.close();  	   
			}
		} catch (Exception e) {  
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets READFLAG on the row whose ID matches. The int is turned into a selection argument, for
	 * example 42 becomes "42". If no row matches, nothing changes and no error is reported.
	 */
	public synchronized void setMsgReadFlag( int msgID, int msgReadFlag ) {
		if ( tableOpen == null ) {
			System.out.println("##setMsgReadFlag, theCallRecApi=null");
		} else {
			try  {
				SQLiteDatabase db = tableOpen.getWritableDatabase();
				ContentValues values = new ContentValues();  
				values.put("READFLAG", msgReadFlag);  
				
				db.update(SQLTableFavorite.TB_MSG, values, "ID=?",
						new String[] { "" + msgID });
				
				db.close();
			} catch(Exception e) {
				System.out.println("##setMsgReadFlag, msg=" +e.getMessage());
			}
		}
	}
	
	/**
	 * Removes the single message with this ID. An unknown ID deletes nothing.
	 */
	public synchronized void deleteMsg( int msgID ) {
		if ( tableOpen == null ) {
			System.out.println("##delete msg error, theCallRecApi=null");
		} else {
			try  {
				SQLiteDatabase db = tableOpen.getWritableDatabase();

				db.delete(SQLTableFavorite.TB_MSG, "ID=?", new String[] { "" + msgID });
				db.close();
			} catch(Exception e) {
				System.out.println("##delete msg error, msg=" +e.getMessage());
			}
		}
	}
	
	/**
	 * Empties the message table. Failures are ignored.
	 */
	public synchronized void clearMsg() {
		if ( tableOpen == null ) {
		} else {
			try  {
				SQLiteDatabase db = tableOpen.getWritableDatabase();

				db.delete(SQLTableFavorite.TB_MSG, null, null);
				db.close();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Reads every ID and keeps the largest in Java instead of asking SQL for a maximum. The count
	 * starts at -1, so an empty table returns -1. For example, IDs 3, 7 and 5 give 7.
	 */
	public synchronized int getMaxMsgId() {
		
		int nCount = -1;
		
		SQLiteDatabase db = tableOpen.getWritableDatabase();

		Cursor cursor = db.query(SQLTableFavorite.TB_MSG, new String[] { "ID" }, null, null, null, null, null);
       
        if (cursor.getCount() > 0) {
            //游标移到第一条
            cursor.moveToFirst();
         
            //游标不在最后一条就循环
            while(!cursor.isAfterLast()) {
                 
                //数据处理,读取
            	int nValue = cursor.getInt(0);
            	
            	if ( nValue > nCount ) {
            		nCount = nValue;
            	}
                
                //游标移到下一条
                cursor.moveToNext();
            }
        }
        
        if ( cursor != null )
        	cursor.close();
        
        if ( db != null )  {
        	if ( db.isOpen() )
        		db.close();
        }

        return nCount;
	}
	
	/**
	 * Counts rows whose READFLAG is exactly 0; any other value counts as read. For example, flags
	 * 0, 1 and 0 give 2. An empty table gives 0.
	 */
	public synchronized int getUnreadMsgCount() {
		
		int nCount = 0;
		
		SQLiteDatabase db = tableOpen.getWritableDatabase();

		Cursor cursor = db.query(SQLTableFavorite.TB_MSG, new String[] { "READFLAG" }, null, null, null, null, null);
       
        if (cursor.getCount() > 0) {
            //游标移到第一条
            cursor.moveToFirst();
         
            //游标不在最后一条就循环
            while(!cursor.isAfterLast()) {
                 
                //数据处理,读取
            	int nValue = cursor.getInt(0);
            	
            	if ( nValue == 0 ) {
            		nCount ++;
            	}
                
                //游标移到下一条
                cursor.moveToNext();
            }
        }
        
        if ( cursor != null )
        	cursor.close();
        
        if ( db != null )  {
        	if ( db.isOpen() )
        		db.close();
        }
        
        System.out.println("getUnreadMsgCount=" + nCount);
        return nCount;
	}
	
	/**
	 * Builds one map per message. The DATE and CMD keys drop the leading underscore of their
	 * column names, and every value is read as a string, so READFLAG comes back as "0" or "1". The
	 * indices 0 to 4 depend on the order of the projection array, so that array and the indices
	 * must change together.
	 */
	public synchronized ArrayList<HashMap<String,Object>> getMsg()  {
		ArrayList<HashMap<String,Object>> Msgs = new ArrayList<HashMap<String,Object>>();
		
		SQLiteDatabase db = tableOpen.getWritableDatabase();
		
		Cursor cursor = db.query(SQLTableFavorite.TB_MSG, new String[] { "ID","READFLAG","_DATE","CONTENT","_CMD"}, null, null, null, null, null);
       
        if (cursor.getCount() > 0) {
            //游标移动到第一条记录的位置
            cursor.moveToFirst();
         
            //判断游标是不是最后一条记录
            while(!cursor.isAfterLast()) {
                 
            	HashMap<String,Object> msg = new HashMap<String,Object>();
            	msg.put("ID", cursor.getString(0));
            	msg.put("READFLAG", cursor.getString(1));
            	msg.put("DATE", cursor.getString(2));
            	msg.put("CONTENT", cursor.getString(3));
            	msg.put("CMD", cursor.getString(4));
            	
            	Msgs.add(msg);
            	
                cursor.moveToNext();
                
            }
        }
        if ( cursor != null )
        	cursor.close();
        
        if ( db != null )  {
        	if ( db.isOpen() )
        		db.close();
        }
        
		return Msgs;
	}
	
	// 保存配置信息
	public void SetNoticeDay(Context context,int SetNoticeDay) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putInt("noticeday", SetNoticeDay);
		editor.commit();
	}

	/**
	 * Returns 0 when the day has never been saved.
	 */
	public int GetNoticeDay(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int nReturn = 0;
		if (sharedata != null) {
			nReturn = sharedata.getInt("noticeday", 0);
		}
		return nReturn;
	}
	
	// 保存配置信息
		public void setLargeSoundFlag(Context context,int nLargeSoundFlag) {
			SharedPreferences user = context.getSharedPreferences("tabIndex",	context.MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();
			editor.putInt("lgsflg", nLargeSoundFlag);
			editor.commit();
		}

		public int getLargeSoundFlag(Context context) {
			SharedPreferences sharedata = context.getSharedPreferences("tabIndex", Context.MODE_PRIVATE);
			int nReturn = 1;
			if (sharedata != null) {
				nReturn = sharedata.getInt("lgsflg", 1);
			}
			return nReturn;
		}
	
	/**
	 * Also stored in the "tabIndex" file, under the key "bindflag".
	 */
	public void setBindConfirmFlag(Context context,boolean nConfirmFlag) {
		SharedPreferences user = context.getSharedPreferences("tabIndex",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putBoolean("bindflag", nConfirmFlag);
		editor.commit();
	}

	/**
	 * Returns true until a value has been saved.
	 */
	public boolean getBindConfirmFlag(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("tabIndex", Context.MODE_PRIVATE);
		boolean nReturn = true;
		if (sharedata != null) {
			nReturn = sharedata.getBoolean("bindflag", true);
		}
		return nReturn;
	}
	
	// 保存配置信息
	public void setBlackFlag(Context context,int xflag) {
		SharedPreferences user = context.getSharedPreferences("tabIndex",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putInt("blackflg", xflag);
		editor.commit();
	}
	
	public int getBlackFlag(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("tabIndex", Context.MODE_PRIVATE);
		int nReturn = 0;
		if (sharedata != null) {
			nReturn = sharedata.getInt("blackflg", 0);
		}
		return nReturn;
	}
	
	//保存配置信息
	public void saveWallInfo(Context context,String xwall) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putString("wall", xwall);
		editor.commit();
	}

	public String getWallInfo(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		String strReturn = "";
		if (sharedata != null) {
			strReturn =  sharedata.getString("wall", "");
		}
		return strReturn;
	}
	
	//保存配置信息
	public void saveCardList(Context context,String cards) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putString("cards", cards);
		editor.commit();
	}

	public String getCardList(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		String strReturn = "";
		if (sharedata != null) {
			strReturn =  sharedata.getString("cards", "");
		}
		return strReturn;
	}
	
	// 保存配置信息
	public void setVersionTipCount(Context context,int nVersionTipCount) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putInt("vertpc", nVersionTipCount);
		editor.commit();
		
		
	}

	public int getVersionTipCount(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int nReturn = 0;
		if (sharedata != null) {
			nReturn = sharedata.getInt("vertpc", 0);
			
		}
		return nReturn;
	}
	
	// 保存配置信息
	public void setLastMsgId(Context context,int nLastMsgId) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putInt("msgid", nLastMsgId);
		editor.commit();
		
		
	}

	public int getLastMsgId(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int nReturn = 0;
		if (sharedata != null) {
			nReturn = sharedata.getInt("msgid", 0);
			
		}
		return nReturn;
	}
	
	// 保存配置信息
	public void setShortCut(Context context,int nShortCut) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putInt("shtcut", nShortCut);
		editor.commit();
		
		
	}

	public int getShortCut(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int nReturn = 0;
		if (sharedata != null) {
			nReturn = sharedata.getInt("shtcut", 0);
			
		}
		return nReturn;
	}
	
	// 保存配置信息
	public void setOldVersion(Context context,String strOldVersion) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putString("ver", strOldVersion);
		editor.commit();
		
		
	}

	public String getOldVersion(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		String strReturn = "";
		if (sharedata != null) {
			strReturn = sharedata.getString("ver", "");
			
		}
		return strReturn;
	};
	
	
	
	// 保存配置信息
	public void setBindConfirmNumber(Context context,String bindnumber) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putString("bindnum", bindnumber);
		editor.commit();
		
		
	}

	public String getBindConfirmNumber(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		String strReturn = "";
		if (sharedata != null) {
			strReturn = sharedata.getString("bindnum", "");
			
		}
		return strReturn;
	};
	
	// 保存配置信息
	public void setTabIndex(Context context,int index) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putInt("index", index);
		editor.commit();
		
		
	}

	/**
	 * The getInt default is 0, so an unset key yields 0. The initial -1 is returned only if
	 * getSharedPreferences yields null.
	 */
	public int getTabIndex(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int nReturn = -1;
		if (sharedata != null) {
			nReturn = sharedata.getInt("index", 0);
		}
		return nReturn;
	}

	// 保存配置信息
	public void setDialType(Context context,int calltype) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putInt("calltype", calltype);
		editor.commit();
		
		
	}

	/**
	 * Reads default to 2 when no dial type has been saved.
	 */
	public int getDialType(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int nReturn = 2;
		if (sharedata != null) {
			nReturn = sharedata.getInt("calltype", 2);
			
		}
		return nReturn;
	}
	// 保存配置信息
	public void setSignCenterFlag(Context context,int calltype) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putInt("signflg", calltype);
		editor.commit();
		
		
	}

	public int getSignCenterFlag(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int nReturn = 0;
		if (sharedata != null) {
			nReturn = sharedata.getInt("signflg", 0);
			
		}
		return nReturn;
	}
	
	// 保存配置信息
	public void setBindTipCount(Context context,int calltype) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putInt("bindtip", calltype);
		editor.commit();
		
		
	}

	public int getBindTipCount(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int nReturn = 0;
		if (sharedata != null) {
			nReturn = sharedata.getInt("bindtip", 0);
			
		}
		return nReturn;
	}
	
	//保存本地编码
	public void setLocalCode(Context context,String localcode) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putString("localcode", localcode);
		editor.commit();
		
		
	}

	public String getLocalCode(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		String strReturn = "";
		if (sharedata != null) {
			strReturn = sharedata.getString("localcode", "");
			
		}
		return strReturn;
	}
	
	// 保存配置信息
	public void setFavoriteFlag(Context context,int xflag) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putInt("favoriteflg", xflag);
		editor.commit();
		
	}

	public int getFavoriteFlag(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int nReturn = 0;
		if (sharedata != null) {
			nReturn = sharedata.getInt("favoriteflg", 0);
			
		}
		return nReturn;
	}
	
	// 保存配置信息
	public void setFamilyFlag(Context context,int xflag) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putInt("familyflg", xflag);
		editor.commit();
		
	}

	public int getFamilyFlag(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int nReturn = 0;
		if (sharedata != null) {
			nReturn = sharedata.getInt("familyflg", 0);
			
		}
		return nReturn;
	}
	
	
	
	// 保存配置信息
		public void setPingFlag(Context context,long xflag) {
			SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();
			editor.putLong("pingflg", xflag);
			editor.commit();
	}

	
	public long getPingFlag(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		long nReturn = 0;
		if (sharedata != null) {
			nReturn = sharedata.getLong("pingflg", 0);
			
		}
		return nReturn;
	}
	
	
	// 保存配置信息
		public void setServerConfigTime(Context context, long xflag) {
			SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();
			editor.putLong("dft_server_tick", xflag);
			editor.commit();
	}

	
	public long getServerConfigTime(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		long nReturn = 0;
		if (sharedata != null) {
			nReturn = sharedata.getLong("dft_server_tick", 0);
			
		}
		return nReturn;
	}
	
	// 保存配置信息
	public void setServerConfig(Context context,String localcode) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putString("dft_server_xml", localcode);
		editor.commit();
		
		
	}

	public String getServerConfig(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		String strReturn = "";
		if (sharedata != null) {
			strReturn = sharedata.getString("dft_server_xml", "");
			
		}
		return strReturn;
	}
	
	// 保存配置信息
	public void setDefaultServerIp(Context context,String localcode) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putString("dft_server_ip", localcode);
		editor.commit();
		
		
	}

	/**
	 * When the key is unset, the fixed literal is returned. The same literal appears twice, for
	 * the case of no preferences and for the unset key, so both copies must be edited together.
	 */
	public String getDefaultServerIp(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		String strReturn = "9c7d6d76cd5f299fd49e05af1c1cc5a68469a619aa04c146";
		if (sharedata != null) {
			strReturn = sharedata.getString("dft_server_ip", "9c7d6d76cd5f299fd49e05af1c1cc5a68469a619aa04c146");
		}
		return strReturn;
	}
	
	// 保存配置信息
	public void setDefaultServerPort(Context context,int localcode) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putInt("dft_server_port", localcode);
		editor.commit();
		
		
	}

	/**
	 * Returns 53 when no port has been saved.
	 */
	public int getDefaultServerPort(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int strReturn = 53;
		if (sharedata != null) {
			strReturn = sharedata.getInt("dft_server_port", 53);
			
		}
		return strReturn;
	}
	
	// 保存配置信息
	public void setAutoRecord(Context context, int flag) {
		SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		
		editor.putInt("Record", flag);
		editor.commit();
	}
	/**
	 * Returns 0 until a value is saved under "Record".
	 */
	public int getAutoRecord(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int strReturn = 0;
		if (sharedata != null) {
			strReturn = sharedata.getInt("Record", 0);
			
		}
		return strReturn;
	}
	
	// 保存配置信息
		public void setDisplay(Context context, boolean flag) {
			SharedPreferences user = context.getSharedPreferences("Config",	context.MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();
			
			editor.putBoolean("display", flag);
			editor.commit();
		}
		/**
		 * Returns false whenever UserInfo.bindnumber equals the empty string, whatever is stored.
		 * A null bindnumber fails that equals test, so the stored "display" value, default false,
		 * is read instead.
		 */
		public boolean getDisplay(Context context) {
			
			if ( "".equals(UserInfo.bindnumber) )
				return false;
			
			SharedPreferences sharedata = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
			boolean strReturn = false;
			if (sharedata != null) {
				strReturn = sharedata.getBoolean("display", false);
				
			}
			return strReturn;
		}
	 
	 
	/**
	 * Writes the static UserInfo fields to the "UserInfo" file. Null strings and null dates are
	 * skipped, so their previously stored values remain. Dates are saved as epoch milliseconds
	 * through getTime. An exception partway through is swallowed, but commit still runs, so the
	 * puts made before the failure are saved.
	 */
	public void saveUserAccout(Context context) {
		SharedPreferences user = context.getSharedPreferences("UserInfo",	context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		try {
			if ( UserInfo.userName != null ) 
				editor.putString("userName", UserInfo.userName);
			if ( UserInfo.passWord != null) 
				editor.putString("passWord", UserInfo.passWord);
			if ( UserInfo.bindnumber != null )
				editor.putString("bindnumber", UserInfo.bindnumber);
			
			editor.putInt("acctype", UserInfo.acctype);
			
			editor.putInt("status", UserInfo.status);
			editor.putInt("level",UserInfo.level);
			editor.putInt("score", UserInfo.score);
			
			editor.putFloat("balance", UserInfo.balance);
			if ( UserInfo.expiration_date != null )  {
				long expired = UserInfo.expiration_date.getTime();
				editor.putLong("expirate", expired);
			}
				
			if ( UserInfo.vip_date != null )  {
				long vipdate = UserInfo.vip_date.getTime();
				editor.putLong("vipdate", vipdate);
			}
		} catch(Exception e) {};
			
			editor.commit();
		
		
		
	}

	/**
	 * Restores the UserInfo fields from the "UserInfo" file. Missing strings become "", acctype
	 * defaults to 1, and the other numbers default to 0. The dates are always assigned, so they
	 * are never left null after this call.
	 */
	public void loadUserAccount(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		if (sharedata != null) {
			UserInfo.userName = sharedata.getString("userName", "");
			if ( UserInfo.userName == null )
				UserInfo.userName = "";
			
			UserInfo.passWord = sharedata.getString("passWord", "");
			if ( UserInfo.passWord == null )
				UserInfo.passWord = "";
			
			UserInfo.bindnumber = sharedata.getString("bindnumber", "");
			if ( UserInfo.bindnumber == null )
				UserInfo.bindnumber = "";
			
			UserInfo.acctype = sharedata.getInt("acctype", 1);
			UserInfo.balance = sharedata.getFloat("balance", 0f);
			UserInfo.status = sharedata.getInt("status", 0);
			
			UserInfo.level = sharedata.getInt("level", 0);
			UserInfo.score = sharedata.getInt("score", 0);
			
			// When no expiry was saved, the date becomes the current time plus a fixed offset in
			// milliseconds. vipdate below uses the same rule.
			long expirate = sharedata.getLong("expirate", System.currentTimeMillis()+1471228928);
			UserInfo.expiration_date = new Date(expirate);
			
			long vipdate = sharedata.getLong("vipdate", System.currentTimeMillis()+1471228928);
			UserInfo.vip_date = new Date(vipdate);
			
		}
	}
}
