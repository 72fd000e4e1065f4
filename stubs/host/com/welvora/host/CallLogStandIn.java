/*
 * Keeps calls in static lists shared by every instance until clear(); unlike the platform
 * provider, it ignores each URI.
 */
package com.welvora.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's call log provider (CallLog.Calls), which Robolectric does not have:
 * calls kept in memory, answering a query with any projection (newest first when sorted by "date
 * DESC"), inserts and deletes by "_id=?". Register it for the authority "call_log"; static state,
 * emptied by clear().
 */
public class CallLogStandIn extends ContentProvider {
	private static final List<ContentValues> calls = new ArrayList<ContentValues>();
	private static long nextId = 1;

	public static synchronized void clear() {
		calls.clear();
		nextId = 1;
	}

	/** Adds a call; type is CallLog.Calls.INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE. */
	public static synchronized long add(String number, String name, int type, long date, long duration) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.DURATION, duration);
		return store(v);
	}

	public static synchronized List<ContentValues> calls() {
		return new ArrayList<ContentValues>(calls);
	}

	private static long store(ContentValues v) {
		long id = nextId++;
		v.put(CallLog.Calls._ID, id);
		calls.add(v);
		return id;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<ContentValues> rows = new ArrayList<ContentValues>(calls);
		if (sort != null && sort.startsWith(CallLog.Calls.DATE)) {
			final int dir = sort.endsWith("DESC") ? -1 : 1;
			rows.sort((a, b) -> dir * Long.compare(a.getAsLong(CallLog.Calls.DATE), b.getAsLong(CallLog.Calls.DATE)));
		}
		MatrixCursor c = new MatrixCursor(projection);
		for (ContentValues v : rows) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				row[i] = v.get(projection[i]);
			c.addRow(row);
		}
		return c;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = store(new ContentValues(values));
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		int n = 0;
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).getAsString(CallLog.Calls._ID).equals(args[0])) {
				calls.remove(i);
				n++;
			}
		}
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		return n;
	}

	/**
	 * Updates change nothing and report 0 rows, unlike the platform provider.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
