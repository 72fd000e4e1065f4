/*
 * Shows six recharge price options and hands the chosen one to ChargeActivity. On create it wires
 * the row clicks and registers a receiver, then fetches the card list on a worker thread and posts
 * it to mHandler. mHandler saves that list through LocalData before refreshing the rows.
 * UpdateCardInfo always reads the saved copy rather than the message, and onResume calls it too,
 * so rows show cached labels before the network answer arrives. payOrder reads whatever title and
 * description a row currently shows and sends them on as extras.
 */
package com.welvora;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvora.alipay.Result;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

public class PriceActivity extends Activity
{
	/**
	 * Card type codes passed to payOrder and sent on as the CardType extra; in ascending order
	 * they select the title and description view pairs N0 to N5.
	 */
	private static final String CARD_NORMAL_30 = "30";
	private static final String CARD_NORMAL_50 = "50";
	private static final String CARD_NORMAL_100 = "100";
	private static final String CARD_NORMAL_200 = "200";
	private static final String CARD_NORMAL_300 = "300";
	private static final String CARD_NORMAL_500 = "500";
	
	/**
	 * Read only by onKeyDown: when true, the back key first calls Utilis.UpdateUserBalance.
	 */
	private boolean mUpdateBalance = false;
	/**
	 * Held so onDestroy unregisters exactly the receiver registered in onCreate; null means none
	 * is registered.
	 */
	private MyBroadcastReceiver m_broadcastReceiver = null;
	/**
	 * Built with the activity on the main thread, so handleMessage runs there and may touch views;
	 * it receives the result posted by the card-fetch thread in onCreate.
	 */
	Handler  mHandler = new Handler()
	{
		@Override
    	public void handleMessage(Message msg) 
		{
            Result resultObj = new Result((String)msg.obj);
            switch (msg.what) 
            {
                // what 200 carries the raw list string from WebApi.GetCards. An empty string saves
                // nothing, so the cached list and current labels stay as they were; a non-empty
                // one must be saved first because UpdateCardInfo reads only from LocalData, never
                // from msg.obj.
                case 200:	//服务器返回的卡列表
                	String cards = (String) msg.obj;
                	if(!("".equals(cards)))
                	{
                		/*保存卡数据到本地*/
                		LocalData.getInstance(PriceActivity.this).saveCardList(PriceActivity.this, cards);
                		/*根据卡数据更新*/
                    	UpdateCardInfo();
                	}
                    break;
                default:
                    break;
           }
        }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_charge_price);
		MyApplication.getApp().addActivity(this);
		
