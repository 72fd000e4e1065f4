/*
 * Lets the user top up an account balance with a prepaid card, either a plain card when no mobile
 * type is given or an szx, ltk or dxk mobile card bought for the package named by the CardType
 * extra. onCreate reads the intent extras, relabels the form for the mobile type and wires the
 * submit button. The button validates input on the UI thread, then runs the WebApi calls on a
 * worker thread. The worker reports back only through m_handerSelf, with what 1 for success or 2
 * for failure, and the handler closes the progress dialog the button opened. On the mobile path an
 * order is placed with PayOrder first, and the card is charged with ChargeByMobile under the same
 * trade number.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvora.tool.LocalData;
import com.welvora.tool.MyEditText;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class KBCardActivity extends Activity {
	// 充值进度对话框
	private ProgressDialog m_progressDlg = null;
	/**
	 * Set from the MobileType extra in onCreate. Null or empty selects the plain card path in both
	 * onCreate and the worker, and the value prefixes every trade number.
	 */
	private String mobileType = "";
	/**
	 * Set from the CardType extra. What remains after removing "new" is the amount in the title
	 * and the integer charged. When it is empty or null, validation uses the plain card rules.
	 */
	private String cardType = "";
	// 处理接收到的消息
	private Handler m_handerSelf = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success: the balance is refreshed, and confirming the dialog closes the activity.
			case 1:
				if (m_progressDlg != null) {
					m_progressDlg.cancel();
				}
				m_progressDlg = null;
				Utilis.UpdateUserBalance();

				AlertDialog.Builder b = new AlertDialog.Builder(
						KBCardActivity.this);
				b.setMessage((String) msg.obj).setTitle("温馨提示")
						.setCancelable(true)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								KBCardActivity.this.finish();
							}
						}).setNegativeButton(null, null);
				AlertDialog alert = b.create();
				alert.show();
				break;
			// Failure: only the dialog is shown, so the form stays open for the user to correct
			// and resubmit.
			case 2:
				if (m_progressDlg != null) {
					m_progressDlg.cancel();
				}
				m_progressDlg = null;
				AlertDialog.Builder b2 = new AlertDialog.Builder(
						KBCardActivity.this);
				b2.setMessage((String) msg.obj).setTitle("温馨提示")
						.setCancelable(true)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).setNegativeButton(null, null);
				AlertDialog alert1 = b2.create();
				alert1.show();
				break;
			default:
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_charge_bycard);
		MyApplication.getApp().addActivity(this); // 在Application中加入Activity

		Intent intent = getIntent();
		cardType = intent.getStringExtra("CardType");
		mobileType = intent.getStringExtra("MobileType");
		String describe = intent.getStringExtra("Describe");
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		TextView tvInfo = (TextView) findViewById(R.id.textViewInfo);
		// No mobile type means the plain card form: the info line is hidden and the layout's
		// default labels stay.
		if ("".equals(mobileType) || mobileType == null) {
			tvTitle.setText("畅联充值卡");
			tvInfo.setVisibility(View.GONE);
		} else {
			TextView tvNumber = (TextView) findViewById(R.id.textViewNumber);
			TextView tvPassword = (TextView) findViewById(R.id.textViewPassword);
			TextView tvKbCard = (TextView) findViewById(R.id.textViewKbCard);
			tvKbCard.setVisibility(View.GONE);

			MyEditText edtCard = (MyEditText) findViewById(R.id.editNumber);
			MyEditText edtPwd = (MyEditText) findViewById(R.id.editPassword);

			// The text Utilis.StrReplace returns for cardType with "new" removed; the title shows
			// it followed by the yuan unit.
			String amount = Utilis.StrReplace(cardType, "new", "");
			tvInfo.setText(describe + ",请确保充值卡金额与套餐充值金额一致");
			// The three checks are independent; a mobile type other than these three keeps the
			// default labels and hints.
			if ("szx".equals(mobileType)) {
				tvNumber.setText("神州行序列号");
				tvPassword.setText("神州行密码");
				edtCard.setHint("17位数字");
				edtPwd.setHint("18位数字");
				tvTitle.setText("神州行" + amount + "元");
			}
			if ("ltk".equals(mobileType)) {
				tvNumber.setText("联通卡序列号");
				tvPassword.setText("联通卡密码");
				edtCard.setHint("15位数字");
				edtPwd.setHint("19位数字");
				tvTitle.setText("联通卡" + amount + "元");
			}
			if ("dxk".equals(mobileType)) {
				tvNumber.setText("电信卡卡号");
				tvPassword.setText("电信卡密码");
				edtCard.setHint("");
				edtPwd.setHint("");
				tvTitle.setText("电信卡" + amount + "元");
			}
		}
		// 返回键
		LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				KBCardActivity.this.finish();
			}
		});

		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyEditText edtCard = (MyEditText) findViewById(R.id.editNumber);
				MyEditText edtPwd = (MyEditText) findViewById(R.id.editPassword);
				// The fields are looked up again here because the onCreate locals exist only
				// inside its else branch.
				final String strCard = edtCard.getText().toString();
				final String strPwd = edtPwd.getText().toString();

				// 卡号有误时只提示卡号错误，卡号正确才校验密码
				String errorMsg = "";
				// The rule set is chosen by cardType, not mobileType. Plain cards need a digit
				// number 16 to 25 long and a password of exactly 8 digits. For example, a 20-digit
				// number with a 6-digit password fails only the password check, because the
				// password is tested only once the number passes.
				if ("".equals(cardType) || cardType == null) {
					if (!(Utilis.isCorrectNumber(strCard)
							&& strCard.length() >= 16
							&& strCard.length() <= 25)) {
						errorMsg = "充值卡卡号为18-22位长的数字串,请核对后再试";
					} else if (!Utilis.isCorrectNumber(strPwd)
							|| strPwd.length() != 8) {
						errorMsg = "充值卡密码为8位数字串,请核对后再试";
					}
				} else {
					// szx and ltk use the same range, 11 to 21 digits, for both fields. A mobile
					// type outside szx, ltk and dxk leaves errorMsg empty, so the charge goes
					// ahead without checks.
					if ("szx".equals(mobileType)) {
						if (!(Utilis.isCorrectNumber(strCard)
								&& strCard.length() > 10 && strCard.length() < 22)) {
							errorMsg = "您输入的神州行序列号有误（神州行序列号为17位数字）";
						} else if (!Utilis.isCorrectNumber(strPwd)
								|| strPwd.length() <= 10 || strPwd.length() >= 22) {
							errorMsg = "您输入的神州行密码有误（神州行密码为18位数字）";
						}
					}
					if ("ltk".equals(mobileType)) {
						if (!(Utilis.isCorrectNumber(strCard)
								&& strCard.length() > 10 && strCard.length() < 22)) {
							errorMsg = "您输入的联通卡序列号有误（联通卡序列号为15位数字）";
						} else if (!Utilis.isCorrectNumber(strPwd)
								|| strPwd.length() <= 10 || strPwd.length() >= 22) {
							errorMsg = "您输入的联通卡密码有误（联通卡密码为19位数字）";
						}
					}
					// dxk only requires both fields to be non-empty digit strings.
					if ("dxk".equals(mobileType)) {
						if (!(Utilis.isCorrectNumber(strCard) && !"".equals(strCard))) {
							errorMsg = "您输入的电信卡卡号有误";
						} else if (!Utilis.isCorrectNumber(strPwd) || "".equals(strPwd)) {
							errorMsg = "您输入的电信卡密码有误";
						}
					}
				}

				if ("".equals(errorMsg)) {
					m_progressDlg = new ProgressDialog(KBCardActivity.this);
					m_progressDlg.setMessage("正在充值,请稍候");
					m_progressDlg.setIndeterminate(true);
					// Not cancelable, so the user cannot dismiss it while the worker runs; only
					// the handler removes it.
					m_progressDlg.setCancelable(false);
					m_progressDlg.show();

					// Network calls run off the main thread. strCard and strPwd are final so the
					// anonymous thread can capture them.
					Thread workThread = new Thread() {
						@Override
						public void run() {
							boolean bKbCharge = false;
							// The path is chosen by mobileType alone, matching how onCreate laid
							// out the form.
							if ("".equals(mobileType) || mobileType == null) {
								bKbCharge = true;
							}
							Message msg;
							WebApi webapi = new WebApi();
							if (bKbCharge) {
								String result = webapi.ChargeByKbCard(
										UserInfo.userName, "", strCard, strPwd);
								// Each reply is parsed by taking the text between the retval tags
								// and between the errmsg tags; retval "0" means success.
								String retval = Utilis.getSectionValue(result,
										"<retval>", "</retval>");
								String errmsg = Utilis.getSectionValue(result,
										"<errmsg>", "</errmsg>");
								msg = new Message();
								if ("0".equals(retval)) {
									// A server message, when present, replaces the default success
									// or failure text.
									if ("".equals(errmsg))
										errmsg = "充值成功";
									msg.what = 1;
								} else {
									if ("".equals(errmsg))
										errmsg = "充值失败,请确保您的手机网络连接正常.";
									msg.what = 2;
								}
								msg.obj = errmsg;
								m_handerSelf.sendMessage(msg);
							} else {
								// 先下单，下单成功后再用手机充值卡支付
								String _outTradeNo = getOutTradeNo();
								String result = webapi.PayOrder(
										UserInfo.userName, cardType,
										_outTradeNo);
								String retval = Utilis.getSectionValue(result,
										"<retval>", "</retval>");
								String errmsg = Utilis.getSectionValue(result,
										"<errmsg>", "</errmsg>");
								msg = new Message();
								if ("0".equals(retval)) {
									String sAmount = Utilis.StrReplace(cardType, "new", "");
									// If the remainder is not an integer, parseInt throws, the
									// exception is ignored, and an amount of 0 is sent.
									int amount = 0;
									try{
										amount = Integer.parseInt(sAmount);
									}catch(Exception ex){
										
									}
									result = webapi.ChargeByMobile(
											UserInfo.userName, strCard,
											strPwd, mobileType, amount, _outTradeNo);
									retval = Utilis
											.getSectionValue(result,
													"<retval>", "</retval>");
									errmsg = Utilis.getSectionValue(result,
											"<errmsg>", "</errmsg>");
									if ("0".equals(retval)) {
										// On success, any server errmsg is replaced by a fixed
										// notice that the credit may take one to two minutes to
										// arrive.
										errmsg = "提交成功，请过1-2分钟后刷新余额，如未到账请重新核对充值卡号、密码。\r\n免费客服电话：5555";
										msg.what = 1;
									} else {
										if ("".equals(errmsg))
											errmsg = "充值失败,请确保您的手机网络连接正常.";
										msg.what = 2;
									}
									msg.obj = errmsg;
								} else {
									if ("".equals(errmsg))
										errmsg = "充值失败,请确保您的手机网络连接正常.";
									msg.what = 2;
								}
								msg.obj = errmsg;
								m_handerSelf.sendMessage(msg);
							}
						}
					};
					workThread.start();
				} else {
					AlertDialog.Builder b = new AlertDialog.Builder(
							KBCardActivity.this);
					b.setMessage(errorMsg).setTitle("温馨提示")
							.setCancelable(true)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).setNegativeButton(null, null);
					AlertDialog alert = b.create();
					alert.show();
				}
			}
		});
	}
	
	/**
	 * Builds the key from a month-to-second timestamp plus a random int, cut to 15 characters and
	 * prefixed by mobileType and an underscore. For example, at 03-12 14:25:30 with nextInt
	 * returning -1234567890, the key 0312142530-1234567890 is cut to 0312142530-1234, giving
	 * szx_0312142530-1234.
	 */
	private String getOutTradeNo(){
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, Math.min(15, key.length()));
		return mobileType + "_" + key;
	}

	/**
	 * Reloads the stored account on every resume, then after 600 ms focuses the card number field
	 * and opens the soft keyboard.
	 */
	public void onResume() {
		LocalData.getInstance(this).loadUserAccount(this);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				MyEditText edit = (MyEditText) findViewById(R.id.editNumber);
				edit.requestFocus();
				inputManager.showSoftInput(edit, 0);
			}
		}, 600);
		super.onResume();
	}

	/**
	 * Removes the registration that addActivity made in onCreate.
	 */
	public void onDestroy() {
		MyApplication.getApp().removeActivity(this); // 从Application中移除Activity

		super.onDestroy();
	}
}
