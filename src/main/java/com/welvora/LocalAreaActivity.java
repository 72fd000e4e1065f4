/*
 * Lets the user view and change the stored local area code. onCreate fills the field from
 * LocalData, and the right button validates the trimmed input before saving it through LocalData
 * and closing the screen. Invalid input only shows a message box. onResume focuses the field and
 * opens the keyboard after a short delay.
 */
package com.welvora;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvora.tool.ICallBack;
import com.welvora.tool.LocalData;
import com.welvora.tool.MyEditText;
import com.welvora.tool.Utilis;


public class LocalAreaActivity extends Activity{
	MyEditText m_edtTel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.activity_local_code);
	        MyApplication.getApp().addActivity(this);
	        
	        m_edtTel = (MyEditText)findViewById(R.id.editCode);
	        m_edtTel.setText(LocalData.getInstance(this).getLocalCode(this));
	        
	      //返回键
	        LinearLayout layoutBack = (LinearLayout)findViewById(R.id.layoutBtnTitleBack);
	        layoutBack.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					LocalAreaActivity.this.finish();
				}
	        });
	        
	        Button btnRight = (Button)findViewById(R.id.btnRight);
	        btnRight.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					String s = m_edtTel.getText().toString().trim();
					// Checks run left to right, so the empty test comes before charAt(0) and an
					// empty string never reaches it. Accepted codes start with 0 and have at most
					// 5 characters: 010 and 0755 pass, 755 fails on its first digit, and 075512
					// fails on length.
					if(s.length()>5||"".equals(s)||s.charAt(0)!='0')
					{
						// The callback does nothing, so the user stays on the screen to correct
						// the code.
						Utilis.showMessageBoxOk(LocalAreaActivity.this, "区号错误，正确的区号如：010，0755", "温馨提示", new ICallBack(){
							@Override
							public void callback(int eventModel, Object ob) {
							}
						});								
					}else
					{
						LocalData.getInstance(LocalAreaActivity.this).setLocalCode(LocalAreaActivity.this, s);
						LocalAreaActivity.this.finish();
					}
				}
	        });
	}

	public void onResume()
    {
         // The 600 ms delay runs the focus and keyboard request after onResume has returned.
         new Handler().postDelayed(new Runnable() {  
             public void run() {  
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                m_edtTel.requestFocus();
                inputManager.showSoftInput(m_edtTel, 0);
             }  
         }, 600);  
    	super.onResume();
    }

	/**
	 * Removes the registration that addActivity made in onCreate.
	 */
	public void onDestroy()
	{
		MyApplication.getApp().removeActivity(this);		//从Application中移除Activity
		
		super.onDestroy();
	}
}
