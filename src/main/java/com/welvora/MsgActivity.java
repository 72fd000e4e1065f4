/*
 * Shows the stored messages as a list, newest first, and lets the user go back or delete them all.
 * The adapter reads every row from LocalData once, at construction, and sorts the rows by
 * descending id. getView marks each unread row as read in LocalData when it is drawn, while still
 * showing its new badge. Tapping a row opens the settings or charge screen, depending on its cmd
 * value. Closing the screen cancels notification 100.
 */
package com.welvora;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MsgActivity extends Activity {

	private ListView m_listView; 

	private ListAdapter m_adapter;  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_msg);
		
		// Registers with the application's activity list so that exit() can finish this screen;
		// onDestroy removes it again.
		MyApplication.getApp().addActivity(this);

		m_listView = (ListView) findViewById(R.id.listView);
		m_listView.setCacheColorHint(0);
		m_adapter = new ListAdapter(this);
		m_listView.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged(); 
		
		LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBack);
		layoutBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// When no TabActivity instance exists, Main is started before finishing, so
				// leaving this screen still lands on a main screen.
				if (TabActivity.getInstance() == null) {
					Intent intent = new Intent(MsgActivity.this, Main.class);
					startActivity(intent);					
				}
				finish();
			}			
		
		});
		
		Button btnClear = (Button) findViewById(R.id.btnRight);
		btnClear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LocalData localData = LocalData.getInstance(MsgActivity.this);
				// Closes the screen instead of refreshing the list, because the adapter loads its
				// data only in its constructor.
				localData.clearMsg();
				finish();
			}			
		
		});
		
	}
	
	public void onDestroy() {		
		MyApplication.getApp().removeActivity(this);
		NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(100);
		super.onDestroy();
	}
	
	/**
	 * Holds a snapshot of the messages taken at construction, so later changes in LocalData appear
	 * only when a new adapter is built.
	 */
	private class ListAdapter extends BaseAdapter {

		private ArrayList<ListItem> adapterArrayList;

		public class ListItem {
			/**
			 * These defaults are overwritten for every row loaded from LocalData.
			 */
			public String text = "国庆节(10.1-10.3期间)充值大赠送！ 充100送50, 充200送100, 充300送300！ 仅此三天！有木有！有木有！！ ";
			public String date = "2013-07-26";
			public String cmd = "";
			public int id = -1;
			public int readflag = 0; //0:未读, 1:已读
		}

		public class ViewItem {
			public TextView tvContent;
			public TextView tvDate;
			public ImageView ivNew;
			public LinearLayout layoutMsg;
		}

		private ViewItem viewitem;
		private LayoutInflater layoutInflater;
		private Context m_context;

		public ListAdapter(Context context) {
			
			System.out.println("MsgActivity ListAdapter 1");
			adapterArrayList = new ArrayList<ListItem>();
			LocalData localData = LocalData.getInstance(MsgActivity.this);		
			ArrayList<HashMap<String, Object>> result = localData.getMsg();
			// Each row map needs ID, READFLAG, DATE, CONTENT and CMD entries; a missing key or a
			// non-numeric ID or READFLAG throws and stops construction.
			for (int i=0;i<result.size(); i++) {
				HashMap<String, Object> m = result.get(i);
				ListItem item = new ListItem();
				item.id = Integer.parseInt(m.get("ID").toString());
				item.readflag = Integer.parseInt(m.get("READFLAG").toString()); 
				item.date = m.get("DATE").toString();
				item.text = m.get("CONTENT").toString();
				item.cmd = m.get("CMD").toString();
				adapterArrayList.add(item);
			}
			
			Collections.sort(adapterArrayList, new Comparator<ListItem>() {
				@Override
				public int compare(ListItem object1,
						ListItem object2) {
					// Higher ids sort first, so ids 3, 7, 5 become 7, 5, 3.
					return object1.id > object2.id ? -1 : 1;
				}				
			});
			
			System.out.println("MsgActivity ListAdapter 2");
			m_context = context;
		}

		public ArrayList<ListItem> getContactList() {
			return adapterArrayList;
		}

		@Override
		public int getCount() {
			return adapterArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return adapterArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view gets its holder and click listener only once; recycled views reuse
			// both, which is why the tag on layoutMsg is reset below for every position.
			if (convertView == null) {
				layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.list_item_msg, null, false);
				viewitem = new ViewItem();

				viewitem.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				viewitem.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
				viewitem.ivNew = (ImageView) convertView.findViewById(R.id.ivNew);
				viewitem.layoutMsg = (LinearLayout) convertView.findViewById(R.id.layoutMsg);
				ListItem info = adapterArrayList.get(position);
				viewitem.layoutMsg.setTag(info);
				viewitem.layoutMsg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads the item from the tag at click time, because a recycled view may
						// now show a different position than when the listener was attached.
						final ListItem info = (ListItem) v.getTag();	
						if ("Update".equals(info.cmd)) {
							Intent intent = new Intent(MsgActivity.this, SettingActivity.class);
							intent.putExtra("Update", true);
							startActivity(intent);
						}
						if ("Charge".equals(info.cmd)) {
							// Charging opens only when both a user name and a password are set;
							// otherwise the tap does nothing.
							if (TabActivity.getInstance() == null) {
								Intent intent = new Intent(MsgActivity.this, Main.class);
								startActivity(intent);	
								finish();
							} else if (UserInfo.userName != null && UserInfo.passWord != null) {
								Intent intent = new Intent(MsgActivity.this, ChargeActivity.class);
								intent.putExtra("CardType", "100");
								intent.putExtra("Describe", "充值100到账150元，送白银VIP【请联系客服更改套餐】");
								startActivity(intent);	
							}							
						}						
					}				
				});

				convertView.setTag(viewitem);
			} else {
				viewitem = (ViewItem) convertView.getTag();
			}

			ListItem info = adapterArrayList.get(position);
			viewitem.layoutMsg.setTag(info);
			
			// The badge shows on this draw while the stored flag is set to 1 at once; the
			// in-memory item keeps readflag 0, so the badge stays for as long as this adapter
			// lives.
			if (info.readflag == 0) {
				viewitem.ivNew.setVisibility(View.VISIBLE);	
				LocalData localData = LocalData.getInstance(MsgActivity.this);
				localData.setMsgReadFlag(info.id, 1);
			} else {
				viewitem.ivNew.setVisibility(View.INVISIBLE);
			}

			viewitem.tvContent.setText(info.text);
			try {
				// The date is split at its first space, so "2013-07-26 10:00" passes "2013-07-26"
				// and "10:00" to Utilis.getTimes; with no space, indexOf returns -1, substring
				// throws and the raw date is shown.
				int idx = info.date.indexOf(" ");
				viewitem.tvDate.setText(Utilis.getTimes(info.date.substring(0, idx), info.date.substring(idx + 1)));
			} catch (Exception e) {
				viewitem.tvDate.setText(info.date);
			}

			return convertView;
		}

	}
	
}
