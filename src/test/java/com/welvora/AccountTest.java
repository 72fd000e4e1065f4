/*
 * Drives the account screens under Robolectric. Each test starts activities through Host, types
 * and clicks, then checks dialogs, toasts, started intents, UserInfo and the fake server accounts
 * kept by ShadowWebApi. setUp resets Host and registers alice with password secret1, balance 10
 * and bound number 13800001234, so every test starts from the same server state. Results between
 * screens are delivered by hand with receiveResult, in place of the platform returning a result to
 * the opener.
 */
package com.welvora;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvora.host.ShadowWebApi;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register, trial login, login, forgotten and changed password, own number. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The application context, used for LocalData reads and system services.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.reset();
		ShadowWebApi.addAccount("alice", "secret1", 10f).bindnumber = "13800001234";
	}

	/**
	 * The resource id the ImageView's background was created from, used to tell ic_correct from
	 * ic_wrong.
	 */
	private static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	/**
	 * The class name of the next activity Host saw started.
	 */
	private static String startedClass() {
		return Host.awaitStarted().getComponent().getClassName();
	}

	@Test
	public void registerChecksTheNameThenRegistersAndLogsIn() {
		RegistActivity a = Host.start(RegistActivity.class);
		View name = a.findViewById(R.id.edtAccount);
		// The name is checked only when focus leaves the field, so each check types into a focused
		// field and then moves focus to the password field.
		name.requestFocus();
		Host.type(a, R.id.edtAccount, "public");
		a.findViewById(R.id.edtPassword1).requestFocus();
		// The check waits on a server reply, so the test waits for the icon to appear instead of
		// asserting at once.
		Host.waitFor(() -> a.findViewById(R.id.ivAccount).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.ic_wrong, icon(a, R.id.ivAccount));
		assertEquals("账号public已经被注册过了", ShadowToast.getTextOfLatestToast());
		name.requestFocus();
		Host.type(a, R.id.edtAccount, "bob2016");
		a.findViewById(R.id.edtPassword1).requestFocus();
		Host.waitFor(() -> a.findViewById(R.id.ivAccount).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.ic_correct, icon(a, R.id.ivAccount));
		Host.type(a, R.id.edtPassword1, "secret2");
		assertEquals(R.drawable.ic_correct, icon(a, R.id.ivPassword1));

		// Registering opens TabActivity with a LoginTip extra, stores the password on the server,
		// signs in under the new name and posts exactly one notification.
		Host.click(a, R.id.btnRight);
		Intent tabs = Host.awaitStarted();
		assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
		assertNotNull(tabs.getStringExtra("LoginTip"));
		assertEquals("secret2", ShadowWebApi.account("bob2016").password);
		assertEquals("bob2016", UserInfo.userName);
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
	}

	@Test
	public void registerRulesAgreementAndRefusal() {
		RegistActivity a = Host.start(RegistActivity.class);
		assertTrue(Host.answer(a, R.id.tvProtocal).contains("服务内容"));
		((CheckBox) a.findViewById(R.id.checkBox)).setChecked(false);
		assertFalse(a.findViewById(R.id.btnRight).isClickable());
		((CheckBox) a.findViewById(R.id.checkBox)).setChecked(true);
		// abc has 3 characters, one short of the 4-character minimum.
		Host.type(a, R.id.edtAccount, "abc");
		assertTrue(Host.answer(a, R.id.btnRight).contains("账号长度为4-32个字符"));
		Host.type(a, R.id.edtAccount, "alice");
		Host.type(a, R.id.edtPassword1, "secret9");
		// A name that is already taken is also refused at submit time, this time in a dialog
		// rather than a toast.
		Host.click(a, R.id.btnRight);
		Host.waitFor(() -> Host.dialogTexts().contains("账号alice已经被注册过了"));
	}

	@Test
	public void quickTrialLogsInAsPublic() {
		RegistActivity a = Host.start(RegistActivity.class);
		// The trial entry signs in as the shared public account with password 666666 and opens the
		// tabs.
		assertTrue(Host.answer(a, R.id.layoutNoRegist).contains("快速试用"));
		assertEquals(TabActivity.class.getName(), startedClass());
		assertEquals("public", UserInfo.userName);
		assertEquals("666666", UserInfo.passWord);
	}

	@Test
	public void loginChecksThenLogsInOrShowsTheRefusal() {
		LoginActivity a = Host.start(LoginActivity.class);
		// ab is too short for a name, and 12345, at five characters, is one short of the
		// 6-character password minimum.
		Host.type(a, R.id.editName, "ab");
		assertTrue(Host.answer(a, R.id.btnDone).contains("账号长度为4-32个字符"));
		Host.type(a, R.id.editName, "alice");
		Host.type(a, R.id.editPassword, "12345");
		assertTrue(Host.answer(a, R.id.btnDone).contains("密码长度为6-20个字符"));

		EditText pwd = a.findViewById(R.id.editPassword);
		pwd.setText("wrong12");
		// Ticking the box must not move the cursor, which stays at position 3.
		pwd.setSelection(3);
		((CheckBox) a.findViewById(R.id.checkBox)).setChecked(true);
		assertEquals(3, pwd.getSelectionStart());
		Host.click(a, R.id.btnDone);
		// A wrong password is reported by a toast, and the screen stays open.
		Host.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

		Host.type(a, R.id.editPassword, "secret1");
		Host.click(a, R.id.btnDone);
		assertEquals(TabActivity.class.getName(), startedClass());
		assertTrue(a.isFinishing());
		// Clearing UserInfo and reloading from LocalData proves that the successful login saved
		// the account.
		UserInfo.userName = "";
		LocalData.getInstance(app).loadUserAccount(app);
		assertEquals("alice", UserInfo.userName);
	}

	@Test
	public void changeUserReturnsOneAndForgotPasswordPassesTheName() {
		ShadowWebApi.addAccount("bob2016", "secret2", 1f);
		UserInfo.userName = "alice";
		// The ChangeUser extra "true" changes the title, and a successful login finishes the
		// screen with result code 1.
		Intent i = new Intent(app, LoginActivity.class).putExtra("ChangeUser", "true");
		LoginActivity a = Host.start(LoginActivity.class, i);
		assertEquals("更改账号", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		Host.type(a, R.id.editName, "bob2016");
		// The forgotten-password link passes the name typed in the field, bob2016, not the
		// signed-in alice.
		Host.click(a, R.id.tvForgetpwd);
		assertEquals("bob2016", Host.nextStarted().getStringExtra("UserName"));
		Host.type(a, R.id.editPassword, "secret2");
		Host.click(a, R.id.btnDone);
		Host.waitFor(a::isFinishing);
		assertEquals(1, shadowOf(a).getResultCode());
	}

	@Test
	public void forgottenPasswordIsResetWithTheSpokenCode() {
		// UserInfo names bob2016 while the field says alice, so the reset screen has to take its
		// name from the intent.
		UserInfo.userName = "bob2016";
		LoginActivity login = Host.start(LoginActivity.class);
		Host.type(login, R.id.editName, "alice");
		Host.click(login, R.id.tvForgetpwd);
		Intent forgot = Host.nextStarted();
		GetpwdActivity a = Host.start(GetpwdActivity.class, forgot);
		assertEquals("alice", ((TextView) a.findViewById(R.id.etName)).getText().toString());
		Host.type(a, R.id.etNumber, "13800001234");
		// Asking for the code disables the button behind the countdown label and puts the called
		// number in the tip.
		Host.click(a, R.id.btnCode);
		Host.waitFor(() -> ((Button) a.findViewById(R.id.btnCode)).getText().toString().contains("再听一次"));
		assertFalse(a.findViewById(R.id.btnCode).isEnabled());
		assertTrue(((TextView) a.findViewById(R.id.tvTip)).getText().toString().contains("13800001234"));

		// 0000 is refused with 验证码错误; ShadowWebApi.codeFor then gives the code the fake server
		// issued for that number.
		Host.type(a, R.id.etCode, "0000");
		Host.type(a, R.id.etPassword, "newpass1");
		Host.click(a, R.id.btnDone);
		Host.waitFor(() -> Host.dialogTexts().contains("验证码错误"));
		Host.press(BUTTON_POSITIVE);
		Host.type(a, R.id.etCode, ShadowWebApi.codeFor("13800001234"));
		Host.click(a, R.id.btnDone);
		Host.waitFor(() -> Host.dialogTexts().contains("设置成功"));
		Host.press(BUTTON_POSITIVE);
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals("newpass1", ShadowWebApi.account("alice").password);

		// Returning result 1 to the login screen makes it sign in with the new password and open
		// the tabs.
		shadowOf(login).receiveResult(forgot, 1, null);
		assertEquals(TabActivity.class.getName(), startedClass());
		assertEquals("newpass1", UserInfo.passWord);
	}

	@Test
	public void passwordChangeChecksInOrder() {
		UserInfo.userName = "alice";
		UserInfo.passWord = "secret1";
		PwdActivity a = Host.start(PwdActivity.class);
		// Each row types the old, new and repeated passwords and expects the listed error. The
		// rows follow the order of the checks, so each row passes every check before the one it
		// targets: empty old, 3-character old, wrong old, 3-character new, mismatched repeat.
		String[][] cases = { { "", "", "", "请填写旧密码" }, { "123", "", "", "密码长度为6-20" },
				{ "secret9", "", "", "旧密码不正确" }, { "secret1", "new", "", "密码长度为6-20" },
				{ "secret1", "newpass1", "newpass2", "两次输入的密码不一致" } };
		for (String[] c : cases) {
			Host.type(a, R.id.editOld, c[0]);
			Host.type(a, R.id.editPassword1, c[1]);
			Host.type(a, R.id.editPassword2, c[2]);
			assertTrue(c[3], Host.answer(a, R.id.btnDone).contains(c[3]));
		}
		// Once the repeat matches, the change goes through, and both the server and LocalData hold
		// the new password.
		Host.type(a, R.id.editPassword2, "newpass1");
		Host.click(a, R.id.btnDone);
		Host.waitFor(a::isFinishing);
		assertEquals("newpass1", ShadowWebApi.account("alice").password);
		UserInfo.passWord = "";
		LocalData.getInstance(app).loadUserAccount(app);
		assertEquals("newpass1", UserInfo.passWord);
	}

	@Test
	public void ownNumberIsBoundWithTheSpokenCode() {
		ShadowWebApi.addAccount("bob2016", "secret2", 1f);
		UserInfo.userName = "bob2016";
		UserInfo.passWord = "secret2";
		UserInfo.bindnumber = "13800001234";
		// With the display setting on, the detail line at the end shows the bound number.
		LocalData.getInstance(app).setDisplay(app, true);
		DisplayCfgActivity display = Host.start(DisplayCfgActivity.class);
		Host.click(display, R.id.linearLayoutModify);
		Intent modify = Host.nextStarted();
		BindNumberActivity bind = Host.start(BindNumberActivity.class, modify);
		Host.awaitKeyboard(bind, R.id.editNumber);
		Host.type(bind, R.id.editNumber, "123");
		Host.click(bind, R.id.btnRight);
		// 123 is refused at once, and the negative button closes that dialog.
		assertTrue(Host.dialogTexts().contains("号码不正确"));
		Host.press(BUTTON_NEGATIVE);
		Host.type(bind, R.id.editNumber, "02066668888");
		Host.click(bind, R.id.btnRight);
		// The positive button confirms 02066668888, and BindConfirmActivity is started with that
		// number in the Phone extra.
		Host.press(BUTTON_POSITIVE);
		Intent confirm = Host.awaitStarted();
		assertEquals("02066668888", confirm.getStringExtra("Phone"));

		BindConfirmActivity c = Host.start(BindConfirmActivity.class, confirm);
		// BindConfirmActivity records the number as pending as soon as it is created.
		assertEquals("02066668888", LocalData.getInstance(app).getBindConfirmNumber(app));
		Host.type(c, R.id.editText, "0000");
		Host.click(c, R.id.btnRight);
		Host.waitFor(() -> Host.dialogTexts().contains("验证码错误"));
		Host.press(BUTTON_POSITIVE);
		Host.type(c, R.id.editText, ShadowWebApi.codeFor("02066668888"));
		Host.click(c, R.id.btnRight);
		// After the right code, the confirm screen finishes with 1, the number is bound both
		// locally and on the server, and the confirm flag is set.
		Host.waitFor(c::isFinishing);
		assertEquals(1, shadowOf(c).getResultCode());
		assertEquals("02066668888", UserInfo.bindnumber);
		assertEquals("02066668888", ShadowWebApi.account("bob2016").bindnumber);
		assertTrue(LocalData.getInstance(app).getBindConfirmFlag(app));
		// Results are passed up by hand: result 1 makes BindNumberActivity finish, and its own
		// result code goes on to the display screen, which then shows the new number.
		shadowOf(bind).receiveResult(confirm, 1, null);
		assertTrue(bind.isFinishing());
		shadowOf(display).receiveResult(modify, shadowOf(bind).getResultCode(), null);
		assertEquals("已启用显号，显示号码为:02066668888",
				((TextView) display.findViewById(R.id.tvDetail4)).getText().toString());
	}

	@Test
	public void nameAndPasswordRules() {
		String[] err = new String[1];
		// Names must be 4 to 32 characters: abcd and the 32-character name pass, while abc and the
		// 33-character name fail. Chinese characters and a hyphen are refused, and a null error
		// array is accepted.
		assertFalse(Utilis.isCorrectUserName("abc", err));
		assertTrue(Utilis.isCorrectUserName("abcd", err));
		assertTrue(Utilis.isCorrectUserName("a23456789012345678901234567890bc", err));
		assertFalse(Utilis.isCorrectUserName("a23456789012345678901234567890bcd", err));
		assertFalse(Utilis.isCorrectUserName("张三abcd", err));
		assertEquals("账号名不能包含中文", err[0]);
		assertFalse(Utilis.isCorrectUserName("ab-cd", null));
		assertFalse(Utilis.isCorrectPassWord("", err));
		assertEquals("密码不能为空", err[0]);
		// Passwords must be 6 to 20 characters: 12345 and the 21-digit string fail, while 123456
		// and 20 digits pass; # is one of the forbidden characters.
		assertFalse(Utilis.isCorrectPassWord("12345", err));
		assertTrue(Utilis.isCorrectPassWord("123456", err));
		assertTrue(Utilis.isCorrectPassWord("12345678901234567890", err));
		assertFalse(Utilis.isCorrectPassWord("123456789012345678901", err));
		assertFalse(Utilis.isCorrectPassWord("pass#word", err));
		assertTrue(err[0].startsWith("密码不能含以下任何字符之一"));
	}
}
