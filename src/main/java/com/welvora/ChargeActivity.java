package com.welvora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.WebApi;

/**
 * Payment choice for one package: the CardType extra ("30".."500") names it and Describe
 * ("title,description") is shown. It leads to the prepaid phone card screen or to the server's
 * payment page.
 */
public class ChargeActivity extends Activity {
	private String m_cardType = "";
	private String m_describe = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_charge);
		MyApplication.getApp().addActivity(this);

		if (UserInfo.userName == null || "".equals(UserInfo.userName)) {
			LocalData.getInstance(this).loadUserAccount(this);
		}

		m_cardType = getIntent().getStringExtra("CardType");
		m_describe = getIntent().getStringExtra("Describe");

		TextView tvInfo = (TextView) findViewById(R.id.textViewInfo);
		tvInfo.setText(m_describe);

		LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 手机充值卡
		LinearLayout layoutMobileCard = (LinearLayout) findViewById(R.id.layoutYoumi);
		layoutMobileCard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ChargeActivity.this, MobileCardActivity.class);
				intent.putExtra("CardType", m_cardType);
				intent.putExtra("Describe", m_describe);
				startActivity(intent);
			}
		});

		// 支付宝网页支付
		LinearLayout layoutAlipayWap = (LinearLayout) findViewById(R.id.layoutAlipayWap);
		layoutAlipayWap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPayPage("alipaywap");
			}
		});

		// 银行卡网页支付
		LinearLayout layoutBank = (LinearLayout) findViewById(R.id.layoutBank);
		layoutBank.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPayPage("bank");
			}
		});
	}

	/**
	 * The order page is one of the server's pages, addressed like the others by the user name and
	 * its key.
	 */
	private void openPayPage(String payType) {
		WebApi api = new WebApi();
		Intent intent = new Intent(this, WebPayActivity.class);
		intent.putExtra("url", api.GetApiPath("md5") + "/userapi/pay.php?username=" + UserInfo.userName
				+ "&cardtype=" + m_cardType + "&paytype=" + payType + "&key=" + api.Md5UserName(UserInfo.userName));
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		MyApplication.getApp().removeActivity(this);
		super.onDestroy();
	}
}
