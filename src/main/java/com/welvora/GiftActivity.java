/*
 * Shows the account screen: a list whose non-selectable header shows the user's name, balance, VIP
 * state and that balance converted into call time at two rates, and whose rows open the sign-in
 * web page, sharing, family numbers, registration or caller-ID settings. Account data is loaded
 * through LocalData into the static UserInfo fields, which updateUserInfo and the adapter then
 * read. onResume reloads the account and rebuilds the adapter only when the user name has changed
 * since the last build. A broadcast receiver registered in onCreate and removed in onDestroy
 * refreshes everything on balance updates and flags rows on new messages. A second Back press
 * within 3 seconds exits the app.
 */
package com.welvora;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvora.tool.FileDownloader;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;
import com.welvora.wxapi.ShareActivity;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class GiftActivity extends Activity 
{
	private static String mDomobPublisherID	= "YOUR_DOMOB_PUBLISHER_ID";
	/**
	 * Created and registered once in onCreate, unregistered and cleared in onDestroy; the null
	 * checks in both places keep it from being registered or unregistered twice.
	 */
	private MyBroadcastReceiver m_broadcastReceiver = null;
	private View m_vUserInfo;
	/**
	 * Name the current adapter was built for; starts empty, so the first onResume with a non-empty
	 * name builds the list.
	 */
	private String m_userName = "";
	private ListView m_listView;
	/**
	 * Replaced with a new instance on every refreshList, so any isNew flags cleared by clicks are
	 * lost on a rebuild.
	 */
	private SettingListAdapter m_adapter;

	private FileDownloader m_fileDownloader = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gift);

		// Paired with removeActivity in onDestroy.
		MyApplication.getApp().addActivity(this);
		System.out.println("GiftActivity onCreate");

		
		LinearLayout layoutNotice = (LinearLayout)findViewById(R.id.layoutNotice);
		layoutNotice.setOnClickListener
		(
			new OnClickListener() 
	        {
	        	@Override
	        	public void onClick(View v)
	        	{
					Intent intent = new Intent(GiftActivity.this, MsgActivity.class);
					startActivity(intent);
	        	}
	        }
		);		
		
		
		m_vUserInfo = LayoutInflater.from(this).inflate(R.layout.view_user_info, null);
				
		m_listView = (ListView) findViewById(R.id.listView);
		// A zero (transparent) cache color hint stops the list from drawing a solid background
		// while it scrolls.
		m_listView.setCacheColorHint(0);
		
		// The header goes in before any adapter is set, as older ListView versions require; the
		// adapter itself is first attached in onResume through refreshList. Passing false makes
		// the header unselectable, so clicks reach the listener only for real rows.
		m_listView.addHeaderView(m_vUserInfo, null, false);
		
	    m_listView.setOnItemClickListener
	    (
		    	new OnItemClickListener()
        		{
        			public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
        			{
        	        	System.out.println( "Item pos=" +i+", l=" + l );
        	        	// getItemAtPosition counts the header, so position i maps to the right
        	        	// ListItem even though the adapter's own indexes start after it.
        	        	SettingListAdapter.ListItem item = (SettingListAdapter.ListItem)m_listView.getItemAtPosition(i);
        	        	// Clearing the flag and redrawing hides the row's new-badge after its
        	        	// first tap, for example the registration row shown to the "public"
        	        	// account.
        	        	if ( item.isNew )
        	        	{
        	        		item.isNew = false;
        					m_adapter.notifyDataSetChanged();
        	        	}
        	        	
        	        	///每日签到
        	        	if ( "每日签到".equals(item.text) )
        	        	{
        	        		// Sign-center flag is stored before the web page opens, whether or not
        	        		// the page then loads.
        	        		LocalData.getInstance(GiftActivity.this).setSignCenterFlag( GiftActivity.this, 1);
        	        		WebApi api = new WebApi();
        	        		Intent intent = new Intent(GiftActivity.this, WebViewActivity.class);

        	        		String linkId = "0";
        	        		 try 
        	        		 {
  			 				    // Reads the whole raw resource into one buffer, decodes it as
  			 				    // UTF-8 and keeps the text between the id tags; any exception or
  			 				    // an empty result leaves linkId at "0".
  			 				    InputStream in = MyApplication.getApp().getResources().openRawResource(R.raw.linkid);            
  			 				    int length = in.available();
  			 				    byte [] buffer = new byte[length];
  			 				    in.read(buffer);             
  			 				    in.close();
  			 				    String result =  EncodingUtils.getString(buffer, "UTF-8");
  			 				   linkId = result.trim();
  			 				   linkId =Utilis.getSectionValue(linkId, "<id>", "</id");
  			 				   if ( "".equals(linkId) )
  			 					   linkId = "0";
        	        		 } 
        	        		 catch (Exception e) 
        	        		 {
        	        			 e.printStackTrace();
        	        		 }
  			 				


  			 				if  ( !"0".equals(linkId)) 
        	        		{
  			 					String info = LocalData.getInstance(GiftActivity.this).getWallInfo(GiftActivity.this);
  			 					String[] sList = info.split(";");
  			 					if (sList!=null && sList.length>0) 
  			 					{
  			 						// entries are "linkId:yyyyMMdd"
  			 						for (int k=0; k<sList.length;k++) 
  			 						{
  			 							String item1 = sList[k];
  			 							String[] id_date = item1.split(":");
  			 							if (id_date!=null && id_date.length==2) 
  			 							{
  			 								if ( id_date[0].equals(linkId)) 
  			 								{
  			 									long cur_date = Long.parseLong("20160116");
  			 									long item_date = Long.parseLong(id_date[1]);
  			 									if ( cur_date> item_date) 
  			 									{
  			 										break;
  			 									}
  			 								}
  			 							}
  			 						}
		        	        		}
        	        		}
  			 				
  			 				// The key is an MD5 of the user name made by WebApi, and the current
  			 				// time in milliseconds is appended so each request URL differs.
  			 				intent.putExtra("url", api.GetApiPath("md5") + "/web/cs/qiandao_uh.php?platform=android&username=" + UserInfo.userName + "&key=" +  api.Md5UserName(UserInfo.userName)+"&share=1&"+System.currentTimeMillis());
  			 				intent.putExtra("title", "签到中心");
  			 				intent.putExtra("youmi", "false");
  			 		  		startActivity(intent);

        	        	} 
        	        	if ( "分享优话".equals(item.text) )
        	        	{
    		 				Intent ii = new Intent(GiftActivity.this, ShareActivity.class);
    		 		  		startActivity(ii);

        	        	}
        	        	if ( "亲友号".equals(item.text) )
        	        	{
        					Intent intent = new Intent(GiftActivity.this, FamilyActivity.class);
        			  		startActivity(intent);
        	        	}
        	        	if ( "注册账号".equals(item.text) )
        	        	{
        					Intent intent = new Intent(GiftActivity.this, RegistActivity.class);
        			  		startActivity(intent);
        	        	}
        	        	if ( "最新消息".equals(item.text) )
        	        	{
        	        	}
        	        	if ( "去电显号".equals(item.text) )
        	        	{
        	    			Intent intent = new Intent(GiftActivity.this, DisplayCfgActivity.class);
        	    			startActivity(intent);
        	        	}
        			}
        		}
	    	);
	    
   		// Receiver listens for "UpdateBalance" and "RecvNewMsg", the two actions handled in
   		// MyBroadcastReceiver.onReceive.
   		if (m_broadcastReceiver == null)
   		{
   			m_broadcastReceiver = new MyBroadcastReceiver();
   	        // Registers the receiver for balance updates and new messages
   	        IntentFilter intentFilter = new IntentFilter();
   	        intentFilter.addAction("UpdateBalance");
   	        intentFilter.addAction("RecvNewMsg");
   	        registerReceiver(m_broadcastReceiver, intentFilter);  

   		}

        
		Button btnMore = (Button) findViewById(R.id.btnMore);
		btnMore.setOnClickListener
		(
				new OnClickListener() 
	        	{
		        	public void onClick(View arg0) 
		        	{
						Intent intent = new Intent(GiftActivity.this, SettingActivity.class);
				  		startActivity(intent);
		
		        	}
	        	}
		);

		// Only fills the account when nothing is loaded yet; onResume reloads it unconditionally
		// anyway.
		if ( UserInfo.userName == null)
			LocalData.getInstance(this).loadUserAccount(this);
		
	}

	public void onResume() 
	{
		super.onResume();
		
		try 
		{

			// If userName is still null after loading, the equals call throws, the empty catch
			// swallows it, and both the list and the unread dot stay as they were.
			LocalData.getInstance(this).loadUserAccount(this);
			if ( !UserInfo.userName.equals(m_userName) )
			{

				// Name changed since the last build: the header is redrawn and the adapter
				// rebuilt, because the rows differ between the "public" account and others.
				// Otherwise only the header is refreshed.
				updateUserInfo();
				refreshList();
				m_userName = UserInfo.userName; 
			}
			else				
				updateUserInfo();
			
			
			
			//未读消息红点
        	ImageView ivNewMsg = (ImageView)findViewById(R.id.imageNewMsg);
        	// Red dot is shown whenever at least one message is unread and hidden at zero.
        	if ( LocalData.getInstance(GiftActivity.this).getUnreadMsgCount()>0)
        		ivNewMsg.setVisibility(View.VISIBLE);
			else
				ivNewMsg.setVisibility(View.GONE);

		} catch ( Exception e)  {}
	    	
	}
	
	public void onPause() 
	{
		super.onPause();
		
		System.out.println("GiftActivity onPause");

		
	}
	
	public void onStop() 
	{
		super.onStop();
		System.out.println("GiftActivity onStop");
	}
	
	protected void onActivityResult ( int requestCode, int resultCode, Intent data )
	{
		// Only this request/result pair refreshes the header and list and records the current
		// name; all other results just go to the superclass.
		if ( requestCode == 100 && resultCode == 1 )
		{
			updateUserInfo();
			refreshList();
			m_userName = UserInfo.userName; 
		}
	 
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A fresh adapter re-derives its rows from the current UserInfo.userName; setAdapter already
	 * triggers a redraw.
	 */
	private void refreshList()
	{
		m_adapter = new SettingListAdapter(this);

		m_listView.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
	}
	
	private void updateUserInfo() 
	{	
		// The header is normally inflated in onCreate, so this branch runs only if it was never
		// created.
		if ( m_vUserInfo == null )
		{
			m_vUserInfo = LayoutInflater.from(this).inflate(R.layout.view_user_info, null);
			m_listView.addHeaderView(m_vUserInfo, null, false);
		}
		
		// Name, display icon and VIP label are looked up from the activity window, the balance and
		// minute fields from the header view.
		TextView tvName = (TextView)findViewById(R.id.tvTitle);
		TextView tvBalance = (TextView)m_vUserInfo.findViewById(R.id.tvBalance);
		TextView tvLengthZB = (TextView)m_vUserInfo.findViewById(R.id.tvLengthZB);
		TextView tvLengthCB = (TextView)m_vUserInfo.findViewById(R.id.tvLengthCB);
		ImageView ivDisplay = (ImageView)findViewById(R.id.ivDisplay);
		ImageView ivVip = (ImageView)m_vUserInfo.findViewById(R.id.imageViewHead);
		
		TextView tvVip = (TextView)findViewById(R.id.tvVip);
		tvVip.setVisibility(View.GONE);
		SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd");   
		// VIP expiry is shown only for levels above normal; if formatting vip_date throws, the
		// label is emptied and hidden again.
		if (UserInfo.level>UserInfo.USER_NORMAL) {
			try {
				tvVip.setText("VIP有效期:"+ sfd.format(UserInfo.vip_date));
				tvVip.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				tvVip.setText("");
				tvVip.setVisibility(View.GONE);
			}
			
		}

		// Four separate checks; a level that matches none of them keeps whatever background the
		// head image already had.
		if ( UserInfo.level == UserInfo.USER_NORMAL )
			ivVip.setBackgroundResource(R.drawable.head_logo);
		
		if ( UserInfo.level == UserInfo.USER_SILVER )
			ivVip.setBackgroundResource(R.drawable.head_silver);
		
		if ( UserInfo.level == UserInfo.USER_GOLDEN )
			ivVip.setBackgroundResource(R.drawable.head_golden);
		
		if ( UserInfo.level == UserInfo.USER_DIALMOND )
			ivVip.setBackgroundResource(R.drawable.head_diamond);
		

		// The "public" test account gets fixed texts, shows its balance without any minute
		// conversion, and always has the display icon hidden.
		if ( "public".equals(UserInfo.userName) )
		{
			tvName.setText("免费测试账号");
			tvBalance.setText("余额:" +  UserInfo.balance +"元");
			tvLengthZB.setText("免费测试账号仅可拨打免费客服热线和在线语音测试");
			tvLengthCB.setText("");
			ivDisplay.setVisibility(View.GONE);
			
		} else {
		
			
			tvName.setText( UserInfo.userName);
			
	        // Direct-dial minutes are balance × 10; the 0.01 offset keeps float error from
	        // truncating a whole value one minute short. Example: 12.5 gives 125 minutes, shown as
	        // 2小时5分钟, and a zero balance gives 0分钟.
	        long totalMinutes = ( (long)(UserInfo.balance * 10+0.01) );
	        long hour = totalMinutes / 60;
	        long minutes = totalMinutes % 60;
	        String len = "";
	        if (  hour>0 ) len = hour + "小时" ;
	        
	        if ( minutes>0 ) len += minutes + "分钟" ;
	        if ( "".equals(len) ) len = "0分钟";
			tvLengthZB.setText("直拨:"+ len);
			
		       
	        // Cloud-call minutes are balance ÷ 0.15, with the same rounding offset. Example: 4.5
	        // gives 30 minutes, so no hour part appears and the text is 30分钟.
	        totalMinutes = ( (long)(UserInfo.balance /0.15+0.01) );
	        hour = totalMinutes / 60;
	        minutes = totalMinutes % 60;
	        len = "";
	        if (  hour>0 ) len = hour + "小时" ;
	        
	        if ( minutes>0 ) len += minutes + "分钟" ;

	        if ( "".equals(len) ) len = "0分钟";
			tvLengthCB.setText("云通话:"+ len);
			
			
			
			tvBalance.setText("余额:" +  UserInfo.balance +"元");
			// The display icon follows the flag stored in LocalData.
			if (LocalData.getInstance(this).getDisplay(this) ) 
				ivDisplay.setVisibility(View.VISIBLE);
			else
				ivDisplay.setVisibility(View.GONE);

		}
		System.out.println("GiftActivity updateUserInfo   6");
	}
	
	
	/**
	 * 适配器
	 * 
	 */
	private class SettingListAdapter extends BaseAdapter 
	{
	
		private LayoutInflater layoutInflater;
		private ViewItem viewitem;
		private Context m_context;

		private ArrayList<ListItem> adapterArrayList = new ArrayList<ListItem>();
		
		/**
		 * Rows depend only on the account: a single registration row, already marked new, for
		 * "public", or four regular rows for every other user. None of these rows show the
		 * more-arrow.
		 */
		public SettingListAdapter(Context context)
		{
			
			if ( "public".equals(UserInfo.userName) )
			{
				addItem(R.drawable.ic_regist, "注册账号", "注册成功即送最高50分钟国内长途话费", true);
		
			}
			else 
			{
				addItem(R.drawable.ic_sign, "每日签到", "每日领取积分、兑换话费、升级VIP", false);
				addItem(R.drawable.ic_share, "分享优话", "分享越多奖励越多", false);
				addItem(R.drawable.ic_family_item, "亲友号", "资费更低廉，夜间免费通话", false);
				addItem(R.drawable.ic_bindnumber, "去电显号", "可设置国内手机、固话", false);
			}
			
			m_context = context;
		}
		
		public ArrayList<ListItem> getContactList()
		{
			return this.adapterArrayList;
		}
		
		public int getCount() 
		{
			return adapterArrayList.size();
		}
	
		public Object getItem(int position) 
		{
			return adapterArrayList.get(position);
		}
	
		public long getItemId(int position) 
		{
			// Row ids are simply positions; the click handler uses getItemAtPosition, not these
			// ids.
			return position;
		}
	
		private void addTitle(String text, boolean hasImage)
		{
			ListItem list = new ListItem();
			list.text = text;
			list.isTitle = true;
			list.showTitleImage = hasImage;
			adapterArrayList.add(list);
		}
		
		private void addItem(int icon, String text, String detail, boolean isNew)
		{
			ListItem list = new ListItem();
			list.icon = icon;
			list.text = text;
			list.detail = detail;
			list.showMore = false;
			list.isNew = isNew;
			adapterArrayList.add(list);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// View-holder pattern: child views are looked up once per inflated row and stored in
			// its tag, and recycled rows reuse them. viewitem is a shared field that only holds
			// the holder for the row being bound.
			if (convertView == null) 
			{
				layoutInflater = (LayoutInflater)m_context.getSystemService(LAYOUT_INFLATER_SERVICE);
	            convertView = layoutInflater.inflate(R.layout.list_item_setting, null, false);
	                        
	            viewitem = new ViewItem();
	            viewitem.tvName = (TextView) convertView.findViewById(R.id.tvName);
	            viewitem.tvDetail = (TextView) convertView.findViewById(R.id.tvDetail);
	            viewitem.tvSecond = (TextView) convertView.findViewById(R.id.tvSecond);
	            
	            viewitem.ivTitle = (ImageView)convertView.findViewById(R.id.ivTitle);
	            viewitem.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
	            
	            viewitem.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
	            viewitem.ivMore = (ImageView) convertView.findViewById(R.id.ivMore);
	            viewitem.ivNew = (ImageView) convertView.findViewById(R.id.imageViewNew);

	            
	            viewitem.layoutMore = (RelativeLayout) convertView.findViewById(R.id.layoutMore);

	            viewitem.layoutTitle = (LinearLayout) convertView.findViewById(R.id.layoutTitle);
	            viewitem.layoutItem = (LinearLayout) convertView.findViewById(R.id.layoutItem);
	            
	            
	            convertView.setTag(viewitem);
	        } 
			else 
	        {       	     
	            viewitem = (ViewItem) convertView.getTag();
	        }
			
		  	ListItem info = adapterArrayList.get(position);
		  	// Icon is set for title rows as well, although their item layout is hidden.
		  	viewitem.ivIcon.setImageResource(info.icon);
		  	
		  	//标题部分
		  	if ( info.isTitle )
		  	{
		  		viewitem.tvTitle.setText(info.text);
		  		viewitem.ivTitle.setImageResource(info.title);
		  		
		  		if ( info.showTitleImage )
		  			viewitem.ivTitle.setVisibility(View.VISIBLE);
		  		else
		  			viewitem.ivTitle.setVisibility(View.GONE);
		  		
		  		viewitem.layoutItem.setVisibility(View.GONE);
		  		viewitem.layoutTitle.setVisibility(View.VISIBLE);
		  	}
		  	else
		  	{
		  		// 积分
		     	if(position==0){
		     		if(UserInfo.score>0)
		     			viewitem.tvSecond.setText("(积分:"+UserInfo.score+")");
		     		else
		     			viewitem.tvSecond.setText("");
		    	 }
		     	else
		     	{
		     		viewitem.tvSecond.setText("");
		     	}
		  		viewitem.tvDetail.setText(info.detail);
		  		viewitem.tvName.setText(info.text);
		  		
		  		viewitem.layoutTitle.setVisibility(View.GONE);
		  		viewitem.layoutItem.setVisibility(View.VISIBLE);

			  	if ( info.showMore )
	  		  		viewitem.layoutMore.setVisibility(View.VISIBLE);
		  		else
		  			viewitem.layoutMore.setVisibility(View.GONE);
			  	
			  	if ( info.isNew )
	  		  		viewitem.ivNew.setVisibility(View.VISIBLE);
		  		else
		  			viewitem.ivNew.setVisibility(View.GONE);

		  	}
		  	
	        return convertView;
		} 
		
		public class ListItem 
		{
			public String text = "";
			public String detail = "";
			/**
			 * Defaults apply only to fields the add methods leave unset.
			 */
			public int icon = R.drawable.ic_more_charge;
			public int title = R.drawable.ic_vip;
			public boolean showMore = true;
			public boolean isNew = false;
			public boolean isTitle = false;
			public boolean showTitleImage = false;
			
			public int index = 0;
			
		}
		
		public class ViewItem 
		{
			public TextView tvName;
			public TextView tvDetail;
			public TextView tvSecond;
			public TextView tvTitle;

			public ImageView ivIcon;
			public ImageView ivMore;
			public ImageView ivNew;
			public ImageView ivTitle;
			
			public RelativeLayout layoutMore;
			public LinearLayout layoutTitle;
			public LinearLayout layoutItem;
		}

	}
	/**
	 * 广播接收器
	 * 
	 */
	class MyBroadcastReceiver extends BroadcastReceiver 
	{
		@Override  
		public void onReceive(Context context, Intent intent)  
		{  
			String action = intent.getAction();
			// A balance update redraws the header and rebuilds the whole list, which also resets
			// isNew flags.
			if ( action.equals( "UpdateBalance" ))
			{
				updateUserInfo();
				refreshList();
        	}
			if ( action.equals( "RecvNewMsg" ))
			{
				// Marks every row labelled 最新消息 as new and redraws; nothing changes visibly when
				// no row carries that label, as with the rows the constructor adds.
				ArrayList<SettingListAdapter.ListItem> arry = m_adapter.getContactList();
				for ( int i=0; i<arry.size(); i++ )
				{
					SettingListAdapter.ListItem item = arry.get(i);
					
					if ( "最新消息".equals(item.text) )
					{
						item.isNew = true;
						m_adapter.notifyDataSetChanged();
					}
				}
        	}
			
		}
	}

	
    public void onDestroy() 
    {
    	// Unregistering here balances the registration in onCreate, so the activity does not leak
    	// its receiver.
    	MyApplication.getApp().removeActivity(this);
    	if (m_broadcastReceiver != null)
    	{
    		unregisterReceiver(m_broadcastReceiver);
    		m_broadcastReceiver = null;
    	}
    	super.onDestroy();
    }
    
    /**
     * Time of the previous Back press in milliseconds; starting at 0 means the first press always
     * falls outside the 3-second window.
     */
    long m_prevBackTick = 0;
    
	// press back twice within 3 seconds to quit
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		boolean bRet = false;
		
		// Example: presses at t and t+2000 ms exit the app; presses at t and t+4000 ms show the
		// hint toast again. The tick is saved in both cases, and Back is always consumed, so the
		// activity is never simply finished by the system.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			System.out.println("GiftActivity Back");
			long tick = System.currentTimeMillis();
		   	if ( (tick-m_prevBackTick) > 3000 )
		   	{
		   		Toast.makeText(TabActivity.getInstance(), "再按一次退出" + getString(R.string.app_name), Toast.LENGTH_SHORT).show();
		   	}
		   	else
		   	{
		   		MyApplication.getApp().exit();		   		
		   	}

		   	m_prevBackTick = tick;
	
			return true;
		}
		else
		{
			// Keys other than Back get the default handling.
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}
	
	
}
