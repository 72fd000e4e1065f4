/*
 * Shows and toggles a number-display setting that depends on a bound phone number held in
 * UserInfo.bindnumber. Tapping the display row flips the flag in LocalData when a number is bound;
 * with no bound number it shows a dialog offering BindNumberActivity instead. The modify row opens
 * BindNumberActivity with a "Modify" extra. Every launch uses request code 100, and both a result
 * code of 1 and an "UpdateBalance" broadcast reread the stored flag and redraw through setDisplay.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;

public class DisplayCfgActivity extends Activity{
	
	/**
	 * Kept so onDestroy can unregister the same receiver registered in onCreate; null means none
	 * is registered.
	 */
	private MyBroadcastReceiver m_broadcastReceiver = null;

	LinearLayout m_layoutDisplay;
	LinearLayout m_layoutModify;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_displaycfg);
		MyApplication.getApp().addActivity(this);

		m_layoutDisplay = (LinearLayout)findViewById(R.id.linearLayoutDisplay);
		m_layoutModify = (LinearLayout)findViewById(R.id.linearLayoutModify);
		
		m_layoutModify.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(DisplayCfgActivity.this,BindNumberActivity.class);
				// This extra marks the launch as a change of an existing number, unlike the launch
				// from the dialog, which sends no extra.
				it.putExtra("Modify", true);
				startActivityForResult(it,100);			
			}
		});
		
		m_layoutDisplay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// An empty bound number blocks the toggle, so the flag cannot be switched on
				// without a number to show.
				if("".equals(UserInfo.bindnumber)){
					AlertDialog.Builder builder = new AlertDialog.Builder(DisplayCfgActivity.this);
					builder.setMessage("您还未设置本机号码")
					.setTitle("温馨提示")
					.setCancelable(true)
					.setPositiveButton("免费设置", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent it = new Intent(DisplayCfgActivity.this,BindNumberActivity.class);
							startActivityForResult(it,100);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}else{
					// Read, invert, save, then redraw: a stored true becomes false, is saved, and
					// the switch is drawn closed.
					boolean bSelect = LocalData.getInstance(DisplayCfgActivity.this).getDisplay(DisplayCfgActivity.this);
					bSelect = !bSelect;
					LocalData.getInstance(DisplayCfgActivity.this).setDisplay(DisplayCfgActivity.this, bSelect);
					setDisplay(bSelect);
				}
			}
		});

		LinearLayout btnBack = (LinearLayout)findViewById(R.id.layoutBtnTitleBack);
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				DisplayCfgActivity.this.finish();				
			}
		});
		
		// The switch starts on only when a number is bound and the flag is set. A set flag with no
		// bound number is drawn off, but the stored flag is left unchanged.
		if("".equals(UserInfo.bindnumber)==false
				&& LocalData.getInstance(DisplayCfgActivity.this).getDisplay(DisplayCfgActivity.this)){
			
			setDisplay(true);
		}else{
			setDisplay(false);
		}
		
		// The null check prevents the same receiver from being registered twice.
		if(m_broadcastReceiver == null){
			m_broadcastReceiver = new MyBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("UpdateBalance");
			registerReceiver(m_broadcastReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy(){
		MyApplication.getApp().removeActivity(this);
		if(m_broadcastReceiver != null){
			unregisterReceiver(m_broadcastReceiver);
			m_broadcastReceiver = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 on request 100 triggers a redraw from the stored flag; any other
		// result leaves the view as it is.
		if(requestCode == 100){
			if(resultCode == 1){
				boolean bSelect = LocalData.getInstance(DisplayCfgActivity.this).getDisplay(DisplayCfgActivity.this);
				setDisplay(bSelect);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only updates the views and does not persist anything. When on, the detail text includes the
	 * current bound number, so a redraw after binding shows the new number.
	 */
	private void setDisplay(boolean bSelect){
		TextView tvText4 = (TextView)findViewById(R.id.tvText4);
		TextView tvDetail4 = (TextView)findViewById(R.id.tvDetail4);
		ImageView ivDisplaySwitch = (ImageView)findViewById(R.id.ivDisplaySwitch);
		
		if(bSelect==true){
			ivDisplaySwitch.setBackgroundResource(R.drawable.btn_switch_open);
			tvDetail4.setText("已启用显号，显示号码为:"+UserInfo.bindnumber);
		}else{
			ivDisplaySwitch.setBackgroundResource(R.drawable.btn_switch_close);
			tvDetail4.setText("未启用显号,对方显示未知号码或系统指定号码");
		}
	}
	
	/**
	 * An inner class so it can call setDisplay. It ignores every action except "UpdateBalance", on
	 * which it rereads the flag from LocalData.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  if(intent.getAction().equals("UpdateBalance")){
				  boolean bSelect = LocalData.getInstance(DisplayCfgActivity.this).getDisplay(DisplayCfgActivity.this);
				  setDisplay(bSelect);
			  }
		  }
	}
}
