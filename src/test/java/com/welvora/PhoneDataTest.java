/*
 * Checks the cached copies of the phone's contacts and call log, which are filled in the
 * background from the ContactsStandIn and CallLogStandIn providers. A load is finished when its
 * broadcast has been sent or CallRecord.m_loaded is set, so each test waits on one of these before
 * reading the cache. The tests cover the contact search table and a provider that refuses queries.
 * The call log tests cover folding repeated calls, filtering by call type, and what a reload does
 * to a list already handed out.
 */
package com.welvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CallLog;

import com.welvora.host.CallLogStandIn;
import com.welvora.host.ContactsStandIn;
import com.welvora.tool.CallRecord;
import com.welvora.tool.ContactList;
import com.welvora.tool.PhoneCodeArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** The caches of the phone's contacts and call log. */
@RunWith(RobolectricTestRunner.class)
public class PhoneDataTest {
	@Before
	public void setUp() {
		Host.reset();
		PhoneCodeArea.init();
	}

	/**
	 * Scans every broadcast the application has sent since the test began, so once an action has
	 * been seen it stays seen.
	 */
	private static boolean broadcast(String action) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	@Test
	public void contactListBuildsTheSearchTable() {
		ContactsStandIn.add("张三", "13800001234");
		ContactsStandIn.add("Bob", "0755-1234567");
		// refreshList builds the table in the background and sends "ContactList.Update" when it is
		// done.
		ContactList.refreshList(RuntimeEnvironment.getApplication());
		Host.waitFor(() -> broadcast("ContactList.Update"));
		ArrayList<HashMap<String, Object>> table = ContactList.getSearchTable();
		assertEquals(2, table.size());
		assertEquals("张三", table.get(0).get("Name"));
		assertEquals("ZHANG\nSAN", table.get(0).get("PY"));
		assertEquals("北京移动", table.get(0).get("Address"));
		// Separators are removed from stored numbers, and a Latin name is spelled letter by letter
		// as its PY entry.
		assertEquals("07551234567", table.get(1).get("PhoneNumber"));
		assertEquals("B\nO\nB", table.get(1).get("PY"));
		assertEquals("广东深圳固话", table.get(1).get("Address"));
		// The lookup ignores the +86 prefix, so it still finds the contact stored under the bare
		// mobile number.
		assertEquals("张三", ContactList.getContactName("+8613800001234"));
	}

	/** The phone's contacts provider when the app may not read it. */
	public static class RefusingContacts extends ContactsStandIn {
		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args,
				String order) {
			throw new SecurityException("no READ_CONTACTS");
		}
	}

	@Test
	public void refusedContactsLeaveAnEmptyListAndLaterRefreshesWork() {
		// Registering this class under the contacts authority replaces the provider that
		// Host.reset() set up.
		org.robolectric.Robolectric.setupContentProvider(RefusingContacts.class, android.provider.ContactsContract.AUTHORITY);
		ContactsStandIn.add("张三", "13800001234");
		ContactList.refreshList(RuntimeEnvironment.getApplication());
		// The update broadcast is still sent after the refused query, and the table is left empty,
		// not null.
		Host.waitFor(() -> broadcast("ContactList.Update"));
		assertEquals(0, ContactList.getSearchTable().size());
		org.robolectric.Robolectric.setupContentProvider(ContactsStandIn.class, android.provider.ContactsContract.AUTHORITY);
		ContactList.refreshList(RuntimeEnvironment.getApplication());
		// Once the normal provider is registered again, the next refresh finds the contact added
		// earlier.
		Host.waitFor(() -> ContactList.getSearchTable().size() == 1);
	}

	@Test
	public void callRecordFoldsRepeatsAndFiltersMissed() {
		// Entries are listed newest first by date: missed at 4000 and 3000, outgoing at 2000 for
		// 65 s, then missed at 1000.
		CallLogStandIn.add("13800001234", null, CallLog.Calls.MISSED_TYPE, 4000, 0);
		CallLogStandIn.add("13800001234", null, CallLog.Calls.MISSED_TYPE, 3000, 0);
		CallLogStandIn.add("13800001234", null, CallLog.Calls.OUTGOING_TYPE, 2000, 65);
		CallLogStandIn.add("13800001234", null, CallLog.Calls.MISSED_TYPE, 1000, 0);
		CallRecord.refreshRecord(RuntimeEnvironment.getApplication());
		Host.waitFor(() -> CallRecord.m_loaded);
		ArrayList<HashMap<String, Object>> all = CallRecord.getList("0");
		// The two missed calls next to each other fold into one row holding both IDs, while the
		// outgoing call splits off the last missed one, giving 3 rows.
		assertEquals(3, all.size());
		assertEquals(2, ((ArrayList<?>) all.get(0).get("IDs")).size());
		// 65 seconds is shown as 1 minute 5 seconds.
		assertEquals("呼出1分5秒", all.get(1).get("CallDir"));
		// Type "3" is CallLog.Calls.MISSED_TYPE, so only the two missed rows remain.
		ArrayList<HashMap<String, Object>> missed = CallRecord.getList("3");
		assertEquals(2, missed.size());
		for (HashMap<String, Object> m : missed)
			assertEquals("未接来电", m.get("CallDir"));
		assertTrue(broadcast("CallRecord.Update"));

		// A reload leaves the list a screen holds as it was until the screen asks again.
		ArrayList<HashMap<String, Object>> shown = CallRecord.getList("0");
		CallLogStandIn.add("13900005678", null, CallLog.Calls.INCOMING_TYPE, 5000, 30);
		// The flag is cleared first so that the next waitFor waits for this reload and not the
		// finished one.
		CallRecord.m_loaded = false;
		CallRecord.refreshRecord(RuntimeEnvironment.getApplication());
		assertEquals(3, shown.size());
		Host.waitFor(() -> CallRecord.m_loaded);
		assertEquals(3, shown.size());
		// The new incoming call is from another number, so it adds a fourth row instead of folding
		// into one.
		assertEquals(4, CallRecord.getList("0").size());
	}
}
