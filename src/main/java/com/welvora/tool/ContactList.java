/*
 * Keeps an in-memory copy of the phone's contacts and their numbers, plus a flat search table with
 * one row per contact number. refreshList stores the context and starts internalLoad. Its
 * background thread reads contacts through loadContacts and builds the search table with pinyin
 * and place labels. It then publishes both and broadcasts "ContactList.Update". The lookup methods
 * scan m_contactList in order and work only after a load has set it. onChange and notifyChange
 * mark a change and announce it with the same broadcast.
 */
package com.welvora.tool;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.welvora.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactList {

	private static ContactList instance = null;
	/**
	 * Null until the first load completes. getContactCount throws until then, which the lookup
	 * methods catch.
	 */
	private static ArrayList<ContactInfo> m_contactList = null;
	private static boolean	m_changed = false;
	private static boolean  m_loading = false;
	private static boolean	m_init = false;
	private static Context	m_context = null;
	/**
	 * One map per contact phone number, with keys Name, PhoneNumber, PY, LetterIndex, PhotoId,
	 * Address and ContactId.
	 */
	private static ArrayList<HashMap<String,Object>> m_searchTable = null;
	
	private ContactList() {
	}

    /**
     * m_init is set when the load starts, not when it finishes. Use isLoading or the broadcast to
     * know when the data is ready.
     */
    public static void refreshList(Context context)	{
        m_context = context;
        internalLoad();
        m_init = true;
    }

    public static boolean isInit()	{
        return m_init;
    }
	
	public static void onChange()	{
		m_changed = true;
	}
	
	public static boolean isLoading()	{
		return m_loading;
	}

    /**
     * Broadcasts once per onChange call and clears the flag; it does not reload.
     */
    public static void notifyChange()  {
        if (m_changed)  {
            m_changed = false;
            Intent intent = new Intent("ContactList.Update");
            MyApplication.getApp().sendBroadcast(intent);
        }
    }

    /**
     * A call made during a load returns at once without queuing another load. The old list and
     * table stay readable until the thread replaces them.
     */
    private static void internalLoad()	{
        if (m_loading)  {
            System.out.println("## return while loading contact list");
            return;
        }
        m_loading = true;
        new Thread() {
            @Override
            public void run() {
                ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
                try {
                    // If loadContacts throws, the empty list is kept, so the published data
                    // becomes empty.
                    contacts = loadContacts(m_context);
                }   catch (Exception e) {
                    e.printStackTrace();
                }
				// The contact list is published before the search table is built, and
				// getContactCount below reads it, so the loop covers exactly these contacts.
				m_contactList = contacts;
                ArrayList<HashMap<String,Object>> searchTable  = new ArrayList<HashMap<String,Object>>();

                Chiniese py = new Chiniese();
                int count = getContactCount();
                for (int i = 0; i < count; i++) {
                    ContactInfo item = contacts.get(i);
                    // Pinyin of the name from Chiniese.getTotalWords with a newline argument; "#"
                    // is kept when that call throws.
                    String ppy = "#";
                    try {
                        ppy = py.getTotalWords(item.name, "\n");
                    }   catch (Exception e){
                    }
                    // A contact with no numbers adds no rows, so it cannot be found through the
                    // search table.
                    for (int j = 0; j < item.phones.size(); j++)    {
                        HashMap<String,Object> h = new HashMap<String,Object>();
                        String phone = item.phones.get(j);
                        h.put("Name", item.name);
                        h.put("PhoneNumber", phone);
                        h.put("PY", ppy);
                        h.put("LetterIndex", "");
                        h.put("PhotoId", item.photo_id);
                        phone = Utilis.trimPhoneNumber(phone);
                        String addr;
                        // Uses the same place-label rule as the call log: trimmed numbers starting
                        // with 00 go to PhoneCodeArea, and all others to Utilis.getPhoneAddress.
                        // PhoneNumber keeps the untrimmed number.
                        if (phone.startsWith("00")) {
                            PhoneCodeArea.PhoneAreaCallback callback = PhoneCodeArea.QueryPhonCounryArea(phone);
                            addr = callback.cardName;
                        }   else    {
                            addr = Utilis.getPhoneAddress(phone);
                        }
                        h.put("Address", addr);
                        h.put("ContactId", item.id);
                        searchTable.add(h);
                    }
                }
				m_searchTable = searchTable;
                // Loading is cleared only after both fields are replaced, just before the update
                // broadcast.
                m_loading = false;
                Intent intent = new Intent("ContactList.Update");
                MyApplication.getApp().sendBroadcast(intent);
            }
        }.start();
    }

    /**
     * Returns null for any position out of range, or before the first load, instead of throwing.
     */
    public static ContactInfo getContactInfo(int position)	{
        ContactInfo info = null;
        try {
            info = m_contactList.get(position);
        }   catch (Exception ex)    {
        }
        return info;
    }

    /**
     * Exact match on the contact ID string. Returns null when none matches or the list is not
     * loaded.
     */
    public static ContactInfo getContactInfoById(String ID) {
        try {
            int count = getContactCount();
            for (int i = 0; i < count; i++) {
                ContactInfo info = getContactInfo(i);
                if (info.id.equals(ID))
                    return info;
            }
        }   catch (Exception ex)    {
        }
        return null;
    }

    public static int getContactCount() {
		return m_contactList.size();
	}

    /**
     * Matches when a stored number, after trimming, contains the trimmed query as a substring, and
     * returns the first such contact in list order. For example, a query of 12345 matches a stored
     * 8612345.
     */
    public static ContactInfo getContactInfoByNumber(String number) {
        try {
            int count = getContactCount();
            number = Utilis.trimPhoneNumber(number);
            for (int i = 0; i < count; i++) {
                ContactInfo info = getContactInfo(i);
                int z = info.phones.size();
                for (int j = 0; j < z; j++) {
                    String contactNo = Utilis.trimPhoneNumber(info.phones.get(j));
                    if (contactNo != null) {
                        int pos = contactNo.indexOf(number);
                        if (pos >= 0)
                            return info;
                    }
                }
            }
        }   catch (Exception ex)    {
        }
        return null;
    }

    /**
     * Gives 8001 and 8002 fixed labels and returns an empty number as is. Otherwise it uses the
     * same substring match as getContactInfoByNumber and returns the contact's name. With no
     * match, or before the first load, it returns the number it was given.
     */
    public static String getContactName(String number)	{
        if ("8001".equals(number))  {
            number = "免费客服热线";
        }   else if ("8002".equals(number)) {
            number = "在线语音测试";
        }   else if ("".equals(number)) {
            number = "";
        }   else    {
            try {
                int count = getContactCount();
                String trimmed = Utilis.trimPhoneNumber(number);
                for (int i = 0; i < count; i++) {
                    ContactInfo info = getContactInfo(i);
                    int z = info.phones.size();
                    for (int j = 0; j < z; j++) {
                        String contactNo = Utilis.trimPhoneNumber(info.phones.get(j));
                        if (contactNo != null) {
                            int pos = contactNo.indexOf(trimmed);
                            if (pos >= 0)
                                return info.name;
                        }
                    }
                }
            }   catch (Exception ex)    {
            }
        }
        return number;
    }
	
	/**
	 * Instance method, unlike the rest. It compares stored numbers exactly, without trimming, and
	 * returns an empty string when nothing matches.
	 */
	public String getContactID(String number)	{
        try {
            int count = getContactCount();
            for (int i = 0; i < count; i++)	{
                ContactInfo info = getContactInfo(i);
                int z = info.phones.size();
                for (int j = 0; j < z; j++)	{
                    String contactNo = info.phones.get(j);
                    if (contactNo.equals(number))	{
                        return info.id;
                    }
                }
            }
        }   catch (Exception ex)    {
        }
		return "";
	}

    /**
     * Gives an empty list before the first load finishes, and the previous table while a reload
     * runs.
     */
    public static ArrayList<HashMap<String,Object>> getSearchTable()    {
        return (m_searchTable == null) ? new ArrayList<HashMap<String,Object>>() : m_searchTable;
    }

    /**
     * Works in two passes. The first reads every contact and indexes it by ID. The second reads
     * every phone row and attaches its number to the contact with that CONTACT_ID, so the map must
     * be filled first. Phone rows for IDs not seen in the first pass are dropped, and with no
     * contacts the phone table is not read.
     */
    private static ArrayList<ContactInfo> loadContacts(Context context) {
        ContentResolver cr= context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        int contactsCount = cur.getCount();
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
		HashMap<String, ContactInfo> map = new HashMap<String, ContactInfo>();
        if (contactsCount > 0 && cur.moveToFirst())  {
            while (true)   {
				ContactInfo contact = new ContactInfo();
                contact.name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contact.id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
	            contact.photo_id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                // Null photo IDs become empty strings, and an unnamed contact shows as (未知).
                if (contact.photo_id == null) {
                    contact.photo_id = "";
                }
                if (contact.name == null || "".equals(contact.name)) {
					contact.name = "(未知)";
				}
				map.put(contact.id, contact);
				contacts.add(contact);
                if (!cur.moveToNext())  {
                    break;
                }
            }
			cur.close();

			Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            if (phones.getCount() > 0)  {
                phones.moveToFirst();
                while (true) {
                    String num = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// Numbers are stored after StrReplace(num, "-", ""), and getContactID compares
					// against this stored form.
					num = Utilis.StrReplace(num, "-", "");
                    String id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					ContactInfo contact = map.get(id);
					if (contact != null)	{
						contact.phones.add(num);
					}
                    if (!phones.moveToNext())   {
                        break;
                    }
                }
            }
            phones.close();
        }
        return contacts;
	}

    /**
     * Holds one contact. phones is filled only by the second pass of loadContacts, and id stays
     * "0" unless a row sets it.
     */
    static public class ContactInfo {
		public String id = "0";
        public String photo_id = "";
        public String name = "";
		public ArrayList<String> phones = new ArrayList<String>();
    }
}
