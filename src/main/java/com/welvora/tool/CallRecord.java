/*
 * Keeps an in-memory, newest-first copy of the device call log for display, with back-to-back
 * calls of the same type and number grouped into one row. refreshRecord stores the context and
 * starts internalLoad. internalLoad swaps in an empty list, fills it on a background thread
 * through getSystemCallRec and sortList, then broadcasts "CallRecord.Update". While that thread
 * runs, getList returns empty lists. Deleting rows reloads the list, but inserting an outgoing
 * call does not. onChange and notifyChange let other code mark a change and announce it with the
 * same broadcast.
 */
package com.welvora.tool;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;

import com.welvora.MyApplication;
import com.welvora.R;
import com.welvora.TabActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CallRecord {
	
	/**
	 * Rows handed to callers. Each row is a map with keys such as Name, PhoneNumber, CallType,
	 * Time, Sort, Address, ID and IDs, where IDs lists every call-log ID merged into that row.
	 */
	private static ArrayList<HashMap<String,Object>> 	m_list = new ArrayList<HashMap<String,Object>>();
	/**
	 * True from the start of a load until its thread finishes. While true, it blocks a second load
	 * and makes getList return empty lists.
	 */
	private static boolean		m_loading = false;
	private static boolean		m_init = false;
	private static Context 		m_context = null;
	/**
	 * Last type passed to getList, reused by the no-argument getList. "0" means all, "1" incoming,
	 * "2" outgoing and "3" missed, matching the CallType values set in getSystemCallRec.
	 */
	private static String       m_type = "0";
	private static boolean      m_changed = false;
	
	/**
	 * Set when the first load finishes and never cleared here.
	 */
	public static boolean m_loaded = false;
	
	/**
	 * A message with what 1 sent to this handler starts a reload; other messages are ignored.
	 */
	private static Handler  	m_handler = new Handler()	{
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)	{
                internalLoad();
            }
        }
    };
		
	private CallRecord() {
	}
	
	/**
	 * Must be called before any load, since getSystemCallRec reads the call log through m_context.
	 * m_init is set as soon as the load starts, not when it ends.
	 */
	public static void refreshRecord(Context context)	{
		m_context = context;
		internalLoad();
		m_init = true;
	}
	
	public static boolean isInit()		{
		return m_init;
	}
	
	/**
	 * Only sets a flag; the list is not reloaded.
	 */
	public static void onChange() {
        m_changed = true;
    }
	
	/**
	 * Sends at most one broadcast per onChange, however often it is called, and does not reload
	 * the list itself.
	 */
	public static void notifyChange()  {
        if (m_changed)  {
            m_changed = false;
            Intent intent = new Intent("CallRecord.Update");
            MyApplication.getApp().sendBroadcast(intent);
        }
    }
	
	/**
	 * Synchronized so two callers cannot both pass the m_loading check. m_loading is cleared later
	 * by the worker thread, outside this lock.
	 */
	private static synchronized void internalLoad()	{
		if (!m_loading) {
            m_loading = true;
            // getList hands out an empty list until loading ends, so callers never see this list
            // half filled; a list handed out earlier keeps its rows.
            m_list = new ArrayList<HashMap<String,Object>>();
            new Thread() {
                @Override
                public void run() {
                    // The thread fills the list created above, because getSystemCallRec appends to
                    // m_list directly.
                    getSystemCallRec();
                    sortList(m_list);
                    // m_loading is cleared only after sorting, so getList never hands out the list
                    // unsorted.
                    m_loading = false;
                    m_loaded = true;
                    Intent intent = new Intent("CallRecord.Update");
                    MyApplication.getApp().sendBroadcast(intent);
                }
            }.start();
        } else  {
			System.out.println("Call record is loading, ignore duplicate load");
		}
	}
	
	public static ArrayList<HashMap<String,Object>> getList()	{	
		return getList(m_type);
	}
	
	/**
	 * Type "0" or null returns m_list itself rather than a copy. Any other type builds a new list
	 * of the rows whose CallType equals it, so an unknown type yields an empty list. The type is
	 * remembered in m_type only when no load is running.
	 */
	public static ArrayList<HashMap<String,Object>> getList(String strType)	{	
		if (m_loading)	{
            return new ArrayList<HashMap<String,Object>>();
        }
        m_type = strType;
        if ("0".equals(strType) || (null == strType))    {
		    return m_list;
        }   else    {
            ArrayList<HashMap<String,Object>> typelist = new ArrayList<HashMap<String,Object>>();
            int count = m_list.size();
            for (int i =  0; i < count; i++) {
                HashMap<String,Object> item = m_list.get(i);
                Object ct = item.get("CallType");
                if (strType.equals(ct)) {
                    typelist.add(item);
                }
            }
            return typelist;
        }
	}
	
	/**
	 * Formats a duration in seconds with Chinese unit labels. For example, 3725 gives 1小时2分5秒
	 * (3725/3600 = 1, and the remainder 125 is 2 minutes 5 seconds), and 125 gives 2分5秒. A
	 * negative value gives an empty string.
	 */
	private static String seconsToStr(long dif)	{
		String tmp = "";
		if ((dif < 60) && (dif >= 0)) {
            tmp = dif + "秒";
        }   else if ((dif < 3600) && (dif >= 60)) {
            tmp = (dif / 60) + "分" + (dif % 60) + "秒";
        }   else if (dif >= 3600) {
            tmp = (dif / 3600) + "小时" + ((dif % 3600) / 60) + "分" + (dif % 3600) % 60 + "秒";
        }
		return tmp;
	}
	
	/**
	 * Deletes each given call-log ID, such as the IDs list of a merged row, one delete per ID,
	 * then reloads the list once. Needs TabActivity.getInstance() to return an activity.
	 */
	public static void deleteCallRec(ArrayList<String> IDs)	{
        ContentResolver cr = TabActivity.getInstance().getContentResolver();
        int size = IDs.size();
        for (int i = 0; i < size; i++)  {
            String ID = IDs.get(i);
            cr.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", new String[] { ID });
        }
        internalLoad();
	}
	
	/**
	 * Single-ID form, which also reloads afterwards. A merged row's other IDs stay in the call log
	 * and can show up again as a row.
	 */
	public static void deleteCallRec(String ID)	{
		ContentResolver cr = TabActivity.getInstance().getContentResolver();
		cr.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", new String[] { ID });
		internalLoad();
	}
	
	/**
	 * Writes one outgoing call (TYPE 2, marked new) to the system call log. Start and end times
	 * are in milliseconds and the duration is stored in whole seconds, so 1000 and 66500 give 65.
	 * Nothing is written when no TabActivity instance exists, and the cached list is not reloaded
	 * here.
	 */
	public static void insertCallRec(String calledNumber, String calledName, int iCalled, int iCalling, long startTime, long endTime) {	
		if (TabActivity.getInstance() != null)	{
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, calledNumber);
            values.put(CallLog.Calls.CACHED_NAME, calledName);
            values.put(CallLog.Calls.DATE, startTime);
            values.put(CallLog.Calls.DURATION, (endTime - startTime) / 1000);
            values.put(CallLog.Calls.TYPE, "2");
            values.put(CallLog.Calls.NEW, "1");

            System.out.println("insert callrec 1 " + calledName + ", endTime=" + endTime + ", startTime=" + startTime);

            TabActivity.getInstance().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
                    System.out.println("insert callrec 2");
        }
	}

    /**
     * Reads the call log newest first and appends merged rows to m_list. If the query throws, cur
     * stays null and the outer catch ends the load with nothing added.
     */
    private static void getSystemCallRec() {
        try {
            ContentResolver cr= m_context.getContentResolver();
            Cursor cur = null;
            if (null == cur)    {
                try {
                cur= cr.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                            CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls._ID}, null, null, CallLog.Calls.DATE + " DESC");
                }   catch (Exception ex){}
            }
            int callRecCount = cur.getCount();
            if (callRecCount > 0) {
                String strName = "";
                long duration = 0;
                Date date;

                SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sfd2 = new SimpleDateFormat("MM/dd HH:mm");

                // preType and preNum describe the last kept row. curItem and IDs hold that row
                // until a different call arrives, so each row is added one step late and the final
                // one after the loop.
                int preType = -1;
                String preNum = "";
    
                HashMap<String,Object> curItem = null;
                ArrayList<String> IDs = null;
                int validCount = 0;
                cur.moveToFirst();

                while (!cur.isAfterLast()) {
                    String strNum = cur.getString(0);
                    if (strNum != null) {
                        strNum = strNum.trim();
                    }
                    dupCall: try {
                        if ((strNum == null) || ("".equals(strNum)) || (strNum.startsWith("-")))	{
                            // invalid phone number, ignore this record
                            break dupCall;
                        }
                        strName = cur.getString(1);
                        int type = cur.getInt(2);
                        long id = cur.getLong(cur.getColumnIndex(CallLog.Calls._ID));
                        // Only the last kept row is compared, so calls merge when they are
                        // adjacent in date order. Rows skipped in between for bad numbers do not
                        // break the run. The same number with a different type, or coming after
                        // another number, starts a new row.
                        if ((preType == type) && (preNum.equals(strNum))) {
                            // two call record is duplicate
                            if (null != IDs)    {
                                IDs.add(String.valueOf(id));
                            }
                            break dupCall;
                        }
                        // a record is valid
                        duration = cur.getLong(cur.getColumnIndex(CallLog.Calls.DURATION));
                        // DATE holds epoch milliseconds; it is read as a string and parsed.
                        date = new Date(Long.parseLong(cur.getString(3)));
                        // The Sort key puts the year first with zero-padded fields, so comparing
                        // the strings orders rows by time, which sortList relies on.
                        String time = sfd.format(date);
                        // ContactList.getContactName returns the number itself when no contact
                        // matches, so the row then shows the number as its name.
                        if ((strName == null) || ("".equals(strName)) || ((strNum.equals(strName))))   {
                            // try to find name from contact list
                            strName = ContactList.getContactName(strNum);
                        }
                        // add new valid item
    
                        HashMap<String,Object>	item = new HashMap<String,Object>();
                        // Every call type other than incoming and missed is shown as outgoing.
                        if (type == android.provider.CallLog.Calls.INCOMING_TYPE) {
                            item.put("Image", R.drawable.ic_callin);
                            item.put("CallType", "1");
                            item.put("CallDir","呼入" + seconsToStr(duration));
                        }   else if (type == android.provider.CallLog.Calls.MISSED_TYPE) {
                            item.put("Image", R.drawable.ic_callmiss);
                            item.put("CallType", "3");
                            item.put("CallDir", "未接来电");
                        }   else {
                            item.put("Image", R.drawable.ic_callout);
                            item.put("CallType", "2");
                            item.put("CallDir","呼出" + seconsToStr(duration));
                        }
                        item.put("Name", strName);
                        item.put("PhoneNumber", strNum);
                        item.put("Sort", time);
                        item.put("Time", sfd2.format(date));
                        item.put("From", "2");
                        item.put("StartTime", 0);
                        item.put("ID", id);
                        String pn = Utilis.trimPhoneNumber(strNum);
                        String pa;
                        // Numbers that start with 00 after trimming take their place label from
                        // PhoneCodeArea's cardName; all others take it from
                        // Utilis.getPhoneAddress.
                        if (pn.startsWith("00")) {
                            PhoneCodeArea.PhoneAreaCallback callback = PhoneCodeArea.QueryPhonCounryArea(pn);
                            pa = callback.cardName;
                        }   else    {
                            pa = Utilis.getPhoneAddress(pn);
                        }
                        item.put("Address", pa);

                        // The previous row is added only now, so its IDs list already holds every
                        // duplicate appended to it above.
                        if (null != curItem)    {
                            curItem.put("IDs", IDs);
                            m_list.add(curItem);
                            ++validCount;
                        }
                        curItem = item;
                        IDs = new ArrayList<String>();
                        IDs.add(String.valueOf(id));
                        preType = type;
                        preNum = strNum;
                    }	catch (Exception e)	{
                        e.printStackTrace();
                    }
                    cur.moveToNext();
                    // validCount counts rows already added and is checked after every cursor step.
                    // The loop stops once it reaches 61, and the pending row added below makes 62
                    // rows at most.
                    if (validCount > 60)   {
                        break;
                    }
                }
                // Adds the last pending row, whether the loop ended at the end of the cursor or at
                // the cap.
                if (null != curItem && null != IDs) {
                    curItem.put("IDs", IDs);
                    m_list.add(curItem);
                }
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Sorts newest first by comparing the "yyyy-MM-dd HH:mm:ss" Sort strings in reverse order.
	 * Exceptions are printed, not thrown.
	 */
	private static void sortList(ArrayList<HashMap<String,Object>> list)	{
		if ((list != null) && (list.size() > 0))	{
			try {
                Collections.sort(list, new Comparator<Map<String, Object>>(){
                    public int compare(Map<String, Object> arg0, Map<String, Object> arg1) {
                        return ((String) arg1.get("Sort")).compareTo((String) arg0.get("Sort"));
                    }
                });	  
			}	catch (Exception e)	{
				e.printStackTrace();
			}
		}
	}

}
