/*
 * Tests the share screen and the family-number screens. setUp clears the last share request held
 * by the QQ and Weixin SDK classes, adds one contact, signs in with a balance of 20 and sets dial
 * type 1. It then opens the tab screen and waits for the contact cache. Family numbers live in the
 * ShadowWebApi account, which the tests edit directly, and are copied into LocalData after a load.
 */
package com.welvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welvora.host.ContactsStandIn;
import com.welvora.host.ShadowWebApi;
import com.welvora.tool.ContactList;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.wxapi.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Sharing and the family numbers. */
@RunWith(RobolectricTestRunner.class)
public class ShareFamilyTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ShadowWebApi.Account alice;
	private TabActivity tab;

	@Before
	public void setUp() {
		Host.reset();
		// The last share values are static, so they are cleared here; otherwise a wait below could
		// be satisfied by an earlier test's share.
		Tencent.lastShareParams = null;
		WXAPIFactory.lastReq = null;
		ContactsStandIn.add("张三", "13800001234");
		alice = Host.signIn("alice", "secret1", 20f);
		// Dial type 1 makes family calls start directly instead of through the chooser.
		LocalData.getInstance(app).setDialType(app, 1);
		tab = Host.start(TabActivity.class, new Intent(app, TabActivity.class));
		Host.waitFor(() -> "张三".equals(ContactList.getContactName("13800001234")));
	}

	@Test
	public void shareBySmsQqAndWeixin() {
		ShareActivity share = Host.start(ShareActivity.class);
		Host.click(share, R.id.layoutInvite);
		Intent choose = Host.nextStarted();
		assertEquals("true", choose.getStringExtra("ShareKb"));
		// The static selection stands in for the contact picker's answer; only numbers marked
		// "true" are sent the SMS.
		ContactActivity.m_shareSelect = new HashMap<String, String>();
		ContactActivity.m_shareSelect.put("13800001234", "true");
		ContactActivity.m_shareSelect.put("13900001111", "false");
		// Delivering the result with request code 1 makes the share screen build the SMS.
		shadowOf(share).receiveResult(choose, 1, null);
		Intent sms = Host.nextStarted();
		assertEquals("smsto:13800001234", sms.getDataString());
		// The SMS body ends with the invite link carrying the user name.
		assertTrue(sms.getStringExtra("sms_body").endsWith("yq.php?un=alice"));

		Host.click(share, R.id.layoutQQ);
		Host.waitFor(() -> Tencent.lastShareParams != null);
		Bundle qq = Tencent.lastShareParams;
		assertEquals("http://invite.example/web/yq.php?un=alice", qq.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
		assertEquals("优话网络电话", qq.getString(QQShare.SHARE_TO_QQ_APP_NAME));
		// Each QQ callback gives its own toast: complete, error and cancel.
		Tencent.lastShareListener.onComplete(null);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		Tencent.lastShareListener.onError(new UiError());
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
		Tencent.lastShareListener.onCancel();
		assertEquals("取消分享", ShadowToast.getTextOfLatestToast());

		// The first Weixin option sends to a chat session and the second to the timeline, and both
		// carry a thumbnail.
		Host.click(share, R.id.layoutWeixin1);
		SendMessageToWX.Req friend = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
		assertEquals("http://invite.example/web/yq.php?un=alice", ((WXWebpageObject) friend.message.mediaObject).webpageUrl);
		assertTrue(friend.message.thumbData.length > 0);
		Host.click(share, R.id.layoutWeixin2);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);

		Host.click(share, R.id.btnView);
		assertTrue(Host.nextStarted().getStringExtra("url").startsWith("http://api.service.example/web/cs/message.php?username=alice&key="));
		// BaseResp is subclassed inline. A denied response gives a toast and finishes the share
		// screen.
		BaseResp denied = new BaseResp() {
		};
		denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		share.onResp(denied);
		assertEquals("分享被拒绝", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void familyNumbersLoadOnceAndCall() {
		FamilyActivity f = Host.start(FamilyActivity.class);
		ListView list = f.findViewById(R.id.listView);
		// With no numbers on the server, the screen announces an empty list.
		Host.waitFor(() -> "您还没添加亲友号码".equals(ShadowToast.getTextOfLatestToast()));
		alice.families.add("13800001234");
		alice.families.add("02912345678");
		Host.click(f, R.id.layoutRight);
		// Two numbers give a count of 3, so the list holds one row besides them.
		Host.waitFor(() -> list.getCount() == 3);
		assertEquals("张三", ((TextView) row(list, 0).findViewById(R.id.tvName)).getText().toString());
		assertEquals("[13800001234, 02912345678]", LocalData.getInstance(app).getFamilies().toString());
		// Matching ignores separators and country prefixes: "+86 138 0000 1234" matches
		// 13800001234, and "0086-29-12345678" matches 02912345678.
		assertTrue(FamilyActivity.isFamily("+86 138 0000 1234"));
		assertTrue(FamilyActivity.isFamily("0086-29-12345678"));
		assertFalse(FamilyActivity.isFamily("13800001235"));

		// A refresh that the server does not answer keeps the numbers and announces no update.
		ShadowWebApi.setOffline(true);
		int toasts = ShadowToast.shownToastCount();
		Host.click(f, R.id.layoutRight);
		// The refresh icon is hidden once the request ends, answered or not.
		Host.waitFor(() -> f.findViewById(R.id.ivRight).getVisibility() == View.GONE);
		assertEquals("[13800001234, 02912345678]", LocalData.getInstance(app).getFamilies().toString());
		assertEquals(toasts, ShadowToast.shownToastCount());
		ShadowWebApi.setOffline(false);

		alice.families.clear();
		FamilyActivity again = Host.start(FamilyActivity.class);
		// The server list is now empty, yet a new screen still shows 3 rows, because the numbers
		// come from LocalData and are not fetched again.
		assertEquals(3, ((ListView) again.findViewById(R.id.listView)).getCount());

		// Clicking row 1 calls 02912345678.
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("02912345678", Host.awaitStarted().getStringExtra("CalledNumber"));
		// Context item 0 places a direct call, type "zb", to 13800001234.
		f.onContextItemSelected(Host.menuItem(0, 0));
		Intent direct = Host.awaitStarted();
		assertEquals("zb", direct.getStringExtra("CallType"));
		assertEquals("13800001234", direct.getStringExtra("CalledNumber"));
	}

	@Test
	public void familyNumberIsAddedOrChanged() {
		// An empty PhoneNumber opens the editor in add mode.
		Intent add = new Intent(app, FamilyEditActiviy.class).putExtra("PhoneNumber", "");
		FamilyEditActiviy e = Host.start(FamilyEditActiviy.class, add);
		assertEquals("添加亲友号", ((TextView) e.findViewById(R.id.tvTitle)).getText().toString());
		// Typing a number the contacts know shows the contact's name.
		Host.type(e, R.id.editTel, "13800001234");
		assertEquals("张三", ((TextView) e.findViewById(R.id.tvName)).getText().toString());
		Host.click(e, R.id.btnSearch);
		assertEquals("true", Host.nextStarted().getStringExtra("Choose"));
		// With level 0, saving is refused as non-VIP and the charge screen is started.
		assertTrue(Host.answer(e, R.id.btnRight).contains("您还不是VIP用户"));
		assertEquals(ChargeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

		// The level is raised both locally and on the server, since each side is checked.
		UserInfo.level = 1;
		alice.level = 1;
		Host.type(e, R.id.editTel, "123");
		assertTrue(Host.answer(e, R.id.btnRight).contains("手机号码或者电话号码错误"));
		Host.type(e, R.id.editTel, "13800001234");
		Host.click(e, R.id.btnRight);
		Host.waitFor(e::isFinishing);
		// A successful save finishes with result code 1 and stores the number on the server.
		assertEquals(1, shadowOf(e).getResultCode());
		assertEquals("[13800001234]", alice.families.toString());

		FamilyEditActiviy change = Host.start(FamilyEditActiviy.class,
				new Intent(app, FamilyEditActiviy.class).putExtra("PhoneNumber", "13800001234"));
		Host.type(change, R.id.editTel, "13900001111");
		Host.click(change, R.id.btnRight);
		Host.waitFor(change::isFinishing);
		assertEquals("[13900001111]", alice.families.toString());
	}
}
