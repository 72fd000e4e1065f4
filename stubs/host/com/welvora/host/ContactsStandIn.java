package com.welvora.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's contacts provider (ContactsContract), which Robolectric does not have:
 * contacts with their phone numbers and photos, kept in memory. It answers the queries and inserts
 * the app makes: all contacts, all phone rows (or those of one "contact_id=N"), a photo row by
 * "_id = ?", and the raw contact, name and phone inserts of a restore batch. Register it for
 * ContactsContract.AUTHORITY; static state, emptied by clear().
 */
public class ContactsStandIn extends ContentProvider {
	private static class Contact {
		long id;
		String name = "";
		String photoId = null;
		List<String> numbers = new ArrayList<String>();
	}

	private static final List<Contact> contacts = new ArrayList<Contact>();
	private static final Map<Long, byte[]> photos = new HashMap<Long, byte[]>();
	private static long nextId = 1;

	public static synchronized void clear() {
		contacts.clear();
		photos.clear();
		nextId = 1;
	}

	/** Adds a contact; returns its id. */
	public static synchronized long add(String name, String... numbers) {
		Contact c = new Contact();
		c.id = nextId++;
		c.name = name;
		for (String n : numbers)
			c.numbers.add(n);
		contacts.add(c);
		return c.id;
	}

	/** Gives the contact a photo held in a data row of its own; returns that row's id. */
	public static synchronized long setPhoto(long contactId, byte[] image) {
		long dataId = nextId++;
		photos.put(dataId, image);
		find(contactId).photoId = String.valueOf(dataId);
		return dataId;
	}

	/** "name:number,number" per contact, in the order they were added. */
	public static synchronized List<String> dump() {
		List<String> out = new ArrayList<String>();
		for (Contact c : contacts)
			out.add(c.name + ":" + String.join(",", c.numbers));
		return out;
	}

	private static Contact find(long id) {
		for (Contact c : contacts)
			if (c.id == id)
				return c;
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String path = uri.getPath();
		if (path.startsWith("/contacts")) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "photo_id" });
			for (Contact ct : contacts)
				c.addRow(new Object[] { ct.id, ct.name, ct.photoId });
			return c;
		}
		if (path.startsWith("/data/phones")) {
			long only = (selection != null && selection.startsWith("contact_id="))
					? Long.parseLong(selection.substring(11).trim()) : -1;
			MatrixCursor c = new MatrixCursor(new String[] { "contact_id", "data1", "display_name", "version" });
			for (Contact ct : contacts)
				for (String n : ct.numbers)
					if (only < 0 || only == ct.id)
						c.addRow(new Object[] { ct.id, n, ct.name, 1 });
			return c;
		}
		if (path.startsWith("/data")) {
			MatrixCursor c = new MatrixCursor(new String[] { "data15" });
			byte[] photo = (args != null && args.length > 0) ? photos.get(Long.parseLong(args[0])) : null;
			if (photo != null)
				c.addRow(new Object[] { photo });
			return c;
		}
		return null;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String path = uri.getPath();
		Uri result = null;
		if (path.startsWith("/raw_contacts")) {
			long id = add("");
			result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
		} else if (path.startsWith("/data")) {
			Contact c = find(values.getAsLong("raw_contact_id"));
			String mime = values.getAsString("mimetype");
			if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime))
				c.name = values.getAsString("data1");
			else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime))
				c.numbers.add(values.getAsString("data1"));
			result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, nextId++);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