		LinearLayout layoutKbCard = (LinearLayout) findViewById(R.id.linearLayoutKbcall);
		layoutKbCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PriceActivity.this, KBCardActivity.class);
				startActivity(i);
			}
		});  
		/*充值纪录*/
		LinearLayout layoutRecord = (LinearLayout) findViewById(R.id.layoutRecord);
		layoutRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PriceActivity.this, KBCardActivity.class);
				startActivity(i);
			}
		});   
		/*30元*/
		LinearLayout layoutN0 = (LinearLayout) findViewById(R.id.linearLayoutTypeN0);
		layoutN0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payOrder(CARD_NORMAL_30);
			}
		});  
		/*50元*/
		LinearLayout layoutN1 = (LinearLayout) findViewById(R.id.linearLayoutTypeN1);
		layoutN1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payOrder(CARD_NORMAL_50);
			}
		});  
		/*100元*/
		LinearLayout layoutN2 = (LinearLayout) findViewById(R.id.linearLayoutTypeN2);
		layoutN2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payOrder(CARD_NORMAL_100);
			}
		}); 
		/*200元*/
		LinearLayout layoutN3 = (LinearLayout) findViewById(R.id.linearLayoutTypeN3);
		layoutN3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payOrder(CARD_NORMAL_200);
			}
		}); 
		/*300元*/
		LinearLayout layoutN4 = (LinearLayout) findViewById(R.id.linearLayoutTypeN4);
		layoutN4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payOrder(CARD_NORMAL_300);
			}
		}); 
		/*500元*/
		LinearLayout layoutN5 = (LinearLayout) findViewById(R.id.linearLayoutTypeN5);
		layoutN5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payOrder(CARD_NORMAL_500);
			}
		}); 
		
		/*********************************************************************
		 * 从服务器获取最新卡信息
		 ***********************************************/
		new Thread() {
		    // The network call runs off the main thread and returns its result through mHandler
		    // instead of touching views. UserInfo.userName is read as it stands when the thread
		    // runs; if it is still null the literal "public" is sent.
		    public void run() {
		    	String userName = UserInfo.userName;
		    	if(null == userName)
		    	{
		    		userName = "public";
		    	}
				String cards = new WebApi().GetCards(userName);
		    	Message msg = new Message();
		    	msg.what = 200;
		    	msg.obj = cards;
		    	mHandler.sendMessage(msg);
		    }
		}.start(); 
		
		/*充值说明跳转*/
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utilis.openWebPage(PriceActivity.this, "充值说明", "file:///android_asset/czhelp.html");
			}
		});
		
		/*注册消息处理*/
		if(null == m_broadcastReceiver)
		{
			m_broadcastReceiver = new MyBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
	        filter.addAction("UpdateBalance");		//更新账户余额
	        registerReceiver(m_broadcastReceiver, filter);
		}
	}
	
	/**
	 * Reloads the saved account only when the name or password is missing. It then repaints the
	 * rows from the cached card list, both on first show and on return from another screen.
	 */
	@Override
	public void onResume() 
	{
		/*********************************************************************
		 * 从本地读取帐户信息
		 ***********************************************/
		if (null == UserInfo.userName || null == UserInfo.passWord) 
		{
			LocalData.getInstance(this).loadUserAccount(this);
		}
		
		/*根据卡数据更新*/
		UpdateCardInfo();
		
	    super.onResume();
	}
	
	/*根据拿到的数据刷新按钮文字*/
	private void UpdateCardInfo()
	{
		/*从本地卡数据更新*/
    	String cards = LocalData.getInstance(this).getCardList(this);
    	// When the cached list is empty no row is touched, so the layout's own text stays.
    	if(!("".equals(cards)))
    	{
    		/*获取各个按钮的标题与说明文字*/
    		String card30 = Utilis.getSectionValue(cards, "<card30>", "</card30>");
    		// For each denomination the cardNN section is taken from the list, then its title and
    		// des from inside it. Rows are handled one by one, so a row whose title comes back
    		// empty keeps its previous text while the others still change. Example: a list where
    		// only card50 has a title changes row N1 alone.
    		String title = Utilis.getSectionValue(card30, "<title>", "</title>");
    		String des = Utilis.getSectionValue(card30, "<des>", "</des>");
    		if(!("".equals(title)))
    		{
    			TextView tvDesN0 = (TextView) findViewById(R.id.textViewDesN0);
    			TextView tvTitleN0 = (TextView) findViewById(R.id.textViewTitleN0);
    			tvTitleN0.setText(title);
    			tvDesN0.setText(des);
    		}
    		
    		String card50 = Utilis.getSectionValue(cards, "<card50>", "</card50>");
    		title = Utilis.getSectionValue(card50, "<title>", "</title>");
    		des = Utilis.getSectionValue(card50, "<des>", "</des>");
    		if(!("".equals(title)))
    		{
    			TextView tvDesN1 = (TextView) findViewById(R.id.textViewDesN1);
    			TextView tvTitleN1 = (TextView) findViewById(R.id.textViewTitleN1);
    			tvTitleN1.setText(title);
    			tvDesN1.setText(des);
    		}
    		
    		String card100 = Utilis.getSectionValue(cards, "<card100>", "</card100>");
    		title = Utilis.getSectionValue(card100, "<title>", "</title>");
    		des = Utilis.getSectionValue(card100, "<des>", "</des>");
    		if(!("".equals(title)))
    		{
    			TextView tvDesN2 = (TextView) findViewById(R.id.textViewDesN2);
    			TextView tvTitleN2 = (TextView) findViewById(R.id.textViewTitleN2);
    			tvTitleN2.setText(title);
    			tvDesN2.setText(des);
    		}
    		
    		String card200 = Utilis.getSectionValue(cards, "<card200>", "</card200>");
    		title = Utilis.getSectionValue(card200, "<title>", "</title>");
    		des = Utilis.getSectionValue(card200, "<des>", "</des>");
    		if(!("".equals(title)))
    		{
    			TextView tvDesN3 = (TextView) findViewById(R.id.textViewDesN3);
    			TextView tvTitleN3 = (TextView) findViewById(R.id.textViewTitleN3);
    			tvTitleN3.setText(title);
    			tvDesN3.setText(des);
    		}
    		
    		String card300 = Utilis.getSectionValue(cards, "<card300>", "</card300>");
    		title = Utilis.getSectionValue(card300, "<title>", "</title>");
    		des = Utilis.getSectionValue(card300, "<des>", "</des>");
    		if(!("".equals(title)))
    		{
    			TextView tvDesN4 = (TextView) findViewById(R.id.textViewDesN4);
    			TextView tvTitleN4 = (TextView) findViewById(R.id.textViewTitleN4);
    			tvTitleN4.setText(title);
    			tvDesN4.setText(des);
    		}
    		
    		String card500 = Utilis.getSectionValue(cards, "<card500>", "</card500>");
    		title = Utilis.getSectionValue(card500, "<title>", "</title>");
    		des = Utilis.getSectionValue(card500, "<des>", "</des>");
    		if(!("".equals(title)))
    		{
    			TextView tvDesN5 = (TextView) findViewById(R.id.textViewDesN5);
    			TextView tvTitleN5 = (TextView) findViewById(R.id.textViewTitleN5);
    			tvTitleN5.setText(title);
    			tvDesN5.setText(des);
    		}
    	}
	}
	
	//下单
	private void payOrder(String type)
	{
		// The six checks are separate ifs, but the codes differ, so at most one matches and an
		// unknown code starts nothing. Describe joins the row's current title and description with
		// a comma, e.g. title "A" and des "B" give "A,B".
		if(CARD_NORMAL_30.equals(type))	
		{
			TextView tvDesN0 = (TextView) findViewById(R.id.textViewDesN0);
			TextView tvTitleN0 = (TextView) findViewById(R.id.textViewTitleN0);
			String title = tvTitleN0.getText().toString();
			String des = tvDesN0.getText().toString();
			Intent intent=new Intent(this, ChargeActivity.class);
			intent.putExtra("CardType", type);
			intent.putExtra("Describe", title+","+des);
			startActivity(intent);
		}
		if(CARD_NORMAL_50.equals(type))
		{
			TextView tvDesN0 = (TextView) findViewById(R.id.textViewDesN1);
			TextView tvTitleN0 = (TextView) findViewById(R.id.textViewTitleN1);
			String title = tvTitleN0.getText().toString();
			String des = tvDesN0.getText().toString();
			Intent intent=new Intent(this, ChargeActivity.class);
			intent.putExtra("CardType", type);
			intent.putExtra("Describe", title+","+des);
			startActivity(intent);	
		}
		if(CARD_NORMAL_100.equals(type))
		{
			TextView tvDesN0 = (TextView) findViewById(R.id.textViewDesN2);
			TextView tvTitleN0 = (TextView) findViewById(R.id.textViewTitleN2);
			String title = tvTitleN0.getText().toString();
			String des = tvDesN0.getText().toString();
			Intent intent=new Intent(this, ChargeActivity.class);
			intent.putExtra("CardType", type);
			intent.putExtra("Describe", title+","+des);
			startActivity(intent);	
		}
		if(CARD_NORMAL_200.equals(type))
		{
			TextView tvDesN0 = (TextView) findViewById(R.id.textViewDesN3);
			TextView tvTitleN0 = (TextView) findViewById(R.id.textViewTitleN3);
			String title = tvTitleN0.getText().toString();
			String des = tvDesN0.getText().toString();
			Intent intent=new Intent(this, ChargeActivity.class);
			intent.putExtra("CardType", type);
			intent.putExtra("Describe", title+","+des);
			startActivity(intent);	
		}
		if(CARD_NORMAL_300.equals(type))
		{
			TextView tvDesN0 = (TextView) findViewById(R.id.textViewDesN4);
			TextView tvTitleN0 = (TextView) findViewById(R.id.textViewTitleN4);
			String title = tvTitleN0.getText().toString();
			String des = tvDesN0.getText().toString();
			Intent intent=new Intent(this, ChargeActivity.class);
			intent.putExtra("CardType", type);
			intent.putExtra("Describe", title+","+des);
			startActivity(intent);	
		}
		if(CARD_NORMAL_500.equals(type))
		{
			TextView tvDesN0 = (TextView) findViewById(R.id.textViewDesN5);
			TextView tvTitleN0 = (TextView) findViewById(R.id.textViewTitleN5);
			String title = tvTitleN0.getText().toString();
			String des = tvDesN0.getText().toString();
			Intent intent=new Intent(this, ChargeActivity.class);
			intent.putExtra("CardType", type);
			intent.putExtra("Describe", title+","+des);
			startActivity(intent);	
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// The receiver is unregistered and cleared before super.onDestroy, and the null check
		// prevents unregistering it a second time.
		MyApplication.getApp().removeActivity(this);
		if(m_broadcastReceiver != null)
		{
			unregisterReceiver(m_broadcastReceiver);
			m_broadcastReceiver = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		
		// Only the back key triggers the balance refresh. The super call runs afterwards in every
		// case, so default key handling still happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if(mUpdateBalance)
			{
				Utilis.UpdateUserBalance();
			}
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	/*接收更新帐户余额的广播*/
	class MyBroadcastReceiver extends BroadcastReceiver 
	{  
	    @Override  
	       public void onReceive(Context context, Intent intent) 
	    {  
	    	// Compares with the single action added to the filter in onCreate.
	    	if (intent.getAction().equals("UpdateBalance"))
			{
	    	}
	    }  
	} 
	
}
