/*
 * Lets the user pick one of four dial types, each shown as a row with its own check mark. On
 * start, the type stored in LocalData decides which single check is visible. One shared click
 * listener then moves the check to the tapped row and saves that row's type, 0 to 3, back to
 * LocalData. The activity registers with MyApplication on create and removes itself on destroy.
 */
package com.welvora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvora.tool.LocalData;

public class DialCfgActivity extends Activity{
	
	private static final long ID_ZB = 1;
	private static final long ID_CB = 2;
	private static final long ID_MANUAL = 3;
	
	LinearLayout m_layoutType1;
	LinearLayout m_layoutType2;
	LinearLayout m_layoutType3;
	LinearLayout m_layoutType4;
	
	ImageView m_ivCheck1;
	ImageView m_ivCheck2;
	ImageView m_ivCheck3;
	ImageView m_ivCheck4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dialcfg);
		MyApplication.getApp().addActivity(this);

		m_layoutType1 = (LinearLayout)findViewById(R.id.linearLayoutType1);
		m_layoutType2 = (LinearLayout)findViewById(R.id.linearLayoutType2);
		m_layoutType3 = (LinearLayout)findViewById(R.id.linearLayoutType3);
		m_layoutType4 = (LinearLayout)findViewById(R.id.linearLayoutType4);
		
		m_ivCheck1 = (ImageView)findViewById(R.id.ivCheck1);
		m_ivCheck2 = (ImageView)findViewById(R.id.ivCheck2);
		m_ivCheck3 = (ImageView)findViewById(R.id.ivCheck3);
		m_ivCheck4 = (ImageView)findViewById(R.id.ivCheck4);
		
		m_ivCheck1.setVisibility(View.GONE);
		m_ivCheck2.setVisibility(View.GONE);
		m_ivCheck3.setVisibility(View.GONE);
		m_ivCheck4.setVisibility(View.GONE);
		
		// Only 0, 1 and 2 have their own branch, so any other stored value shows the fourth check,
		// whether it is 3 or out of range such as 7.
		int calltype = LocalData.getInstance(DialCfgActivity.this).getDialType(DialCfgActivity.this);
		
		if(calltype == 0){
			m_ivCheck1.setVisibility(View.VISIBLE);
		}else if(calltype == 1){
			m_ivCheck2.setVisibility(View.VISIBLE);
		}else if(calltype == 2){
			m_ivCheck3.setVisibility(View.VISIBLE);
		}else{
			m_ivCheck4.setVisibility(View.VISIBLE);
		}
		
		// All four rows share this listener, which tells them apart by comparing the clicked view
		// with each layout. All checks are hidden first so that exactly one is visible once the
		// matching branch runs.
		OnClickListener l = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_ivCheck1.setVisibility(View.GONE);
				m_ivCheck2.setVisibility(View.GONE);
				m_ivCheck3.setVisibility(View.GONE);
				m_ivCheck4.setVisibility(View.GONE);
				
				// Each matching branch overwrites this default, so tapping the third row stores 2.
				int calltype = 0;
				
				if(m_layoutType1.equals(v))
				{
					calltype = 0;
					m_ivCheck1.setVisibility(View.VISIBLE);
				}
				
				if(m_layoutType2.equals(v))
				{
					calltype = 1;
					m_ivCheck2.setVisibility(View.VISIBLE);
				}
				
				if(m_layoutType3.equals(v))
				{
					calltype = 2;
					m_ivCheck3.setVisibility(View.VISIBLE);
				}
				
				if(m_layoutType4.equals(v))
				{
					calltype = 3;
					m_ivCheck4.setVisibility(View.VISIBLE);
				}
				
				// The choice is saved on every tap, including a repeat tap on the row already
				// checked, so there is no separate confirm step.
				LocalData.getInstance(DialCfgActivity.this).setDialType(DialCfgActivity.this,calltype);
			}
		};
		
		m_layoutType1.setOnClickListener(l);
		m_layoutType2.setOnClickListener(l);
		m_layoutType3.setOnClickListener(l);
		m_layoutType4.setOnClickListener(l);
		
		LinearLayout btnBack = (LinearLayout)findViewById(R.id.layoutBtnTitleBack);
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				DialCfgActivity.this.finish();				
			}
		});
	}
	
	@Override
	public void onDestroy(){
		// Undoes the addActivity call made in onCreate before the platform tears the activity
		// down.
		MyApplication.getApp().removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
