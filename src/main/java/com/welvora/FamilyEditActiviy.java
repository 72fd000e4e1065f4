/*
 * An Android screen for adding or changing the user's family number. It is opened with a
 * "PhoneNumber" extra: an empty value means add mode, and any other value is the existing number
 * to be replaced. The confirm button sends users at the USER_NORMAL level to a charge offer. For
 * other users it validates the typed number, then a worker thread calls WebApi.SetFamily and
 * reports back through m_handerSelf, with what 1 for success or what 2 plus an error text. The
 * contact picker uses request code 100 and fills the field from
 * ContactActivity.m_selectedPhoneNumber.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvora.tool.ContactList;
import com.welvora.tool.MyEditText;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

public class FamilyEditActiviy extends Activity {

	/**
	 * The number passed in by the caller, or empty in add mode. It is sent to SetFamily as the
	 * number being replaced, and it decides which fallback error text the worker uses.
	 */
	private String m_phoneNumber = "";
	/**
	 * Created and shown by the confirm click, and cancelled and cleared only by the handler's two
	 * result cases.
	 */
	private ProgressDialog m_progressDlg = null;
	
	/**
	 * Built as a field during activity construction, so it handles messages on the main thread
	 * even though the worker thread posts them.
	 */
	private Handler m_handerSelf = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success: drop the progress dialog, refresh the balance, and return result code 1 so
			// a caller that used startActivityForResult can detect the change.
			case 1:
				if (m_progressDlg != null)
					m_progressDlg.cancel();
				m_progressDlg = null;
				
				Utilis.UpdateUserBalance();
				
				FamilyEditActiviy.this.setResult(1);
				FamilyEditActiviy.this.finish();
				break;
			// Failure: msg.obj is always the error String set by the worker thread, shown in a
			// single-button dialog.
			case 2:
			{
				if (m_progressDlg != null)
					m_progressDlg.cancel();
				m_progressDlg = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(FamilyEditActiviy.this);
				builder.setMessage(msg.obj.toString())
						   .setTitle("温馨提示")
				       .setCancelable(true)
				       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       })
				       .setNegativeButton(null, null);
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_family_edit);
		MyApplication.getApp().addActivity(this);
		
		//get phone number
		m_phoneNumber = getIntent().getStringExtra("PhoneNumber");
		TextView tvSite = (TextView) findViewById(R.id.tvOfficalSite);
		TextView tvName = (TextView) findViewById(R.id.tvName);
		
		// Add mode sets the add title, the tip text, the underlined site link and a placeholder
		// name. Edit mode shows the contact name for the existing number and hides the link.
		if ("".equals(m_phoneNumber))
		{
			
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvTitle.setText("添加亲友号");
			
			TextView tvMsg = (TextView) findViewById(R.id.tvTip);
			tvMsg.setText("1200积分可免费升级VIP,您也可以通过充值最低100元获得VIP,详情请咨询客服热线");
			
			tvSite.setText(Html.fromHtml( "<u>http://www.site.example</u>" ));
			// Opens the same address in whatever app handles ACTION_VIEW.
			tvSite.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Uri uri = Uri.parse("http://www.site.example");
					Intent it = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(it);
				}
            });
			
			tvName.setText("<点击这里查找亲友>");
			
			m_phoneNumber = "";
		}else
		{
			tvName.setText(ContactList.getContactName(m_phoneNumber));
			tvSite.setVisibility(View.GONE);
		}
		
		
		//init edit control
		MyEditText etTel = (MyEditText) findViewById(R.id.editTel);
		// Prefill with the incoming number and put the cursor at its end.
		etTel.setText(m_phoneNumber);
		etTel.setSelection(m_phoneNumber.length(), m_phoneNumber.length());
		etTel.addTextChangedListener(new TextWatcher(){ 
            @Override 
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, 
                    int arg3) { 
            } 

            @Override 
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) { 
            }

            @Override 
            public void afterTextChanged(Editable s) 
            { 
            	// The name label follows the typed text. It looks up the contact only when
            	// Utilis.isCorrectPhoneNumber accepts the text, and otherwise it clears the label
            	// so no stale name stays while typing.
            	MyEditText etTel = (MyEditText) findViewById(R.id.editTel);
            	String p = etTel.getText().toString();
            	TextView tvName = (TextView) findViewById(R.id.tvName);
        		
        		if (Utilis.isCorrectPhoneNumber(p))
        		{
        			tvName.setText(ContactList.getContactName(p));
        		}else
        		{
        			tvName.setText("");
        		}
            } 
        }); 
		
		//设置返回功能
		LinearLayout layoutBack = (LinearLayout)findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new OnClickListener(){ 	  
			public void onClick(View v) 
			{
		        	FamilyEditActiviy.this.finish();
		    } 

       }); 
		
		//关联查找通讯录
		LinearLayout layoutSearch = (LinearLayout)findViewById(R.id.layoutSearch);
		ImageButton btnSearch = (ImageButton)findViewById(R.id.btnSearch);
		// Shared by the search icon and its surrounding layout. The "Choose" extra asks
		// ContactActivity for selection mode, and request code 100 is matched in onActivityResult.
		OnClickListener listenFind = new OnClickListener(){ 	  
			public void onClick(View v) 
			{
				Intent i = new Intent(FamilyEditActiviy.this, ContactActivity.class); 
				i.putExtra("Choose", "true");
	  	    	startActivityForResult(i, 100);
		    } 

		};
		
		btnSearch.setOnClickListener(listenFind);
		layoutSearch.setOnClickListener(listenFind);
		
		//设置right button
		Button btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setOnClickListener(new OnClickListener(){ 	  
			public void onClick(View v) 
			{
				// USER_NORMAL users cannot set a family number. They are offered a charge screen
				// instead.
				if (UserInfo.level == UserInfo.USER_NORMAL)
				{
					// Offers to open ChargeActivity with fixed card-type and description extras.
					// Cancel only closes the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(FamilyEditActiviy.this);
					builder.setMessage("您还不是VIP用户，不能添加亲友号码(拨打亲友号码夜间00:00-07:00免费,国内长途直拨0.08元)")
					       .setTitle("温馨提示")
					       .setCancelable(true)
					       .setPositiveButton("我要成为VIP用户", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   Intent intent = new Intent(FamilyEditActiviy.this, ChargeActivity.class);
					        	   intent.putExtra("CardType", "100");
					        	   intent.putExtra("Describe", "充值100到账150元，送白银VIP【请联系客服更改套餐】");
					        	   startActivity(intent);
					           }
					       })
					       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}else
				{
					
					MyEditText editTel = (MyEditText) findViewById(R.id.editTel);
					final String phoneNumber = editTel.getText().toString();
					
					// Validation runs before any progress dialog or thread, so the early return
					// leaves nothing to clean up.
					if (!Utilis.isCorrectPhoneNumber(phoneNumber))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(FamilyEditActiviy.this);
						builder.setMessage("手机号码或者电话号码错误（亲友号仅支持国内手机、固话）")
						       .setTitle("温馨提示")
						       .setCancelable(true)
						       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						           }
						       })
						       .setNegativeButton(null, null);
						AlertDialog alert = builder.create();
						alert.show();
						return;
					}
					
					// Not cancelable, so the user cannot dismiss it while the request runs. Only
					// the handler closes it.
					m_progressDlg = new ProgressDialog(FamilyEditActiviy.this);
					m_progressDlg.setMessage("正在设置亲友号");
					m_progressDlg.setIndeterminate(true);
					m_progressDlg.setCancelable(false);
					
					try
					{
						// getCurrentFocus can return null when nothing has focus. The resulting
						// exception is swallowed, so hiding the keyboard never stops the request.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}catch (Exception ex)
					{
						
					}
					m_progressDlg.show();
					//set family number
					new Thread() { 
						  
			            // The network call runs off the UI thread and reaches the UI only through
			            // m_handerSelf messages.
			            public void run() { 
			            	
			            	WebApi api = new WebApi();
			            	
			            	// A missing extra arrives as null. Normalizing it to empty here makes
			            	// it read as add mode for both the request and the error text.
			            	if (m_phoneNumber == null) m_phoneNumber = "";
			            	// The new number is trimmed with Utilis.trimPhoneNumber. The old
			            	// number is passed exactly as received.
			            	String s = api.SetFamily(UserInfo.userName, UserInfo.passWord, 
			            			Utilis.trimPhoneNumber(phoneNumber), m_phoneNumber);
			            	
			                // The reply is read as tagged text. Only a retval of "0" counts as
			                // success, and any other value goes down the error path.
			                String retVal = Utilis.getSectionValue(s, "<retval>", "</retval>");
			                if ("0".equals(retVal))
			                {
			                	m_handerSelf.sendEmptyMessage(1);
			                }else
			                {
			                	Message msg = new Message();
			                	String error = Utilis.getSectionValue(s, "<errmsg>", "</errmsg>");
			                	// When the reply carries no errmsg, a generic network hint is
			                	// used, worded for add or change depending on m_phoneNumber.
			                	if ("".equals(error))
								{
									if ("".equals(m_phoneNumber))
									{
										error = "添加亲友号失败.请检查您的手机网络连接是否正常.";
									}else
									{
										error = "更改亲友号失败.请检查您的手机网络连接是否正常.";
									}
								}
			                	msg.what = 2;
			                	msg.obj = error;
				            	m_handerSelf.sendMessage(msg);
			                }
			                // Prints the raw server reply to standard output in both cases.
			                System.out.println(s);
			            }         
			        }.start();
					
				}
					
						    
		    }
		
		});
	}
	
	@Override
	public void onDestroy()
	{
		// Takes this screen out of the application's activity list that onCreate added it to.
		MyApplication.getApp().removeActivity(FamilyEditActiviy.this);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
		Intent data)
	{
	// Acts only when the picker started with code 100 returns result 1. The chosen number comes
	// from the static ContactActivity.m_selectedPhoneNumber, not from the data intent.
	if (requestCode == 100 && resultCode == 1)
	{
		MyEditText etTel = (MyEditText) findViewById(R.id.editTel);
		// The field gets the trimmed number, while the name lookup below uses the untrimmed value.
		String s = Utilis.trimPhoneNumber(ContactActivity.m_selectedPhoneNumber);
		etTel.setText(s);
		etTel.setSelection(s.length(), s.length());
		TextView tvName = (TextView) findViewById(R.id.tvName);
		tvName.setText(ContactList.getContactName(ContactActivity.m_selectedPhoneNumber));
	}
	// Passed up for any request code, including 100.
	super.onActivityResult(requestCode, resultCode, data);
	}
	
}
