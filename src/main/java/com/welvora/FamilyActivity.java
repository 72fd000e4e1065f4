/*
 * Shows the user's list of family phone numbers, keeps that list and its load state in static
 * fields shared by every instance, and lets the user call, add or edit an entry. On resume,
 * initFamilies either shows the list already held or, on first use, shows a spinner and calls
 * startLoadThread. The worker thread fetches numbers from the server when the stored family flag
 * is 0, or reads the local store otherwise, then broadcasts "GetFamilies". MyBroadcastReceiver,
 * registered in onCreate and unregistered in onDestroy, catches that broadcast, rebuilds the
 * adapter over m_families and stops the refresh spinner. isFamily lets other code test a number
 * against the loaded list.
 */
package com.welvora;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvora.tool.ContactList;
import com.welvora.tool.LocalData;
import com.welvora.tool.PhoneCodeArea;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

import java.util.ArrayList;

public class FamilyActivity extends Activity {
	
	/**
	 * Static, so the list and both flags outlive this activity and are read by isFamily; the load
	 * thread assigns a new list object rather than changing the old one.
	 */
	private static ArrayList<String> m_families = new ArrayList<String>();	
	private static boolean m_loading = false;
	private static boolean m_init = false;
	
	private ListAdapter m_adapter;
	private View m_bottomBar;
	private ListView m_listView;	
	private LinearLayout m_layoutLoad;	
	private LinearLayout m_layoutRight;
	/**
	 * Controls whether the next non-empty load shows the success toast; it is cleared when the
	 * list is not new and set back to true by the receiver.
	 */
	private boolean m_updateTip = true;
	private MyBroadcastReceiver m_broadcastReceiver = null;
	
    public static boolean isFamily(String phoneNumber)
    {
    	// Both sides go through Utilis.regulatePhoneNumber, so two spellings that regulate to the
    	// same string match. Any exception during the scan is swallowed and yields false.
    	phoneNumber = Utilis.regulatePhoneNumber(phoneNumber);
    	if (m_families == null) return false;
    	try
    	{
    		for(int i=0;i<m_families.size();i++)
    		{
    			String phone = m_families.get(i)    		;
    			if (phoneNumber.equals(Utilis.regulatePhoneNumber(phone)))
    			{
    				return true;
    			}
    		}
    	}
    	catch(Exception ex)
    	{    		
    	}
    	return false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_family);

        LinearLayout layoutBack = (LinearLayout)findViewById(R.id.layoutBack);
        layoutBack.setOnClickListener(new View.OnClickListener() { 	
            public void onClick(View arg0) { 
            	FamilyActivity.this.finish();
            }
        });
        
		// The add button sits in a footer added with isSelectable false, so tapping that row does
		// not fire the item click listener.
		m_bottomBar = LayoutInflater.from(this).inflate(R.layout.view_family_bottom, null);
        m_layoutRight = (LinearLayout)findViewById(R.id.layoutRight);

