/*
 * Tests the price tab and the payment screens that follow it. Each test signs in "alice" with a
 * balance of 2, starts activities through Host and clicks views by id. It then checks the class
 * and extras of the next started intent, or the dialog text that Host.answer returns. ShadowWebApi
 * supplies the card list, the paid state of cards and the server-side accounts.
 */
package com.welvora;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvora.host.ShadowWebApi;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The price tab and the payment screens. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.reset();
		// The starting balance of 2 is the base for the later checks: a paid card of 50 brings the
		// balance to 52.
		Host.signIn("alice", "secret1", 2f);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the class name of the next activity the app started.
	 */
	private static String started() {
		return Host.nextStarted().getComponent().getClassName();
	}

	@Test
	public void priceTabShowsTheServersPackagesAndOpensThePayment() {
		// The card list is tagged text. A card50 element with a title and a des feeds the first
		// package slot, N1.
		ShadowWebApi.setCards("<card50><title>50元包月</title><des>到账80元</des></card50>");
		TabActivity tab = Host.start(TabActivity.class, new Intent(app, TabActivity.class));
		Host.click(tab, R.id.tvFamily);
		// The price page runs as a child activity inside the tab screen's LocalActivityManager, so
		// its views are read from that child and not from the tab.
		PriceActivity price = (PriceActivity) tab.getLocalActivityManager().getCurrentActivity();
		Host.waitFor(() -> text(price.getWindow().getDecorView(), R.id.textViewTitleN1).equals("50元包月"));
		assertEquals("到账80元", text(price.getWindow().getDecorView(), R.id.textViewDesN1));
		Host.click(price, R.id.linearLayoutTypeN1);
		Intent charge = Host.nextStarted();
		// The card type comes from the card tag: card50 gives "50".
		assertEquals("50", charge.getStringExtra("CardType"));
		// Describe joins the title and the description with a comma: "50元包月" + "," + "到账80元".
		assertEquals("50元包月,到账80元", charge.getStringExtra("Describe"));
		Host.click(price, R.id.linearLayoutKbcall);
		assertEquals(KBCardActivity.class.getName(), started());
		Host.click(price, R.id.layoutRecord);
		assertEquals(KBCardActivity.class.getName(), started());
		Host.click(price, R.id.btnRight);
		assertEquals("file:///android_asset/czhelp.html", Host.nextStarted().getStringExtra("url"));
	}

	@Test
	public void chargeLeadsToPhoneCardsAndWebPayment() {
		// The extras match what the price tab sends for a 100 package.
		Intent i = new Intent(app, ChargeActivity.class).putExtra("CardType", "100").putExtra("Describe", "充100,到账150元");
		ChargeActivity charge = Host.start(ChargeActivity.class, i);
		assertEquals("充100,到账150元", text(charge.getWindow().getDecorView(), R.id.textViewInfo));
		Host.click(charge, R.id.layoutYoumi);
		Intent cards = Host.nextStarted();
		assertEquals(MobileCardActivity.class.getName(), cards.getComponent().getClassName());
		assertEquals("100", cards.getStringExtra("CardType"));
		Host.click(charge, R.id.layoutBank);
		String url = Host.nextStarted().getStringExtra("url");
		assertTrue(url, url.startsWith("http://127.0.0.1:") && url.contains("username=alice") && url.contains("cardtype=100"));

		MobileCardActivity mobile = Host.start(MobileCardActivity.class, cards);
		assertEquals(View.VISIBLE, mobile.findViewById(R.id.linearLayoutTypeDX).getVisibility());
		// Starting the phone-card screen with the same intent the charge screen sent keeps
		// CardType "100", which shows the DX option.
		Host.click(mobile, R.id.linearLayoutTypeLT);
		Intent lt = Host.nextStarted();
		// The LT option prefixes the card type with "new", so "100" becomes "new100", and sends
		// mobile type "ltk".
		assertEquals("new100", lt.getStringExtra("CardType"));
		assertEquals("ltk", lt.getStringExtra("MobileType"));
		MobileCardActivity big = Host.start(MobileCardActivity.class,
				new Intent(app, MobileCardActivity.class).putExtra("CardType", "300").putExtra("Describe", ""));
		// For card type "300" the DX option is hidden.
		assertEquals(View.GONE, big.findViewById(R.id.linearLayoutTypeDX).getVisibility());
	}

	@Test
	public void kbCardIsCheckedAndOnlyAPaidCardCharges() {
		KBCardActivity a = Host.start(KBCardActivity.class);
		Host.awaitKeyboard(a, R.id.editNumber);
		// A 15-digit number is rejected before the password is looked at.
		Host.type(a, R.id.editNumber, "123456789012345");
		assertTrue(Host.answer(a, R.id.btnDone).contains("充值卡卡号为18-22位长的数字串"));
		// The 16-digit number gets past the number check, so the answer moves on to the 7-digit
		// password.
		Host.type(a, R.id.editNumber, "1234567890123456");
		Host.type(a, R.id.editPassword, "1234567");
		assertTrue(Host.answer(a, R.id.btnDone).contains("充值卡密码为8位数字串"));
		Host.type(a, R.id.editPassword, "12345678");
		Host.click(a, R.id.btnDone);
		// With valid input, the server reports the card as unpaid. Confirming that dialog leaves
		// the screen open for another try.
		Host.waitFor(() -> Host.dialogTexts().contains("充值卡未付款"));
		Host.press(BUTTON_POSITIVE);
		assertFalse(a.isFinishing());

		// Marking the card paid for 50 lets the same submission succeed. The balance becomes 2 +
		// 50 = 52 and the screen closes after the success dialog.
		ShadowWebApi.markPaid("1234567890123456", 50f);
		Host.click(a, R.id.btnDone);
		Host.waitFor(() -> Host.dialogTexts().contains("充值成功"));
		Host.waitFor(() -> UserInfo.balance == 52f);
		Host.press(BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void phoneCardPlacesAnOrderThenPaysIt() {
		Intent i = new Intent(app, KBCardActivity.class).putExtra("CardType", "new50").putExtra("MobileType", "szx")
				.putExtra("Describe", "50元");
		KBCardActivity a = Host.start(KBCardActivity.class, i);
		// The title joins the carrier name for "szx" with Describe "50元".
		assertEquals("神州行50元", text(a.getWindow().getDecorView(), R.id.tvTitle));
		Host.type(a, R.id.editNumber, "12345678901234567");
		Host.type(a, R.id.editPassword, "1234567890");
		// A 10-digit password is refused for this carrier; the 18-digit password typed next is
		// accepted.
		assertTrue(Host.answer(a, R.id.btnDone).contains("您输入的神州行密码有误"));
		Host.type(a, R.id.editPassword, "123456789012345678");
		Host.click(a, R.id.btnDone);
		Host.waitFor(() -> Host.dialogTexts().contains("订单未支付"));
		Host.press(BUTTON_POSITIVE);

		ShadowWebApi.markPaid("12345678901234567", 50f);
		Host.click(a, R.id.btnDone);
		Host.waitFor(() -> Host.dialogTexts().contains("提交成功"));
		String order = ShadowWebApi.orders().keySet().iterator().next();
		// The order id is the mobile type, an underscore, 10 digits, an optional hyphen and 4 to 5
		// more digits.
		assertTrue(order, order.matches("szx_\\d{10}-?\\d{4,5}"));
		// Paying the order credits the server-side account, from 2 to 52.
		assertEquals(52f, ShadowWebApi.account("alice").balance, 0.001);
	}

	@Test
	public void cardRulesPerCarrier() {
		// Each row holds the mobile type, the card number, the password and a fragment of the
		// expected refusal.
		String[][] cases = { { "ltk", "1234567890", "12345678901", "联通卡序列号有误" },
				{ "ltk", "123456789012345", "1234567890", "联通卡密码有误" },
				{ "dxk", "", "1", "电信卡卡号有误" }, { "dxk", "12ab", "1", "电信卡卡号有误" },
				{ "dxk", "1", "", "电信卡密码有误" } };
		for (String[] c : cases) {
			// A new screen is started for each case so that input from the previous case cannot
			// carry over.
			KBCardActivity a = Host.start(KBCardActivity.class, new Intent(app, KBCardActivity.class)
					.putExtra("CardType", "new50").putExtra("MobileType", c[0]));
			Host.type(a, R.id.editNumber, c[1]);
			Host.type(a, R.id.editPassword, c[2]);
			assertTrue(c[3], Host.answer(a, R.id.btnDone).contains(c[3]));
		}
	}

	@Test
	public void webPaymentPageCommands() {
		TabActivity tab = Host.start(TabActivity.class, new Intent(app, TabActivity.class));
		// The tab screen is opened and dial type 1 is chosen first, so the service command below
		// ends in a started call without a chooser.
		LocalData.getInstance(app).setDialType(app, 1);
		Intent i = new Intent(app, WebPayActivity.class).putExtra("url", "http://127.0.0.1/pay");
		WebPayActivity pay = Host.start(WebPayActivity.class, i);
		WebView web = pay.findViewById(R.id.webView);
		assertEquals("http://127.0.0.1/pay", shadowOf(web).getLastLoadedUrl());
		// A load error replaces the page with the bundled error page.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://127.0.0.1/pay");
		assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
		// kbvoice:refresh reloads the URL the screen was started with, not the error page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "kbvoice:refresh");
		assertEquals("http://127.0.0.1/pay", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "kbvoice:service");
		assertEquals("8001", Host.awaitStarted().getStringExtra("CalledNumber"));
		// The server balance is changed before finish, and the test then waits for
		// UserInfo.balance to pick up the new 9.
		ShadowWebApi.account("alice").balance = 9f;
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "kbvoice:finish");
		assertTrue(pay.isFinishing());
		Host.waitFor(() -> UserInfo.balance == 9f);
	}
}
