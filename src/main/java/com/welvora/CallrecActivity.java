/*
 * Shows the call log as a list, lets the user filter it by call type through a drop-down popup,
 * and offers call, SMS, add-contact and delete actions through a long-press menu. A broadcast
 * receiver turns call-record and contact-list update actions into message codes for a Handler,
 * which rebuilds the list adapter from CallRecord data. Each row is a map keyed by Name,
 * PhoneNumber, ID, IDs, Time, CallType, Address and CallDir, and click handlers read either the
 * row views or these maps. After a contact update, the m_refreshSameType flag makes the next
 * record update reload through CallRecord.getList() instead of getList("0"), without resetting the
 * title.
 */
package com.welvora;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvora.tool.CallRecord;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;

import java.util.ArrayList;
import java.util.HashMap;

public class CallrecActivity extends Activity
{
	private ListView 				m_lvRecord=null;
	private CallRecordAdapter 		m_adpRecord=null;
	private MyBroadcastReceiver 	m_broadcastReceiver=null;
	private PopupWindow 			m_popupWindow=null;
	/**
	 * Set by message 2 and cleared by the receiver after each CallRecord.Update broadcast, so it
	 * affects only the next record update.
	 */
	private boolean            		m_refreshSameType = false;
	
    /**
     * Message codes: 1 resets the title and reloads with type "0", 2 calls
     * CallRecord.refreshRecord and sets the flag, 3 reloads from CallRecord.getList(). Each reload
     * builds a fresh adapter, so a filter chosen in the popup lasts only until the next reload.
     */
    private Handler m_handerSelf = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 1)
			{
				((TextView)findViewById(R.id.tvTitle)).setText("通话记录");
				m_adpRecord = new CallRecordAdapter(CallrecActivity.this);
				m_adpRecord.UpdateRecordList(CallRecord.getList("0"));
				m_lvRecord.setAdapter(m_adpRecord);
				m_adpRecord.notifyDataSetChanged();
				
				System.out.println("call rec updated 1");
			}
			if(msg.what == 2)
			{
				CallRecord.refreshRecord(CallrecActivity.this);
				// Makes the next CallRecord.Update broadcast go to code 3 rather than code 1.
				m_refreshSameType = true;
			}
			if(msg.what == 3)
			{
				m_adpRecord = new CallRecordAdapter(CallrecActivity.this);
				m_adpRecord.UpdateRecordList(CallRecord.getList());
				m_lvRecord.setAdapter(m_adpRecord);
				m_adpRecord.notifyDataSetChanged();
				System.out.println("call rec updated 2");
			}
		}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_callrec);
	    // Registered here and unregistered in onDestroy; the null check keeps a second
	    // registration from happening while the field is set.
	    if (m_broadcastReceiver == null)
		{
			m_broadcastReceiver = new MyBroadcastReceiver();
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("CallRecord.Update");
	        filter.addAction("ContactList.Update");
		    registerReceiver(m_broadcastReceiver, filter);
		} 
		m_lvRecord = (ListView)findViewById(R.id.lvRecord);
		// A cache colour hint of 0 keeps the list background transparent while scrolling.
		m_lvRecord.setCacheColorHint(0);
		// 记录item的单击事件
	    m_lvRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				TextView tvPhoneNumber = (TextView)view.findViewById(R.id.tvMobile);
				TextView tvName = (TextView)view.findViewById(R.id.tvName);
				m_adpRecord.notifyDataSetChanged();
				
				String phoneNumber = tvPhoneNumber.getText().toString();
				String name = tvName.getText().toString();
				// getView writes the phone number into tvName when a row has no name, so only rows
				// with neither a name nor a number are skipped.
				if(!"".equals(name))
					TabActivity.getInstance().preMakeCall(TabActivity.getInstance(), phoneNumber,name);
			}
		}); 
	    // 记录类型弹出窗口
	    LinearLayout title = (LinearLayout) findViewById(R.id.layoutTitle1);
	    title.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showRecordMenu(v);
			}
		});
	    // 长按效果
	    m_lvRecord.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
	    {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{
            	AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            	// Items from this list are the adapter's row maps, which is why the cast holds.
            	HashMap<String,Object> mHashMap = (HashMap<String, Object>) m_lvRecord.getItemAtPosition(adapterContextMenuInfo.position);
            	String name = mHashMap.get("Name").toString();
            	String number = mHashMap.get("PhoneNumber").toString();
            	String title = name;
            	if("".equals(name))
            		title = number;
            	System.out.println("Name="+name);
                menu.setHeaderTitle(title);
                // Item IDs 0 to 5 are matched by onContextItemSelected, which has no case for 5,
                // so cancel just closes the menu.
                menu.add(0, 0, 0, "直拨");
                menu.add(0, 1, 1, "云通话");
                // Offered only for unknown numbers: the name is empty or is the number itself.
                if("".equals(name) || number.equals(name))
                {
                	menu.add(0, 2, 2, "添加到通讯录");
                }
                menu.add(0, 3, 3, "删除通话记录");
                menu.add(0, 4, 4, "发送短信");
                menu.add(0, 5, 5, "取消");
            }
	    });
	    m_adpRecord = new CallRecordAdapter(CallrecActivity.this);
		m_adpRecord.UpdateRecordList(CallRecord.getList("0"));
		m_lvRecord.setAdapter(m_adpRecord);
		m_adpRecord.notifyDataSetChanged();
		m_lvRecord.setSelection(0);
	}

	@Override
	public void onResume() 
	{ 		
		super.onResume();
		LocalData.getInstance(this).loadUserAccount(this);
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem aItem) 
    {
        // Any item that is not handled, including SMS and cancel, returns false.
        if (aItem.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) 
        {
        	AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        	HashMap<String,Object> mHashMap = (HashMap<String, Object>) m_lvRecord.getItemAtPosition(adapterContextMenuInfo.position);
        	String name = mHashMap.get("Name").toString();
        	String phone = mHashMap.get("PhoneNumber").toString();
        	String ID = mHashMap.get("ID").toString();
        	// IDs is present only for merged rows.
        	ArrayList<String> IDs = (ArrayList<String>) mHashMap.get("IDs");
            switch(aItem.getItemId()) 
            {
                case 0:
					// Items 0 and 1 differ only in the mode string passed to MakeCall.
					CallingActivity.MakeCall(TabActivity.getInstance(), UserInfo.userName, UserInfo.passWord, phone, "zb"); 
                    return true;
                case 1:
					CallingActivity.MakeCall(TabActivity.getInstance(), UserInfo.userName, UserInfo.passWord, phone, "cb"); 
            		return true;
                case 2:
                	Utilis.addContact(this,name,phone);
                	return true;
                case 3:
                	// Merged rows delete every record they combine; plain rows delete only their
                	// own ID.
                	if(IDs != null)
                		CallRecord.deleteCallRec(IDs);
                	else
                		CallRecord.deleteCallRec(ID);
                	return true;
                case 4:
                	// Opens the platform SMS composer addressed to the number with an empty body.
                	Uri smsToUri = Uri.parse("smsto:"+ phone);  
                    Intent mIntent = new Intent( android.content.Intent.ACTION_SENDTO, smsToUri );  
                    mIntent.putExtra("sms_body", "");  
                    startActivity( mIntent );  
                    break;
            }
        }
        return false;
    }
    //菜单
 	private void showRecordMenu(View parent)
 	{
 		// The popup is built only once, from the view inflated on the first call.
 		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_record_type, null);
 		ListView lv_group = (ListView) view.findViewById(R.id.lvGroup);
 		lv_group.setCacheColorHint(0);

	 	if(m_popupWindow == null)
	 	{
			// 创建ListView适配器
			int keys[] = 
				{ 	R.drawable.ic_callall, 
					R.drawable.ic_callmiss, 
					R.drawable.ic_callin,
					R.drawable.ic_callout
				};
			String values[] =
			{
				"全 部",		
				"未 接",
				"已 接",
				"呼 出"	
			};
			// Each group maps one icon resource to its label; the icon and label arrays are also
			// passed to the adapter whole.
			ArrayList<HashMap<Integer, String>> groups = new ArrayList<HashMap<Integer, String>>();
			for (int i = 0; i < 4; i++) 
			{
				HashMap<Integer, String> iteMap = new HashMap<Integer, String>();
				iteMap.put(keys[i],values[i]);
				groups.add(iteMap);
			}
			RecordTypeAdapter groupAdapter = new RecordTypeAdapter(this, groups,keys,values);
			lv_group.setAdapter(groupAdapter);
			// 创建弹出窗口
			final WindowManager systemService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			m_popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	 	}
	 	m_popupWindow.setFocusable(true);
	 	m_popupWindow.setOutsideTouchable(true);
	 	// The popup gets a background drawable so it can be dismissed by an outside touch or the
	 	// back key while focusable.
	 	m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 显示指定控件下方
		m_popupWindow.showAsDropDown(parent); // 显示弹出窗口
 
		// ListView条目事件
		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Popup positions map to type codes: 0 all → "0", 1 missed → "3", 2 answered →
				// "1", 3 outgoing → "2". These are the same codes getView uses to choose icons and
				// colours.
				String strType = "0";
				TextView tv = (TextView)findViewById(R.id.tvTitle);
				if(tv != null)
				{
					if(position == 0)
					{
						strType = "0";
						tv.setText("通话记录");
					}
					else if(position == 1)
					{
						strType = "3";
						tv.setText("未接来电");
					}
					else if(position == 2)
					{
						strType = "1";
						tv.setText("已接来电");
					}
					else if(position == 3)
					{
						strType = "2";
						tv.setText("呼出记录");
					}
						
					// Filters the current adapter in place; a later broadcast-driven reload
					// replaces it.
					if(m_adpRecord != null)
					{
						m_adpRecord.UpdateRecordList(CallRecord.getList(strType));
						m_adpRecord.notifyDataSetChanged();
					}
				}			
				if(m_popupWindow != null)
			 		m_popupWindow.dismiss();  // 隐藏弹出窗口
			}
		});
	}
 	
	/**
	 * Time of the previous back press in milliseconds; 0 makes the first press always show the
	 * hint.
	 */
	long m_prevBackTick=0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret=false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			ret=true;
			System.out.println("SettingActivity Back");
			
			long tick=System.currentTimeMillis();
			// Two presses within 3 s exit the app. Pressing at 10000 ms with a previous press at 0
			// gives 10000 > 3000, so the toast is shown; a press at 11500 gives 1500, so the app
			// exits. Every press updates the previous time.
			if(tick-m_prevBackTick > 3000)
			{
				Toast.makeText(TabActivity.getInstance(), 
								"再按一次退出"+getString(R.string.app_name), 
								Toast.LENGTH_SHORT).show();
			}
			else
			{
				MyApplication.getApp().exit();
			}
			m_prevBackTick=tick;
		}
		else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}
    
	/**
	 * Adapter over the row maps; UpdateRecordList must be called before the adapter is attached,
	 * because getCount and getItem read the list.
	 */
	private class CallRecordAdapter extends BaseAdapter 
	{
		private ArrayList<HashMap<String, Object>> m_adapterArrayList = null;
		private LayoutInflater layoutInflater;
		private Context m_context;
		private ViewItem viewitem;

		public CallRecordAdapter(Context context)
		{
			m_context = context;
		}
		/**
		 * Shallow copy: the adapter gets its own list, but the row maps are shared with the
		 * source.
		 */
		public void UpdateRecordList(ArrayList<HashMap<String, Object>> arrayList)
		{
			ArrayList<HashMap<String, Object>> copyList = new ArrayList<HashMap<String, Object>>();
			copyList.addAll(arrayList);
			m_adapterArrayList = copyList;
		}
		@Override
		public int getCount() 
		{
			return m_adapterArrayList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return m_adapterArrayList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// Row IDs are just positions and are not record IDs.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Inflates a row only when no recycled view exists and caches its child views in a
			// ViewItem tag; recycled rows reuse the tag.
			if (convertView == null) 
			{
				layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.list_item_record,null, false);
				viewitem = new ViewItem();

				viewitem.imageType = (ImageView)convertView.findViewById(R.id.imageType);
				viewitem.tvName = (TextView)convertView.findViewById(R.id.tvName);
				viewitem.tvCount = (TextView)convertView.findViewById(R.id.tvCount);
				viewitem.tvPhoneNumber = (TextView)convertView.findViewById(R.id.tvMobile);
				viewitem.tvCallTime = (TextView)convertView.findViewById(R.id.tvCallTime);
				viewitem.tvAddress = (TextView)convertView.findViewById(R.id.tvAddress);
				viewitem.tvCallDir = (TextView)convertView.findViewById(R.id.tvCallDir);

				convertView.setTag((ViewItem) viewitem);
			} 
			else 
			{
				viewitem = (ViewItem) convertView.getTag();
			}
			// Time is read without a null check, so every row needs a Time value; the other keys
			// are null-checked below.
			viewitem.tvCallTime.setText(m_adapterArrayList.get(position).get("Time").toString());
			String calltype = "";
			if(m_adapterArrayList.get(position).get("CallType") != null) 
				calltype = m_adapterArrayList.get(position).get("CallType").toString();
			// CallType "1" answered, "3" missed, "2" outgoing; a missing or other value shows the
			// all-calls icon.
			if("1".equals(calltype))
			{
				viewitem.imageType.setBackgroundResource(R.drawable.ic_callin);
			}
			else if("3".equals(calltype)) // 未接来电
			{
				viewitem.imageType.setBackgroundResource(R.drawable.ic_callmiss);
			}
			else if("2".equals(calltype))
			{
				viewitem.imageType.setBackgroundResource(R.drawable.ic_callout);
			}
			else
			{
				viewitem.imageType.setBackgroundResource(R.drawable.ic_callall);
			}
			// Missed calls draw address, name and direction in red, and other rows use the colour
			// list. Both branches set all three views, so recycled rows never keep the wrong
			// colour.
			if("3".equals(calltype))
			{
				viewitem.tvAddress.setTextColor(Color.rgb(255, 0, 0));
				viewitem.tvName.setTextColor(Color.rgb(255, 0, 0));
				viewitem.tvCallDir.setTextColor(Color.rgb(255, 0, 0));
			}
			else
			{
				ColorStateList  csl=(ColorStateList) getBaseContext().getResources().getColorStateList(R.color.color_callrec_name);  
				viewitem.tvAddress.setTextColor(csl);
				viewitem.tvName.setTextColor(csl);
				viewitem.tvCallDir.setTextColor(csl);
			}
			// 地址
			Object strAddressObject = m_adapterArrayList.get(position).get("Address");
			Object strShowTimeObject = m_adapterArrayList.get(position).get("CallDir");
			String strAddress ="";
			String strShowTime = "";
			if(strAddressObject != null)
				strAddress =strAddressObject.toString();
			if(strShowTimeObject != null)
				strShowTime =strShowTimeObject.toString();
			if(strAddress != null)
			{
				viewitem.tvAddress.setText(strAddress);
			}
			if(strShowTime != null)
			{
				viewitem.tvCallDir.setText(strShowTime);
			}
			// 名称或号码
			Object nameObject = m_adapterArrayList.get(position).get("Name");
			Object phoneObject = m_adapterArrayList.get(position).get("PhoneNumber");
			
			ArrayList<String> IDs = (ArrayList<String>)m_adapterArrayList.get(position).get("IDs");
			
			String strName = "";
			String strPhone = "";
			if(nameObject != null)
				strName =nameObject.toString();
			if(phoneObject != null)
				strPhone =phoneObject.toString();
			// Unnamed rows show the number in the name view, which is what the row click handler
			// relies on.
			if("".equals(strName))
				strName = strPhone;
			try
			{
				viewitem.tvName.setText(strName);
			}
			catch(Exception e)
			{
				viewitem.tvName.setText(strPhone);
			}
			
			viewitem.tvPhoneNumber.setText(strPhone);
			viewitem.tvPhoneNumber.setFocusable(false);
			viewitem.tvName.setFocusable(false);
			
			// 合并记录的条数
			if(IDs == null)
			{
				viewitem.tvCount.setVisibility(View.GONE);	
			}
			else
			{
				viewitem.tvCount.setVisibility(View.VISIBLE);
				if(IDs.size()>1)
				{
					viewitem.tvCount.setText("("+IDs.size()+")");
				}
				else
					viewitem.tvCount.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Holds one row's child views so getView avoids repeated findViewById calls.
		 */
		public class ViewItem 
		{
			public ImageView  	imageType;
			public TextView	  tvName;
			public TextView	  tvCount;
			public TextView	  tvAddress; // 地址
			public TextView	  tvCallDir; // 呼叫方向
			public TextView	  tvCallTime;
			public TextView	  tvPhoneNumber;
		}
	}
	@Override
	public void onDestroy()
	{
		if (m_broadcastReceiver != null)
		{
			// Unregistered before super.onDestroy and the field cleared, so the receiver is
			// released exactly once.
			unregisterReceiver(m_broadcastReceiver);
			m_broadcastReceiver = null;
		}
		super.onDestroy();
	}
	/**
	 * 广播接收者实现类
	 */
	class MyBroadcastReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// 通话记录更新
			if (action.equals("CallRecord.Update")) 
			{
				// Chooses reload code 3 only when a contact update came before this record update.
				if(!m_refreshSameType)
					m_handerSelf.sendEmptyMessage(1);
				else
					m_handerSelf.sendEmptyMessage(3);
				// Cleared on every record update, so the flag affects one reload at most.
				m_refreshSameType = false;
				System.out.println("## CallRecActivity recv broadcast: CallRecord.Update ");
			}
			// 通讯录更新
			if (action.equals("ContactList.Update")) 
			{
				// Contact changes are handled on the Handler's thread rather than inside
				// onReceive.
				m_handerSelf.sendEmptyMessage(2);
				System.out.println("## CallRecActivity recv broadcast: ContactList.Update ");
			}
		}
	}
}