        m_listView = (ListView)findViewById(R.id.listView);
		m_listView.setCacheColorHint(0);
        m_listView.addFooterView(m_bottomBar, null, false);
   		Button btnAdd = (Button)m_bottomBar.findViewById(R.id.btnAdd);        
        btnAdd.setOnClickListener(new View.OnClickListener() { 	
            public void onClick(View arg0) 
            { 
            	// An empty PhoneNumber extra, unlike the number sent from a row's more button,
            	// opens the edit screen; request code 100 routes its result to onActivityResult.
            	Intent intent = new Intent(FamilyActivity.this, FamilyEditActiviy.class);
            	intent.putExtra("PhoneNumber", "");
				startActivityForResult(intent, 100);
            }
        });

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) 
			{
				// Number and name are read back from the tapped row's text views, so the name is
				// whatever getView displayed.
				TextView tvPhoneNumber = (TextView)v.findViewById(R.id.tvPhoneNumber);    		
	    		TextView tvName = (TextView)v.findViewById(R.id.tvName);    	
	    		TextView tvAddress = (TextView)v.findViewById(R.id.tvAddress);    		
	    		String phoneNumber = tvPhoneNumber.getText().toString();
	    		String name = tvName.getText().toString();
	    		String address = tvAddress.getText().toString();
	    		TabActivity.getInstance().preMakeCall(FamilyActivity.this, phoneNumber, name);
			}
		});
        
        
	    m_listView.setVerticalFadingEdgeEnabled(false);   
	    m_listView.setVerticalScrollBarEnabled(false);   
		m_listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{
		    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		    	String phoneNumber = (String)m_listView.getItemAtPosition(info.position);
		    	String name = ContactList.getContactName(phoneNumber);
		    	String title = name;
		    	// When no contact name is found, the number itself becomes the menu header.
		    	if("".equals(name))
		    	{
		    		title = phoneNumber;
		    	}
		    	System.out.println("Name="+name);
				menu.setHeaderTitle(title);
				// Ids 0, 1 and 2 are the values onContextItemSelected switches on.
				menu.add(0,0,0, "直拨");
				menu.add(0,1,1, "云通话");
				menu.add(0,2,2, "取消");
			}   	
		});
		
	    
	    m_layoutLoad = (LinearLayout)findViewById(R.id.layoutLoad);

        m_layoutRight.setOnClickListener(new View.OnClickListener() 
        { 	
            public void onClick(View arg0) 
            { 
            	// Taps are ignored while a load runs, so only one load thread runs at a time.
            	if (m_loading) return;
            	// Flag 0 makes the load thread fetch from the server instead of the local store.
            	LocalData.getInstance(FamilyActivity.this).setFamilyFlag(FamilyActivity.this, 0);
            	startLoadThread();
    			startBtnAnimation();
            }
        });
        
	    if (m_broadcastReceiver == null)
		{
			m_broadcastReceiver = new MyBroadcastReceiver();			
			IntentFilter filter = new IntentFilter();		
			filter.addAction("GetFamilies");
	    	registerReceiver(m_broadcastReceiver, filter);	    	
		}     
    }
    
    @Override
    public void onResume()
    {
    	super.onResume(); 
    	LocalData.getInstance(this).loadUserAccount(this);

    	// If the static list is null, it is recreated and m_init is cleared, so initFamilies
    	// starts a fresh load.
    	if (m_families== null)
    	{
    		m_families = new ArrayList<String>();
    		m_init = false;
    	}
    	// A nonzero flag means the load reads the local store, so the list is not new and no
    	// update toast should show.
    	if (LocalData.getInstance(this).getFamilyFlag(this)!=0)
    	{
    		m_updateTip = false;
    	}
    	initFamilies();
    }

    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		if (requestCode == 100)
		{
			if (resultCode == 1 && !m_loading)
			{
				// Result code 1 from the edit screen forces a fresh server load, the same path as
				// the refresh button, which is also skipped while a load is running.
				LocalData.getInstance(this).setFamilyFlag(this, 0);

				startLoadThread();
				
				startBtnAnimation();				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    

    private void startBtnAnimation()
    {
    	TextView tv = (TextView)this.findViewById(R.id.tvRight);    	
    	ImageView iv = (ImageView)this.findViewById(R.id.ivRight);
    	tv.setVisibility(View.GONE);    	
    	iv.setVisibility(View.VISIBLE);    	
    	
        // Spins the refresh icon about its centre, one turn per 10000 ms; repeat count -1 keeps it
        // going until stopBtnAnimation clears it.
        Animation am = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        am.setInterpolator(new LinearInterpolator());
        am.setDuration(10000);
        am.setRepeatCount(-1);
        iv.setAnimation(am);
        am.startNow();
    }
    
    private void stopBtnAnimation()
    {
    	TextView tv = (TextView)this.findViewById(R.id.tvRight);    	
    	ImageView iv = (ImageView)this.findViewById(R.id.ivRight);
    	
    	iv.setAnimation(null);        
    	iv.setVisibility(View.GONE);    	
    	tv.setVisibility(View.VISIBLE);
    }
    
  	private void initFamilies()
  	{
  		// With no load running and none finished, shows the loading panel and starts a load.
  		// Otherwise m_families is shown as it stands: a later visit after a finished load shows
  		// the held list with no new load, and a visit during a load shows the current list until
  		// the broadcast replaces it.
  		if (m_loading == false && m_init == false)
  		{
	  		m_listView.setVisibility(View.GONE);  		
	  		m_layoutLoad.setVisibility(View.VISIBLE);

	        ImageView iv = (ImageView)this.findViewById(R.id.imageView);	  	        
	        Animation am = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	        am.setInterpolator(new LinearInterpolator());
	        am.setDuration(10000);
	        am.setRepeatCount(-1);
	        iv.setAnimation(am);
	        am.startNow();
  		}
  		else
  		{
  			m_layoutLoad.setVisibility(View.GONE);  		
	        m_listView.setVisibility(View.VISIBLE);
	        m_layoutRight.setVisibility(View.VISIBLE);
	        
	        m_adapter = new ListAdapter(this);
	        m_adapter.updateList(m_families);
	
	        m_listView.setAdapter(m_adapter);
			m_adapter.notifyDataSetChanged();
  		}
  		// Same test as above, so a load starts only in the first case.
  		if (m_loading == false && m_init == false)
  		{
  	    	startLoadThread();
  		}
  	}
  	
    private void startLoadThread()
    {
    	// Set before the thread starts, so a tap or resume in between already sees a load in
    	// progress.
    	m_loading = true;
    	new Thread(){
			public void run()
			{			
				int flag = LocalData.getInstance(FamilyActivity.this).getFamilyFlag(FamilyActivity.this);
				if (flag == 0)
				{
					System.out.println("Family load thread 3");				
			    	WebApi webapi = new WebApi();
			    	String ret =webapi.GetFamilies(UserInfo.userName);
			    	
		    		// Only a retval of "0" counts as success.
		    		String retVal = Utilis.getSectionValue(ret, "<retval>", "</retval>");

			    	ArrayList<String> arry = new ArrayList<String>();
			    	// Only an answered request replaces the local store; on a failure the store
			    	// and the flag stay, so the next load asks the server again.
			    	if ("0".equals(retVal))
			    	{
				    	LocalData.getInstance(FamilyActivity.this).clearFamily();
				    	String data = Utilis.getSectionValue(ret, "<data>", "</data>");
						// Entries are split on "|" and the loop stops at the first empty entry.
						// For example, "111|222" gives two numbers and "111||222" keeps only
						// "111"; Java's split drops trailing empties, so "111|222|" also gives
						// two.
						String[] phones = data.split("\\|");
			    		if (phones != null)
			    		{
			    			for(int i=0;i<phones.length;i++)
			    			{
			    				String phone = phones[i];
			    				if ("".equals(phone)) break;
		    					arry.add(phone);
		    					LocalData.getInstance(FamilyActivity.this).insertFamily(phone);
			    			}
			    		}
			    		// Assigning a new list leaves any adapter holding the old list unchanged
			    		// until the receiver builds a new adapter.
			    		m_families = arry;		    		
				    	// Flag 1 makes later loads read the local store until the refresh button
				    	// or an edit result sets it back to 0.
				    	LocalData.getInstance(FamilyActivity.this).setFamilyFlag(FamilyActivity.this, 1);
			    	}
			    	else
			    	{
			    		// The list shown is the old one, so no update is announced.
			    		m_updateTip = false;
			    	}
				}
				else
				{
					m_families = LocalData.getInstance(FamilyActivity.this).getFamilies();
				}
				// Both flags are updated on every path, a failed fetch included, so initFamilies
				// will not start another load by itself.
				m_loading = false;
				m_init = true;
				Intent intent = new Intent("GetFamilies");    		
	        	// The receiver registered in onCreate handles this on the main thread, where the
	        	// views can be changed.
	        	MyApplication.getApp().sendBroadcast(intent);
			}
        }.start();
    }
    
    @Override
    public void onDestroy()
    {
    	if (m_broadcastReceiver != null)
    	{
    		unregisterReceiver(m_broadcastReceiver);
    		m_broadcastReceiver = null;
    	}
    	super.onDestroy();
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) 
    {
    	// Only menus from the list's context menu listener carry AdapterContextMenuInfo; anything
    	// else returns false.
    	if(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
    	{
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    	String phoneNumber = (String)m_listView.getItemAtPosition(info.position);
	    	ContactList.getContactName(phoneNumber);
	    	switch(item.getItemId())
	    	{
	    	// Ids 0 and 1 both call CallingActivity.MakeCall with the UserInfo credentials and
	    	// differ only in the mode string, "zb" or "cb"; id 2 returns false.
	    	case 0:
				CallingActivity.MakeCall(TabActivity.getInstance(), UserInfo.userName,UserInfo.passWord, phoneNumber, "zb");	
	    		return true;
	    	case 1:
				CallingActivity.MakeCall(TabActivity.getInstance(), UserInfo.userName,UserInfo.passWord, phoneNumber, "cb");	
	    		return true;
	    	case 2:
	    		break;
	    	}
    	}
    	return false;
	}

    class MyBroadcastReceiver extends BroadcastReceiver 
    {
		public void onReceive(Context context, Intent intent) 
		{
			// Runs after every load: a server fetch, a failed fetch or a local read.
			if(intent.getAction().equals("GetFamilies"))
			{
	    		m_layoutLoad.setVisibility(View.GONE);
		        m_listView.setVisibility(View.VISIBLE);
		        m_layoutRight.setVisibility(View.VISIBLE);
		        System.out.println("Families , onReceive 1, m_families="+String.valueOf(m_families));
		        // A new adapter is built each time because the thread may have replaced the list
		        // object.
		        m_adapter = new ListAdapter(FamilyActivity.this);
		        m_adapter.updateList(m_families);
		        m_listView.setAdapter(m_adapter);
				m_adapter.notifyDataSetChanged();
				stopBtnAnimation();
				System.out.println("Families , onReceive 2");
				
				// An empty list shows a reminder toast and leaves m_updateTip as it is. A
				// non-empty list shows the success toast only while m_updateTip is true, then
				// resets it for the next load.
				if (m_families.size() == 0)
				{
					Toast.makeText(FamilyActivity.this, "您还没添加亲友号码", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if (m_updateTip)
					{
						Toast.makeText(FamilyActivity.this, "亲友号更新成功", Toast.LENGTH_SHORT).show();
					}
					m_updateTip = true;
				}

		        System.out.println("Families , onReceive 3");
			}
		}
    }
    

    /**
     * Binds raw number strings to rows that show a photo or default icon, a name, the number and a
     * location looked up from the number.
     */
    private class ListAdapter extends BaseAdapter
    {
        private LayoutInflater layoutInflater = null;
		private ArrayList<String> adapterArrayList = new ArrayList<String>(); 
        private ViewItem viewitem = null;
        private Context m_context;
        
        public ListAdapter(Context context)
        {
        	m_context = context;
        }
        
        public void updateList(ArrayList<String> arry)
        {
        	// Keeps the given list itself, not a copy, so rows follow whatever that list object
        	// holds.
        	adapterArrayList = arry;
        }
        
		@Override
		public int getCount() 
		{
			return adapterArrayList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return adapterArrayList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// A new row inflates the layout and stores its child views in a ViewItem tag; a
			// recycled row reuses that tag.
			if (convertView == null)
			{
                layoutInflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.list_item_family, null, false);
                
				viewitem = new ViewItem();

				viewitem.ivHead  = (ImageView)convertView.findViewById(R.id.ivHead);  
				viewitem.tvName  = (TextView)convertView.findViewById(R.id.tvName);   
				viewitem.tvPhoneNumber  = (TextView)convertView.findViewById(R.id.tvPhoneNumber);   
				viewitem.tvAddress  = (TextView)convertView.findViewById(R.id.tvAddress);
				viewitem.layoutItem  = (LinearLayout)convertView.findViewById(R.id.layoutItem);
				viewitem.layoutMore  = (LinearLayout)convertView.findViewById(R.id.layoutMore);
				
			    convertView.setTag(viewitem);				
			}
			else
			{
				viewitem = (ViewItem)convertView.getTag();
			}
			
			
			String phoneNumber = adapterArrayList.get(position);			
			ContactList.ContactInfo info = ContactList.getContactInfoByNumber(phoneNumber);
			String standard = Utilis.trimPhoneNumber(phoneNumber);
			
			// A trimmed number starting with 00 gets its location from PhoneCodeArea; any other
			// number gets it from Utilis.getPhoneAddress.
			if (standard.startsWith("00"))
			{
		    	PhoneCodeArea.PhoneAreaCallback cbk = PhoneCodeArea.QueryPhonCounryArea(standard);
		    	viewitem.tvAddress.setText(cbk.cardName);
			}
			else
			{			
		    	viewitem.tvAddress.setText(Utilis.getPhoneAddress(standard));
			}
			viewitem.tvPhoneNumber.setText(phoneNumber);
			
			if (info == null)
			{
				// The bitmap is cleared before the default icon is set, because the row may be
				// recycled from a contact that had a photo.
				viewitem.ivHead.setImageBitmap(null);		    		
				viewitem.ivHead.setBackgroundResource(R.drawable.ic_contact_family);
				String name= ContactList.getContactName(phoneNumber);				
				viewitem.tvName.setText(name);
			}
			else
			{
	    		Bitmap bmp =Utilis.getContactPhoto(FamilyActivity.this, info.photo_id); 
	    		if (bmp != null)
	    		{  
	    			viewitem.ivHead.setImageBitmap(bmp); 
				}
				else
				{
					viewitem.ivHead.setBackgroundResource(R.drawable.ic_contact_family);
				}
				viewitem.tvName.setText(info.name);
			}
			

			// Captures this row's position and reads the number from the adapter list at click
			// time, then opens the edit screen with request code 100.
			viewitem.layoutMore.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) 
				{
					Intent intent = new Intent(FamilyActivity.this, FamilyEditActiviy.class);
					String phoneNumber = adapterArrayList.get(position);
					intent.putExtra("PhoneNumber", phoneNumber);
					startActivityForResult(intent, 100);
				}
			});
	
			
			return convertView;
		}
        
		/**
		 * Holds one row's child views so getView can reach them without repeating the lookups.
		 */
		public class ViewItem
		{
			public ImageView ivHead;
			public TextView tvName;
			public TextView tvPhoneNumber;
			public TextView tvAddress;
			public LinearLayout layoutItem;
			public LinearLayout layoutMore;
		}
    }    

}
