/*
 * Shows one contact's number, name, address and photo from intent extras, and lets the user call
 * the number or toggle it as a favorite stored in LocalData. show() is the way in: it puts the
 * four extras and starts the screen for a result with ACTIVITY_ID, and the favorite toggle sets
 * that result. The numbers "8001" and "8002" get fixed images, count as favorites and have the
 * toggle hidden.
 */
package com.welvora;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvora.tool.LocalData;
import com.welvora.tool.Utilis;

import java.util.HashMap;

public class ContactInfoActivity extends Activity {
	/**
	 * Request code passed by show(), so callers can match it in their own onActivityResult.
	 */
	public static final int ACTIVITY_ID = 6432;
	
	private String m_calledNumber;
	private String m_showName;
	
	/**
	 * Favorite state when the screen opened, compared with the stored state on each toggle.
	 */
	private boolean      m_bFavorite;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact_info);
		
		//add to activity stack
		MyApplication.getApp().addActivity(this);
		
		LinearLayout layoutBtnBack = (LinearLayout) findViewById(R.id.layoutBtnTitleBack);
		
		
		Intent intent = getIntent();
		m_calledNumber = intent.getStringExtra("CalledNumber");
		
		m_showName = intent.getStringExtra("ShowName");
		String photoId = intent.getStringExtra("PhotoId");
		String address = intent.getStringExtra("Address");
		
		TextView tvNumber = (TextView) findViewById(R.id.tvPhoneNumber);
		tvNumber.setText(m_calledNumber);
		
		
		ImageView ivHead = (ImageView) findViewById(R.id.ivHead);
		// Fixed numbers take precedence over any photo id; otherwise any photo id other than the
		// empty string is loaded through Utilis.getContactPhoto.
		if( "8001".equals(m_calledNumber) ) {
			ivHead.setBackgroundResource(R.drawable.ic_contact_80001);
		}else if ( "8002".equals(m_calledNumber) ){
			ivHead.setBackgroundResource(R.drawable.ic_contact_80002);
		}else if( !"".equals(photoId) ){
			//显示photo信息
			Bitmap bmp = Utilis.getContactPhoto(this,photoId);
			ivHead.setImageBitmap(bmp);
		}
		
		TextView tvName = (TextView) findViewById(R.id.tvName);
		tvName.setText(m_showName);
		
		TextView tvAddress = (TextView) findViewById(R.id.tvAddress);
		tvAddress.setText(address);
		
		if( "8001".equals(m_calledNumber) || "8002".equals(m_calledNumber) ) {
			m_bFavorite = true;
			LinearLayout favorite = (LinearLayout) findViewById(R.id.layoutFavorite);
			favorite.setVisibility(View.GONE);
		}else {
			m_bFavorite = isFavoriteNumber(m_calledNumber);
		}
		updateFavoriteControls(m_bFavorite);
		
		LinearLayout layoutFavorite = (LinearLayout) findViewById(R.id.layoutFavorite);
		layoutFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bFavorite = isFavoriteNumber(m_calledNumber);
				// The result is RESULT_FIRST_USER when this click moves the state away from how it
				// was at open, and RESULT_CANCELED when it moves it back. For a screen opened as
				// non-favorite, the first click sees false == false, stores the favorite and sets
				// RESULT_FIRST_USER. A second click sees true, deletes it and sets
				// RESULT_CANCELED.
				if( m_bFavorite == bFavorite) 
					ContactInfoActivity.this.setResult(RESULT_FIRST_USER);
				else
					ContactInfoActivity.this.setResult(RESULT_CANCELED);
				if( bFavorite == false )
					LocalData.getInstance(ContactInfoActivity.this).insertFavorite(m_calledNumber);
				else
					LocalData.getInstance(ContactInfoActivity.this).deleteFavorite(m_calledNumber);
					
				// Uses the toggled value rather than rereading LocalData.
				updateFavoriteControls(!bFavorite);
				
			}
		});
		
		RelativeLayout layoutNumber = (RelativeLayout) findViewById(R.id.layoutPhoneNumber);
		layoutNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Placing the call is left to the TabActivity instance.
				TabActivity.getInstance().preMakeCall(ContactInfoActivity.this, m_calledNumber, m_showName);
			}
		});
		
		layoutBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();//结束当前的activity的生命周期
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println( "on Calling Activity Result, requestCode="  + requestCode + ",resultCode=" + resultCode);
		// When a call's result arrives, this broadcasts "Call.ZB.Exit" and closes
		// this screen as well.
		if( CallingActivity.ACTIVITY_ID == requestCode )
		{
			Intent intent = new Intent("Call.ZB.Exit");
			MyApplication.getApp().sendBroadcast(intent);
			
			finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean isFavoriteNumber( String phoneNumber ) {
		// A number is a favorite when it is a key with a non-null value in the map returned by
		// LocalData.
		HashMap<String, Object> favoriteList = LocalData.getInstance(this).getMyFavorites();
		
		Object obj = favoriteList.get(phoneNumber);
		if( obj != null )
			return true;
		
		return false;
	}
	
	private void updateFavoriteControls(boolean bFavorite) {
		TextView tvFavorite = (TextView) findViewById(R.id.tvFavorite);
		TextView tvBtnFavorite = (TextView) findViewById(R.id.tvBtnFavorite);
		
		// INVISIBLE rather than GONE keeps the marker's space, so the layout does not shift when
		// the state is toggled.
		int delValue = View.INVISIBLE;
		if( bFavorite ) {
			tvBtnFavorite.setText("取消常用联系人");
			delValue = View.VISIBLE;
		}else {
			tvBtnFavorite.setText("设为常用联系人");
			delValue = View.INVISIBLE;
		}
		tvFavorite.setVisibility(delValue);
	}
	
	@Override
	public void onDestroy(){
		
		// Pairs with addActivity in onCreate.
		MyApplication.getApp().removeActivity(this);
		
		super.onDestroy();
	}
	
	public static void show(Activity srcClass, String calledNumber, String showName,String photoId,String address) {
		Intent intent = new Intent(srcClass,ContactInfoActivity.class);
		intent.putExtra("CalledNumber", calledNumber);
		intent.putExtra("ShowName", showName);
		intent.putExtra("PhotoId",photoId);
		intent.putExtra("Address", address);
		srcClass.startActivityForResult(intent, ACTIVITY_ID);
	}
}
