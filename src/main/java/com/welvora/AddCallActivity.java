/*
 * Screen for entering a phone number, typed into the text field or picked from the contact screen.
 * The number goes back through the static m_phoneNumber together with result code 1, so the caller
 * reads that field after this activity finishes with that code. Picking a contact starts
 * ContactActivity with request 100. When it returns code 1, its selected number is copied in and
 * this screen finishes at once, with no second confirm.
 */
package com.welvora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welvora.tool.MyEditText;
import com.welvora.tool.Utilis;


public class AddCallActivity extends Activity {
	
	/**
	 * Static so the launching screen can read it after finish; it keeps the last confirmed value
	 * until it is overwritten.
	 */
	public static String m_phoneNumber;
	private MyEditText m_edtText;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addcall);
		MyApplication.getApp().addActivity(this);
		
		m_edtText = (MyEditText) findViewById(R.id.editTel);
		
		LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		View.OnClickListener listenFind = new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(AddCallActivity.this, ContactActivity.class);
				it.putExtra("Choose", "true");
				startActivityForResult(it, 100);
			}
		};
		btnSearch.setOnClickListener(listenFind);
		
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stored before setResult and finish, so the value is in place when the caller's
				// result callback runs.
				m_phoneNumber = m_edtText.getText().toString();
				setResult(1);
				finish();
			}
		});
	}
	
	public void onResume() {
		super.onResume();
		
		// Runs once, 800 ms after each resume, on the UI thread.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Focus comes first so the soft keyboard attaches to the number field.
				m_edtText.requestFocus();
				imm.showSoftInput(m_edtText, 0);
			}
		}, 800);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100 && resultCode == 1)
		{
			// Same view id as m_edtText, so the text read back a few steps below is the trimmed
			// number set here.
			MyEditText etTel = (MyEditText) findViewById(R.id.editTel);
			String s = Utilis.trimPhoneNumber(ContactActivity.m_selectedPhoneNumber);
			etTel.setText(s);
			etTel.setSelection(s.length(), s.length());
			m_phoneNumber = m_edtText.getText().toString();
			setResult(1);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void onDestroy() {
		MyApplication.getApp().removeActivity(this);
		super.onDestroy();
	}
	
}
