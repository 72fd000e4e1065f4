/*
 * Shows the device contacts as a list with a favourites group at the top, followed by letter
 * groups, and lets the user call a contact or pick one. ContactListAdapter builds that list from
 * ContactList.getSearchTable(), adds the header rows, and serves it to both the ListView and the
 * search box. The search box's ContactFilter swaps in a ranked subset of the same table while text
 * is typed. Intent extras select a mode: normal mode calls or texts a contact, while choose mode
 * records one picked number in m_selectedPhoneNumber or several toggled numbers in m_shareSelect.
 * The list stays hidden behind a spinner until contact loading ends, and on a first run until call
 * records are loaded. Either the "ContactList.Update" broadcast or a timer-driven handler message
 * then triggers the refresh.
 */
package com.welvora;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvora.tool.CallRecord;
import com.welvora.tool.ContactList;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ContactActivity extends Activity   {

	/**
	 * The number picked in single-choice mode. It is static, so it outlives the activity instance,
	 * and onCreate clears it on every launch. The Done button returns result 1 only when this
	 * holds a number.
	 */
	public static String m_selectedPhoneNumber = "";
	
	/**
	 * The most recently created instance. The static hideKeyIndexTip reaches the overlay through
	 * it, and it is never cleared.
	 */
	private static ContactActivity theInstance = null;

	/**
	 * Maps a phone number to "true" or "false" in share mode. getView reads it so that a recycled
	 * row redraws its check mark from the number it now shows, not from the view it reuses.
	 */
	public static HashMap<String, String> m_shareSelect = null;


	/**
	 * Kept only so onUpdateContactList can cancel the spinner's endless rotation. It stays null
	 * when the list is shown straight away.
	 */
	private Animation m_Animation = null;
	/**
	 * A floating letter bubble added directly to the window manager, not to the layout. It is
	 * shown and hidden by visibility alone.
	 */
	private View m_vKeyIndexTip;
	private TextView m_tvKeyIndexTip;

	/**
	 * Holds 28 rows for the index bar. Slot 0 is the empty search slot. The bar's height divided
	 * by this length gives the height of each touch band.
	 */
	private String[] m_keyArray = { "", "A", "B", "C", "D", "E","F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
			"X", "Y", "Z", "#" };

	private ListView m_ListView = null;
	private ImageView m_ImageLoad = null; // 显示加载
	public AutoCompleteTextView m_autoTextView;

	private View m_vSearch;

	private LinearLayout m_layoutClearSearch;
	private ContactListAdapter m_adpContact = null;

	/**
	 * The bar row last touched; 0 means the search slot.
	 */
	private int m_keyIndex = -1;
	/**
	 * Set on TOUCH_SCROLL and cleared on IDLE. A fling in between leaves it unchanged, so onScroll
	 * keeps updating the bubble until the list stops.
	 */
	private boolean m_scrolling =false;
	private KeyIndexView m_vKeyIndex;
	/**
	 * KeyIndexView.onDraw reads this to choose the pressed or normal bar background.
	 */
	private boolean m_bKeyIndexPressed = false;
	
	private FrameLayout m_layoutKeyIndex = null;

	private MyBroadcastReceiver m_broadcastReceiver = null;
	/**
	 * Choose mode replaces the context menu and add button with Done and Back buttons. Share mode
	 * is a sub-mode that allows several selections.
	 */
	private boolean m_bChooseMode = false;
	private boolean m_bShareKb = false;

	/**
	 * Displays under 800 pixels high get the small bar backgrounds. On those displays KeyIndexView
	 * draws no letters of its own.
	 */
	private int m_screenHeight;
	/**
	 * The adapter position of the single chosen row. getItemId returns the position, so the id
	 * passed to onItemClick already excludes the search header and matches getView's position.
	 */
	private int m_selectItem= -1;
	private ImageView m_prevImageRight = null;
	
	/**
	 * Becomes true once contact loading has finished, either at onCreate or on the broadcast.
	 * onUpdateContactList does nothing until then, so a timer message that arrives too early is
	 * ignored.
	 */
	private boolean m_bContactListUpdate = false;

	
	/**
	 * Reads the mode extras, resets the static selection state, registers the update receiver, and
	 * wires up the search header, index bar, list listeners and letter bubble. It then either
	 * shows the list at once or starts the spinner to wait for data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact);

		
		Intent it= this.getIntent();			
		// Each extra must equal the string "true"; a missing extra or any other value leaves its
		// mode off.
		String strChoose =it.getStringExtra("Choose");
		String strShareKb = it.getStringExtra("ShareKb");
		if("true".equals(strChoose)) {
			m_bChooseMode = true;
		}
		if("true".equals(strShareKb)) {
			m_bShareKb = true;
		}

		
		m_selectedPhoneNumber = "";
		m_shareSelect = new HashMap<String, String>();
		
		theInstance=this;
		
		System.out.println("ContactActivity onCreate");
		// Registered once per instance and unregistered in onDestroy, which also resets this field
		// to null.
		if(m_broadcastReceiver == null) {
			m_broadcastReceiver =  new MyBroadcastReceiver();
			IntentFilter myIntentFilter = new IntentFilter();  
			myIntentFilter.addAction("CallRecord.Update");
			myIntentFilter.addAction("ContactList.Update");
		
			registerReceiver(m_broadcastReceiver , myIntentFilter);  
		}

		m_vSearch = LayoutInflater.from(this).inflate(R.layout.view_search, null);
		m_layoutClearSearch = (LinearLayout) m_vSearch.findViewById(R.id.layoutClear);
		m_autoTextView = (AutoCompleteTextView) m_vSearch.findViewById(R.id.autocomplete);
		// Filtering starts from the first typed character. The zero drop-down width means matches
		// are seen through the main list, which shares the same adapter and filter.
		m_autoTextView.setThreshold(1);  
		m_autoTextView.setDropDownWidth(0);
		m_autoTextView.setHint("请输入拼音、姓名、号码");
		// Stays hidden until publishResults finds text in the box.
		m_layoutClearSearch.setVisibility(View.GONE);
		//清空搜索内容
		m_layoutClearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				m_autoTextView.setText("");
			}
		});
		DisplayMetrics dm = new DisplayMetrics();   
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);   
		m_screenHeight = dm.heightPixels;      // 屏幕高度  

		m_layoutKeyIndex = (FrameLayout) findViewById(R.id.layoutKeyIndex);
		// Every background change for the bar repeats this 800-pixel test, so small and large
		// images never mix.
		if(m_screenHeight < 800 ){
			m_layoutKeyIndex.setBackgroundResource(R.drawable.bg_contactlist_keyindex_small);
		}
		//设置右侧索引栏
		m_vKeyIndex = new KeyIndexView(this); 
		m_layoutKeyIndex.addView(m_vKeyIndex);

		m_layoutKeyIndex.setOnTouchListener(m_touchKeyIndex);

		
		Button btnRight = (Button) this.findViewById(R.id.btnRight);
		btnRight.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Utilis.addContact(ContactActivity.this,"","");
			}
		});
		
		m_ListView = (ListView)this.findViewById(R.id.listViewContact);
		
		m_ListView.setCacheColorHint(0);
		m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View containView, int index, long id) {
				// A letter header row holds no contact; its hidden fields keep a recycled row's text.
				Object row = arg0.getItemAtPosition(index);
				if(row instanceof HashMap && "true".equals(((HashMap<?, ?>) row).get("IsKey"))) {
					return;
				}
				TextView tvPhoneNumber = (TextView)containView.findViewById(R.id.tvPhoneNumber);
				TextView tvName  = (TextView) containView.findViewById(R.id.tvName);
				TextView tvAddress = (TextView) containView.findViewById(R.id.tvAddress);
				ImageView  ivRight = (ImageView) containView.findViewById(R.id.ivRight);
				try {
					String strPhone = tvPhoneNumber.getText().toString();	
					String strName = tvName.getText().toString();
					String strAddress = tvAddress.getText().toString();

					// The keyboard is dismissed before any call or selection so it does not cover
					// the result.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
					imm.hideSoftInputFromWindow(m_autoTextView.getWindowToken(), 0);  
					if(!m_bChooseMode) {
						TabActivity.getInstance().preMakeCall(ContactActivity.this,strPhone, strName);
					}
					else {
						if(m_bShareKb) {
							if(ivRight.getVisibility() == View.VISIBLE) {
								// "false" is kept rather than removing the key; getView treats
								// both "false" and a missing key as unselected.
								m_shareSelect.put(strPhone, "false");
								ivRight.setVisibility(View.GONE);
							}
							else {
								m_shareSelect.put(strPhone, "true");
								ivRight.setVisibility(View.VISIBLE);
							}
						}
						else {
							m_selectedPhoneNumber  = strPhone;
							// Clears the mark on the row picked before, so at most one mark shows
							// in single-choice mode.
							if(m_prevImageRight != null) {
								try {
									m_prevImageRight.setVisibility(View.GONE);
								}
								catch(Exception e) {}
							}
							ivRight.setVisibility(View.VISIBLE);
							m_selectItem = (int)id;
							m_prevImageRight = ivRight;
						}
					}
				}
				catch(Exception e) {}
			}			
		});
		
		if(!this.m_bChooseMode) {
			// The context menu exists only in normal mode. Choose mode instead swaps the add
			// button for Done and shows a Back link.
			m_ListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {		
				public void onCreateContextMenu(ContextMenu contextMenu, View v,  ContextMenu.ContextMenuInfo menuInfo )
				{
					// The menu position counts the search header. getItemAtPosition goes through
					// the header-wrapped adapter, so it still returns the matching contact map.
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;			
					@SuppressWarnings("unchecked")
					HashMap<String,Object> data = (HashMap<String,Object>) m_ListView.getItemAtPosition(info.position);
					String strName = data.get("Name").toString();
					String strPhoneNumber =data.get("PhoneNumber").toString();  
					String strTitle;
					// The menu title falls back to the number when the name is empty.
					if(!"".equals(strName)) strTitle = strName;
					else strTitle = strPhoneNumber;
					
					System.out.println("Name="+strName);

					contextMenu.setHeaderTitle(strTitle);
					// Item ids 0 to 2 match the cases in onContextItemSelected. Id 3 reaches its
					// default branch, which returns false.
					contextMenu.add(0,0,0,"直拨");
					contextMenu.add(0,1,1,"云通话");
					contextMenu.add(0,2,2,"发送短信");
					contextMenu.add(0,3,3,"取消");
				}
			});
		}
		else {
			btnRight.setVisibility(View.GONE);
			Button btnDone = (Button) this.findViewById(R.id.btnDone);
			btnDone.setVisibility(View.VISIBLE);
			btnDone.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
	            	// Result 1 is set when a single number was picked, or whenever share mode is
	            	// on, even with nothing toggled. Otherwise the activity's default result is
	            	// left unchanged.
	            	if(!"".equals(m_selectedPhoneNumber)) {
	            		ContactActivity.this.setResult(1);
	            	}
	            	if(ContactActivity.this.m_bShareKb) {
	            		ContactActivity.this.setResult(1);
	            	}
	            	ContactActivity.this.finish();
				}
			});
			//返回
			LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBack);
			layoutBack.setVisibility(View.VISIBLE);
			layoutBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ContactActivity.this.finish();
				}
			});

			TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
			if(m_bShareKb) {
				tvTitle.setText("分享优话");
			}
			else {
				tvTitle.setText("查找联系人");
			}
		}

		// 滚动时显示当前首字母提示
		m_ListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {		 
				// Any change of scroll state dismisses the keyboard.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
				imm.hideSoftInputFromWindow(m_autoTextView.getWindowToken(), 0);  
				
				System.out.println("onScrollStateChanged, arg1="+scrollState);
				if(scrollState==SCROLL_STATE_IDLE){
					m_scrolling=false;
					
					// Once the list settles, the bubble is hidden so it does not remain over the
					// list.
					if(m_vKeyIndexTip.isShown()){
						m_vKeyIndexTip.setVisibility(View.INVISIBLE);
					}
				}
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
					m_scrolling=true;			    	
				}	    			    	
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				
				// Runs only during a finger drag, not a fling. The tip shows the first character
				// of the name, or of PY when the name is empty. Entries with an empty PY leave the
				// tip unchanged. The search header takes list position 0, ahead of adapter index 0.
				if(m_vKeyIndex.isShown() && m_scrolling){
					// The row comes from the adapter's current list, which may be a filter result,
					// so it matches what is on screen.
					int i = m_ListView.getFirstVisiblePosition() - 1;
					if(i >= 0) {
						if(!m_vKeyIndexTip.isShown()){
							m_vKeyIndexTip.setVisibility(View.VISIBLE);
						}
						@SuppressWarnings("unchecked")
						HashMap<String,Object> item = (HashMap<String, Object> ) m_adpContact.getContactList().get(i);
						String sPy = item.get("PY").toString();
						if(!"".equals(sPy)) {
							Object objName = item.get("Name");
							if(objName != null && !"".equals(objName)) {
								String strText = objName.toString();
								// Only the first UTF-16 character of the name is shown in the
								// bubble.
								strText = strText.substring(0, 1);
								m_tvKeyIndexTip.setText(strText);
							}
							else m_tvKeyIndexTip.setText(sPy.substring(0, 1)); 
						}
					}
				}
			}
		});
		
		// The header is added before updateContactList calls setAdapter, because older ListView
		// versions accept headers only before an adapter is set.
		m_ListView.addHeaderView(m_vSearch);
		
		// With the not-focusable and not-touchable flags, the bubble never takes input, and
		// touches pass through to the list and bar beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams
		(
			WindowManager.LayoutParams.WRAP_CONTENT, 
			WindowManager.LayoutParams.WRAP_CONTENT, 	     
			WindowManager.LayoutParams.TYPE_APPLICATION,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
			PixelFormat.TRANSLUCENT
		);
		m_vKeyIndexTip = LayoutInflater.from(this).inflate(R.layout.view_keyindex, null);
		m_tvKeyIndexTip = (TextView) m_vKeyIndexTip.findViewById(R.id.tvLetter);
		m_vKeyIndexTip.setVisibility(View.INVISIBLE);
		this.getWindowManager().addView(m_vKeyIndexTip,lp);

       
		m_ImageLoad = (ImageView) this.findViewById(R.id.imageViewLoad);

		// A favourite flag of 0 means favourites were never built from call records. Building them
		// needs CallRecord's list, so the activity then polls CallRecord.m_loaded every 200 ms.
		int nFlag1 = LocalData.getInstance(this).getFavoriteFlag(this);	
		boolean bWaitCallRecord = false;
		if(!CallRecord.m_loaded && nFlag1 == 0) {
			bWaitCallRecord = true;
			final Timer timer = new Timer();
			System.out.println("Waitting call rec  load!");  
			TimerTask tt = new TimerTask() {  
				@Override  
				public void run() {  				     
					if(CallRecord.m_loaded) {
						System.out.println("Call rec  loaded!");	
						// The timer runs on its own thread, so it posts message 1 to the handler,
						// which refreshes the views on the main thread. The timer then cancels
						// itself.
						m_handerSelf.sendEmptyMessage(1);
						timer.cancel();
					}
				}	         	             
			};    
			timer.schedule(tt, 200,200);
		}		

		// When loading is still running, only the "ContactList.Update" broadcast sets
		// m_bContactListUpdate later.
		boolean bLoading = ContactList.isLoading();
		if(!bLoading) 
			m_bContactListUpdate = true;
		
		// The list is shown at once only if neither contacts nor call records are still pending.
		if(!bLoading && !bWaitCallRecord) {
			TextView t = (TextView) findViewById(R.id.textViewLoading);
			t.setVisibility(View.GONE);
			m_ImageLoad.setVisibility(View.GONE);
			m_ListView.setVisibility(View.VISIBLE);
			updateContactList();
		}
		else {
			m_ImageLoad.setVisibility(View.VISIBLE);
			m_layoutKeyIndex.setVisibility(View.INVISIBLE);
			m_ListView.setVisibility(View.INVISIBLE);
		    // The spinner turns 360 degrees about its own centre every 10 seconds at a constant
		    // rate. A repeat count of -1 makes it repeat until onUpdateContactList cancels it.
		    Animation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 
		    		0.5f, Animation.RELATIVE_TO_SELF,0.5f);//设置动画  
		    LinearInterpolator lin = new LinearInterpolator();  
		    animation.setInterpolator(lin);  
		    animation.setDuration(10000);//设置动画持续时间  
		    animation.setRepeatCount(-1);  
		    m_ImageLoad.setAnimation(animation); 
		    animation.startNow();
		    m_Animation = animation;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// User account data is reloaded each time the screen returns to the front.
		LocalData.getInstance(this).loadUserAccount(this);
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		 // Only menus created from the list carry adapter info; any other menu item returns false
		 // so the default handling runs.
		 if (aItem.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
		 {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
			@SuppressWarnings("unchecked")
			HashMap<String,Object> data = (HashMap<String,Object>) m_ListView.getItemAtPosition(menuInfo.position);		
			String strName = data.get("Name").toString();
			String strPhone =data.get("PhoneNumber").toString();    		
			switch (aItem.getItemId())
		    {
		        case 0:
		        {
		        	// Items 0 and 1 differ only in the mode string handed to
		        	// CallingActivity.MakeCall, using the stored user credentials.
		        	CallingActivity.MakeCall(TabActivity.getInstance(), UserInfo.userName, UserInfo.passWord, strPhone,"zb"); 
		 			break;
		        }
		        case 1:
		        {
		        	CallingActivity.MakeCall(TabActivity.getInstance(), UserInfo.userName, UserInfo.passWord, strPhone,"cb"); 	
		 			break;
		        }
		        case 2:
		        {
		        	// Opens the system message composer, addressed through an smsto URI, with an
		        	// empty body.
		        	Uri smsToUri = Uri.parse("smsto:" + strPhone);     
		        	Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri );
                    mIntent.putExtra("sms_body", "");              
                    startActivity(mIntent);                    
		        	break;
		        }
		        default:
		        	return false;
		    }
			return true;
		 }
	     return false;
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		//处理结果
		System.out.println("ContactActivity, onActivityResult, requestCode="+requestCode+",resultCode="+resultCode);
		// A call's result broadcasts "Call.ZB.Exit" whatever the result. A detail screen's result
		// refreshes the list only when the result is 1.
		if(CallingActivity.ACTIVITY_ID == requestCode){
        	// The broadcast goes through the application context, so it is sent even while this
        	// activity is not in front.
        	final Intent intent = new Intent("Call.ZB.Exit");
        	MyApplication.getApp().sendBroadcast(intent);
        }
 
        if(ContactInfoActivity.ACTIVITY_ID == requestCode &&  resultCode == 1) {
        	updateContactList();
        }
        
        super.onActivityResult(requestCode, resultCode, data);  
    }  
	
	
	@Override
    public void onStop() {
        System.out.println("ContactActivity onStop!");
        super.onStop();
    }
	
	@Override
	public void onDestroy() {
		// The null check and reset pair with the registration guard in onCreate, so the receiver
		// is unregistered exactly once.
		if(m_broadcastReceiver != null) {
			unregisterReceiver(m_broadcastReceiver);
			m_broadcastReceiver = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Linear scan of the current list for the first entry whose PY equals the key exactly. Letter
	 * header rows carry the bare letter as PY, so a match usually lands on the header. It returns
	 * -1 when no entry matches, for example when a letter has no contacts or the list is filtered.
	 * For the search slot the key is empty and may match the favourites header, but the caller
	 * then overrides the result with position 0.
	 */
	private int getListItemPositionFromKey(String key){
		int selIndex = -1;
		ArrayList<HashMap<String ,Object>> arrayList = this.m_adpContact.getContactList();
		if(arrayList != null){
			int size = arrayList.size();
			for(int c=0;c<size;c++){
				Map<String,?> h = arrayList.get(c);
				if(h==null)continue;
				if(h.get("PY").toString().equals(key)){
					selIndex = c;
					break;
				}
			}
		}
		return selIndex;
	}
	

	
	//选中右侧索引栏时的事件
	private View.OnTouchListener m_touchKeyIndex= new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The accepted horizontal range reaches 150 pixels past the bar's width, so a finger
			// drifting sideways still counts.
			int sideLength = v.getWidth(); 
			float xLocation = event.getX(); 
			float yLocation = event.getY(); 

			// The touched row is found from the y position. For example, a 560-pixel bar gives
			// 20-pixel bands, and y = 45 falls in [40, 60), which is row 2, "B". While
			// m_fontHeight is still 0, no band matches and nothing happens.
			if (event.getAction() == MotionEvent.ACTION_DOWN||event.getAction() == MotionEvent.ACTION_MOVE){

				for (int i = 0; i < m_keyArray.length; i++) {
					if (xLocation >= 0 && xLocation < sideLength + 150&& yLocation >= m_vKeyIndex.m_fontHeight * i
							&& yLocation < m_vKeyIndex.m_fontHeight * (i + 1)) {
						m_bKeyIndexPressed = true;
						if(m_screenHeight >= 800){
							m_layoutKeyIndex.setBackgroundResource(R.drawable.bg_keyindex_h);
						}
						else {
							m_layoutKeyIndex.setBackgroundResource(R.drawable.bg_contactlist_keyindex_small_h);
						}
						m_keyIndex = i;
						m_vKeyIndex.invalidate();
						// Rows 1 to 27 show their letter in the bubble; row 0 is the search slot.
						if(m_keyIndex != 0){//跳至相应的字母开始位置
							//隐藏键盘
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(m_autoTextView.getWindowToken(), 0);
							m_tvKeyIndexTip.setText(m_keyArray[i]);
						}
						else {//搜索键
							m_tvKeyIndexTip.setText("搜");
							if(m_ListView.isShown()) {
								m_vSearch.requestFocus();
								m_ListView.setSelection(0);
							}
						}
						m_vKeyIndexTip.setVisibility(View.VISIBLE);
						if(m_ListView.isShown()){
							int selectedIndex = getListItemPositionFromKey(m_keyArray[i]);
							if(selectedIndex != -1){
								// The +1 skips the search header, which takes list position 0.
								m_ListView.setSelection(selectedIndex+1);
							}
							if(m_keyIndex == 0){
								m_ListView.setSelection(0);
								break;
							}
						}
						break;
					}

				}
			} else {
				m_bKeyIndexPressed = false;
				m_vKeyIndexTip.setVisibility(View.GONE);
				if(m_vKeyIndex!=null){
					m_vKeyIndex.invalidate();
				}
				if(m_screenHeight >= 800){
					m_layoutKeyIndex.setBackgroundResource(R.drawable.bg_keyindex_n);
					
				}
				else { 
					m_layoutKeyIndex.setBackgroundResource(R.drawable.bg_contactlist_keyindex_small);
				}
			}
			// Returning true on every event keeps the MOVE events coming after DOWN, which lets a
			// drag sweep through the letters.
			return true;
		}
	};
	
	//设置右侧快速索引栏
	public class KeyIndexView extends View  {

		private float m_fontWidth = 0.0f; 
		public float m_fontHeight = 0.0f; 
		private int m_keyIndex = -1;
		private float m_drawWidth;
		private int m_screenHeight;
		private float m_drawHegiht;
	
		
		public KeyIndexView(Context context) {
			super(context);
			DisplayMetrics dm = new DisplayMetrics();   
			ContactActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);   
			m_screenHeight = dm.heightPixels;     // 屏幕高度  
			m_drawHegiht = ContactActivity.this.getWindowManager().getDefaultDisplay().getHeight();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.GRAY); 
			if(m_screenHeight >= 800 ){
				// Paint text size is in raw pixels. Smaller screens keep the default size and draw
				// nothing below.
				paint.setTextSize(16); 
				paint.setTypeface(Typeface.DEFAULT_BOLD);//加粗
			}

			m_drawWidth = this.getWidth();
			if(m_fontHeight==0){
				// Computed once, on the first draw. The height is integer-divided first, so a
				// 570-pixel view gives 20, not 20.36. If the view is shorter than 28 pixels, the
				// font's own line height is used instead.
				m_fontHeight = (this.getHeight()) / m_keyArray.length;
				if(m_fontHeight == 0) {
					try {
						Paint.FontMetrics fm = paint.getFontMetrics();
						m_fontHeight = (int) Math.ceil(fm.descent - fm.top);   
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}

			if(m_screenHeight >= 800 ){
				if(m_bKeyIndexPressed){
					m_layoutKeyIndex.setBackgroundResource(R.drawable.bg_keyindex_h);
				}
				else {
					m_layoutKeyIndex.setBackgroundResource(R.drawable.bg_keyindex_n);
				}

				for (int i = 0; i < m_keyArray.length; i++) {
					m_fontWidth = paint.measureText(m_keyArray[i]);//计算文本的像素宽度 
					if(m_fontHeight>0){
						// Each letter is centred horizontally, shifted 2 pixels right, with its
						// baseline 1 pixel above the bottom of its band.
						canvas.drawText(m_keyArray[i],(m_drawWidth - m_fontWidth) / 2+2,(i + 1) * m_fontHeight-1, paint);//取中间位置向右移
					}
					else {
						canvas.drawText(m_keyArray[i], (m_drawWidth - m_fontWidth) / 2+2,(i + 1) * 2/3-1,paint);//取中间位置向右移
					}
				}
			}
		}
	}
	
	/**
	 * Builds the list from the contact search table (or rebuilds it) and hands the adapter to both
	 * the list and the search box, whose filter then narrows the same list.
	 */
	private void updateContactList() {
		if(m_adpContact == null) {
			m_adpContact = new ContactListAdapter(this);
		}
		m_adpContact.updateContactList();
		m_ListView.setAdapter(m_adpContact);
		m_autoTextView.setAdapter(m_adpContact);
		m_adpContact.notifyDataSetChanged();
	}
	
	/**
	 * Called from both the receiver and the handler. It does nothing until the contact load is
	 * known to be finished; after that it stops the spinner, shows the list and bar, and rebuilds
	 * the data.
	 */
	private void onUpdateContactList() {
		LocalData.getInstance(this).getFavoriteFlag(this);		
		if(m_bContactListUpdate) {															
			if(this.m_Animation != null) {
				m_Animation.cancel();
				m_Animation = null;
			}
			TextView t = (TextView) ContactActivity.this.findViewById(R.id.textViewLoading);
			t.setVisibility(View.GONE);
			this.m_ImageLoad.setAnimation(null);
			this.m_ImageLoad.setVisibility(View.GONE);
			this.m_ListView.setVisibility(View.VISIBLE);
			this.m_layoutKeyIndex.setVisibility(View.VISIBLE);
			updateContactList();
		}
	}
	
	
	class MyBroadcastReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	    	if(action.equals("CallRecord.Update")) {
	    		System.out.println("## CallRecActivity recv broadcast: CallRecord.Update ");
	    	}

	    	if(action.equals("ContactList.Update")) {
	    	    m_bContactListUpdate = true;
	    		ContactActivity.this.onUpdateContactList();
	    		System.out.println("## CallRecActivity recv broadcast: ContactList.Update ");
	    	}

	    }
	}
	
	/**
	 * Serves two lists. m_listAll is the fully built list with header rows. adapterArrayList is
	 * what is currently shown: m_listAll itself, or a filter result taken from the raw search
	 * table, which has no header rows, favourites group or fixed entries.
	 */
	private class ContactListAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater layoutInflater;
		private ViewItem viewitem;
		private ArrayList<HashMap<String, Object>> m_listAll;
		private ArrayList<HashMap<String, Object>> adapterArrayList;
		private Context m_context;
		private ContactFilter mFilter = null;

		public ContactListAdapter(Context context) {
			this.m_context = context;
		}
		
		public ArrayList<HashMap<String, Object>> getContactList() {
			return this.adapterArrayList;
		}
		
		/**
		 * Steps, in order: copy and sort the search table by PY; build favourites once from call
		 * records; insert a header before the first entry of each initial; collect favourites;
		 * move the "#" group to the end; add fixed entries in normal mode; put the favourites
		 * block and its header on top. For example, PY values BAI, AN, 123 sort as 123, AN, BAI.
		 * With headers this becomes #, 123, A, AN, B, BAI, and after the move it is A, AN, B, BAI,
		 * #, 123.
		 */
		public void updateContactList() {
			//复制搜索表
			ArrayList<HashMap<String, Object>> listResult = new ArrayList<HashMap<String, Object>>();
			ArrayList<HashMap<String, Object>> listSrc = ContactList.getSearchTable();
			HashMap<String, Object> insertKey;
			HashMap<Object, Object> keyHashMap = new HashMap<Object, Object>();
			// addAll copies references, so the maps changed below, for example by writing IsKey,
			// are the same objects held by ContactList's search table.
			listResult.addAll(listSrc);
	
			//排序
			System.out.println("updateContactList 1");
			Collections.sort(listResult, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> object1,
						Map<String, Object> object2) {
					String s1 = object1.get("PY").toString();
					String s2 = object2.get("PY").toString();
					try {
						if(!("".equals(s1)) && !("".equals(s2)) ){
							getSearcKeyIndex(s2.charAt(0));
						}
					}
					catch(Exception e) {}
					int ret = 1;
					try {
						// compareTo compares by character code, so digits sort before capital
						// letters and capitals before lowercase.
						ret = s1.compareTo(s2);
					}
					catch(Exception e) {
						System.out.println("compare error, s1="+s1+", s2="+s2);
					}
					return ret;
				} 
			});

			System.out.println("updateContactList 2");
			ArrayList<HashMap<String, Object>> listFavorites = new ArrayList<HashMap<String, Object>>();
			int nFlag = LocalData.getInstance(ContactActivity.this).getFavoriteFlag(ContactActivity.this);	
           
			if(nFlag == 0) {
				//加载热门联系人 
				ArrayList<HashMap<String, Object>> callRecList = CallRecord.getList();
				int c1 = callRecList.size();
				for(int i1=0;i1 < c1;i1++) {
					HashMap<String, Object> h = callRecList.get(i1);
					@SuppressWarnings("unchecked")
					ArrayList<String> list1  = (ArrayList<String>) h.get("IDs");
					// A call-record entry counts as frequent when its IDs list has more than one
					// element. Setting the flag to 1 afterwards keeps this import from running
					// again.
					if(list1 != null && list1.size()>1) {
						String strNumber = h.get("PhoneNumber").toString();
						LocalData.getInstance(ContactActivity.this).insertFavorite(strNumber);
					}
				}
				LocalData.getInstance(ContactActivity.this).setFavoriteFlag(ContactActivity.this,1);
				
			}
			// Keyed by phone number; a non-null value marks a contact as a favourite.
			HashMap<String,Object> map = LocalData.getInstance(ContactActivity.this).getMyFavorites();
			
			int c = listResult.size();
			for(int i=0; i < c; i++) {
				HashMap<String, Object> h = listResult.get(i);
				String keyStr = h.get("PY").toString();
				//根据同步联系人的拼音首写，添加左侧index
				char ascii = getSearcKeyIndex(keyStr.charAt(0));
				String keyIndex = ascii+ "";
				if (!keyHashMap.containsKey(keyIndex)) {
					keyHashMap.put(keyIndex, "");
					insertKey = new HashMap<String, Object>();
					insertKey.put("PY", keyIndex);
					insertKey.put("Name", "");
					insertKey.put("PhoneNumber", "");
					insertKey.put("IsKey", "true");					
				
					// The header is inserted at i, pushing the contact to i + 1. Incrementing both
					// c and i keeps the loop on the same contact and its bound on the grown list.
					listResult.add(i, insertKey);
					c++;//增加了一个总数
					i++;//移动到下一个
				}
				//将联系人普通数据放入表中
				String strNumber = h.get("PhoneNumber").toString();
				h.put("IsKey", "false");
				if(map.get(strNumber) != null) {
					// The same map is added here as well, so a favourite appears twice: in the top
					// group and under its letter.
					listFavorites.add(h);
				}
			}

			//将“#”号字符尽量放到尾部
			int c2 = c;
			// c2 shrinks with each move, so entries already moved to the tail are not visited
			// again. Removing at i2 shifts the next entry into place, which is why i2 only
			// advances on a non-"#" entry.
			for(int i2=0;i2<c2;) {
				HashMap<String, Object> hKey = listResult.get(i2);
				String keyStr = hKey.get("PY").toString();
				char ascii = getSearcKeyIndex(keyStr.charAt(0));
				if(ascii == '#'){
					listResult.remove(i2);
					c2--;
					listResult.add(hKey);
				}
				else i2++;
			}
			
			if(!m_bChooseMode) {
				//在线话机测试
				HashMap<String, Object> hA = new HashMap<String,Object>();
				hA.put("PhoneNumber", "8002");
				hA.put("Name","在线语音测试");
				hA.put("PY","");
				hA.put("Address","香港");
				hA.put("IsKey","false");
				hA.put("IsFavorite","true");
				// Each fixed entry is added at index 0, so 8001 ends up ahead of 8002. Their empty
				// PY keeps them out of the letter grouping.
				listFavorites.add(0,hA);
			
				//客服热线
				HashMap<String, Object> h = new HashMap<String,Object>();
				h.put("PhoneNumber", "8001");
				h.put("Name","免费客服热线");
				h.put("PY","");
				h.put("Address","香港");
				h.put("IsKey","false");
				h.put("IsFavorite","true");
				listFavorites.add(0,h);
				
			}
			// In choose mode with no favourites, no top group and no header are added.
			if(listFavorites.size()>0) {
				insertKey =new HashMap<String,Object>();
				insertKey.put("PY", "");
				insertKey.put("Name", "");
				insertKey.put("PhoneNumber","");
				insertKey.put("IsKey", "true");
				insertKey.put("IsFavorite", "true");

			    listResult.addAll(0,listFavorites);
			    listResult.add(0, insertKey);
			}

			// Both fields point to the same list until a filter publishes a different one.
			this.m_listAll = listResult;
			this.adapterArrayList = listResult;
		}
		
		@Override
		public int getCount() {
			return this.adapterArrayList.size();
			
		}

		@Override
		public Object getItem(int position) {
			return this.adapterArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			if (convertView == null) {
				layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.list_item_contact,
						null, false);
				viewitem = new ViewItem();
				viewitem.ivHead = (ImageView) convertView.findViewById(R.id.ivHead);
				viewitem.tvName = (TextView) convertView.findViewById(R.id.tvName);
				viewitem.tvPhoneNumber = (TextView) convertView.findViewById(R.id.tvPhoneNumber);
				viewitem.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
				viewitem.tvPY = (TextView) convertView.findViewById(R.id.tvPY);
				viewitem.tvLetter = (TextView) convertView.findViewById(R.id.tvLetter);
				viewitem.ivRight  =  (ImageView) convertView.findViewById(R.id.ivRight);
				viewitem.layoutItem = (LinearLayout) convertView.findViewById(R.id.layoutItem);
				viewitem.layoutKey = (LinearLayout) convertView.findViewById(R.id.layoutKey);
				viewitem.layoutMore = (LinearLayout) convertView.findViewById(R.id.layoutMore);

				convertView.setTag(viewitem);
			} else {
				viewitem = (ViewItem) convertView.getTag();
			}
			
	        HashMap<String, Object> item = this.adapterArrayList.get(position);
			Object objKey = item.get("IsKey");
			Object objName = item.get("Name");
			String strName = "";
			if(objName != null) 
				strName = objName.toString();
			
			Object objPhoneNumber = item.get("PhoneNumber");
			String strPhone = "";
			if(objPhoneNumber != null) strPhone = objPhoneNumber.toString();
					
			Object objAddress = item.get("Address");
			String strAddress = "";
			if(objAddress != null) strAddress = objAddress.toString();
			
			Object objPhotoId = item.get("PhotoId");
			String strPhotoId = "";
			if(objPhotoId != null) strPhotoId = objPhotoId.toString();
					
			String serchText = m_autoTextView.getText().toString();
			if(m_bChooseMode) {
				if(m_bShareKb) {
					String strNumber = strPhone;
					if("true".equals(m_shareSelect.get(strNumber))) {
						viewitem.ivRight.setVisibility(View.VISIBLE);
					}
					else viewitem.ivRight.setVisibility(View.GONE);
				}
				else {
					// Compares the adapter position with the stored pick, so a recycled view shows
					// a mark only for the picked row.
					if(m_selectItem == position) 
						viewitem.ivRight.setVisibility(View.VISIBLE);
					else  viewitem.ivRight.setVisibility(View.GONE);
				}
			}
			else {
				viewitem.layoutMore.setVisibility(View.VISIBLE);	
				final String clickPhone = strPhone;
				final String clickName = strName;
				final String clickPhotoId = strPhotoId;
				final String clickAddress = strAddress;
				viewitem.layoutMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ContactInfoActivity.show(ContactActivity.this,clickPhone,clickName,clickPhotoId,clickAddress);
					}
				});
			}


			// Header rows hide the contact layout. They show either the fixed favourites label or
			// their letter.
			if ("true".equals(objKey)) {//添加首字母分组 
				viewitem.layoutItem.setVisibility(View.GONE);
				viewitem.layoutKey.setVisibility(View.VISIBLE);
				if("true".equals(item.get("IsFavorite"))) {
					viewitem.tvLetter.setText("常用联系人");
				}
				else {
					viewitem.tvLetter.setText(item.get("PY").toString());
				}
			}
			else {
				// Both the background and the bitmap are cleared first, so a recycled row never
				// keeps the previous contact's photo.
				viewitem.ivHead.setBackgroundResource(0);
				viewitem.ivHead.setImageBitmap(null);

				if("8001".equals(strPhone)) {
					viewitem.ivHead.setBackgroundResource(R.drawable.ic_contact_80001);
				}
				else if("8002".equals(strPhone)) {
					viewitem.ivHead.setBackgroundResource(R.drawable.ic_contact_80002);
				}
				else  if(!"".equals(strPhotoId) && strPhotoId != null) {
					// The photo is loaded during binding each time the row is shown. A missing
					// photo falls back to the default head.
					Bitmap bmp = Utilis.getContactPhoto(ContactActivity.this, strPhotoId);
					System.out.println("#### bmp="+bmp);
					if(bmp != null)
						viewitem.ivHead.setImageBitmap(bmp);
					else viewitem.ivHead.setBackgroundResource(R.drawable.ic_contact_defaulthead);
				}
				else {
					viewitem.ivHead.setBackgroundResource(R.drawable.ic_contact_defaulthead);
				}
				viewitem.layoutKey.setVisibility(View.GONE);
				viewitem.layoutItem.setVisibility(View.VISIBLE); 
	
				viewitem.tvAddress.setText(item.get("Address").toString());
				viewitem.tvPhoneNumber.setText(strPhone);

				try {
					viewitem.tvName.setText(strName);
				} catch (Exception e1) {
					viewitem.tvName.setText("");
				}
				
				viewitem.tvName.setFocusable(false);
				viewitem.tvPhoneNumber.setFocusable(false);
				viewitem.tvPY.setFocusable(false);

				// Highlighting runs in this order: number, then name, then pinyin. Typing 13
				// against 13800 colours characters 0 and 1 of the number. The pinyin case colours
				// name characters at the indices the filter stored in LetterIndex.
				if (serchText != null && !serchText.equals("")) {
					int index = strPhone.indexOf(serchText);
					if (index > -1) {
						SpannableStringBuilder style = new SpannableStringBuilder(strPhone);
						style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dial_match_color)), index, index + serchText.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						viewitem.tvPhoneNumber.setText(style);
					} else {
						// 如果号码不匹配搜索高亮姓名
						index = strName.indexOf(serchText);
						if (index > -1) {
							SpannableStringBuilder style = new SpannableStringBuilder(strName);
							style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dial_match_color)), index, index + serchText.length(),
									Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							viewitem.tvName.setText(style);
						} else {// 如果姓名，号码都不匹配就搜索高亮拼音
							try {
								if (mFilter != null && mFilter.letterList != null) {
									@SuppressWarnings("unchecked")
									ArrayList<Integer> seachLetterIndex = (ArrayList<Integer>) adapterArrayList.get(position).get("LetterIndex");
									SpannableStringBuilder style = new SpannableStringBuilder(adapterArrayList.get(position).get("Name").toString());
									if (seachLetterIndex != null) {
										for (Integer i : seachLetterIndex) {
											style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dial_match_color)), i,
													i + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

										}
									}
									viewitem.tvName.setText(style);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							viewitem.tvPhoneNumber.setText(strPhone);
						}
					}
				}
				else
					viewitem.tvPhoneNumber.setText(strPhone);
				
				try {
					viewitem.tvPY.setText(adapterArrayList.get(position).get("PY").toString());
					viewitem.tvAddress.setText(adapterArrayList.get(position).get("Address").toString());
				} catch (Exception e) {
					viewitem.tvPY.setText("");
				}
				
				viewitem.tvPhoneNumber.setFocusable(false);
				viewitem.tvPY.setFocusable(false);
			}
			return convertView;
		}

		@Override
		public Filter getFilter() {
			System.out.println("getFilter ");
			// A single filter is created on first request and shared by later searches.
			if(mFilter == null){
				mFilter = new ContactFilter();
			}
			return mFilter;
		}
		
		private class ContactFilter extends Filter {
				ArrayList<ArrayList<Integer>>letterList = null;
				@Override
				@SuppressWarnings("unchecked")
				protected FilterResults performFiltering(CharSequence prefix) {
					System.out.println("performFiltering prefix= "+prefix);
					if (letterList != null)
						letterList.clear();
					letterList = null;
					FilterResults results = new FilterResults();
			
					if (prefix == null || prefix.length() == 0) {
						
						results.values = m_listAll;
						results.count = m_listAll.size();
						System.out.println("performFiltering empty!");
						
					} else {
						String prefixString = prefix.toString();

						int _V_firshFullLetter = 0;// 拼音首字紧紧匹配
						int _V_firshLetterNoFull = 0;// 拼音首字母无首字匹配
						int _V_firshLetterOther = 0;// 拼音首字母其他匹配
						int _V_firshNumber = 0;// 号码匹配
						if (prefixString != null) {
							// The character-based conversion is tried first. If it yields nothing,
							// the prefix is converted as a number instead.
							letterList = Utilis.getStringToCharArray(prefixString);		
							if(letterList == null || letterList.size() == 0) {
								letterList = Utilis.getNumberToCharArray(prefixString);
							}
							System.out.println("Contact letterlist="+letterList);
						}
						ArrayList<HashMap<String, Object>> unfilteredValues = ContactList.getSearchTable();
						int count = unfilteredValues.size();
						ArrayList<Map<String, Object>> newValues = new ArrayList<Map<String, Object>>(count);
						ArrayList<Integer> letterIndex = null;
						for (int i = 0; i < count; i++) {
							HashMap<String, Object> h = unfilteredValues.get(i);
							if(h == null) continue;
							
							// 匹配号码
							if(h.get("PhoneNumber").toString().toLowerCase().indexOf(prefixString.toLowerCase()) > -1) {
								newValues.add(h);
								continue;
							}
					
							// 匹配姓名
							if (h.get("Name").toString().toLowerCase().indexOf(prefixString.toLowerCase()) > -1) {//搜索汉字
								newValues.add(h);
								continue;
							}
							
							// 匹配拼音
							if (letterList != null) {
								Object[] returnMapData = Utilis.getPinyOnLetterIndex(h.get("PY").toString(), letterList);
								if (returnMapData != null) {
									try{
									letterIndex = (ArrayList<Integer>) returnMapData[1];
									} catch(Exception e) {
										e.printStackTrace();
									}
									// The match indices are stored on the shared map so getView
									// can colour the name later.
									h.put("LetterIndex", letterIndex);//保存下标
									if (returnMapData[0].equals(0)) {//判断拼音类型拼音完全匹配
										newValues.add(0, h);
										_V_firshFullLetter++;
										_V_firshLetterNoFull++;
										_V_firshLetterOther++;
										_V_firshNumber++;
									} else if (returnMapData[0].equals(1)) {// 紧密匹配
										newValues.add(_V_firshFullLetter, h);
										_V_firshLetterNoFull++;
										_V_firshLetterOther++;
										_V_firshNumber++;
									} else if (returnMapData[0].equals(2)) {// 拼音无首字母全匹配
										newValues.add(_V_firshLetterNoFull, h);
										_V_firshLetterOther++;
										_V_firshNumber++;
									} else if (returnMapData[0].equals(3)) {// 拼音首字母匹配
										newValues.add(_V_firshLetterOther,h);
										_V_firshNumber++;
									} else {// 号码
										newValues.add(_V_firshNumber,h);
									}
								}
							}
						}
						
						results.values = newValues;
						results.count = newValues.size();
					}
					return results;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence arg0, FilterResults results) {
					System.out.println("publishResults 1 ");
					if (((ArrayList<Map<String, Object>>) results.values) != null)
						adapterArrayList = (ArrayList<HashMap<String, Object>>) results.values;

					String search = m_autoTextView.getText().toString();
					if (search == null || search.length() == 0) {
						m_layoutClearSearch.setVisibility(View.GONE);
					} 
					else {
						m_layoutClearSearch.setVisibility(View.VISIBLE);
					}
					if (results.count > 0) {
						ContactListAdapter.this.notifyDataSetChanged();
						if(search.length()>0){
							m_layoutKeyIndex.setVisibility(View.INVISIBLE);
						}
						else m_layoutKeyIndex.setVisibility(View.VISIBLE);
					} else {
						ContactListAdapter.this.notifyDataSetInvalidated();
						m_layoutKeyIndex.setVisibility(View.INVISIBLE);
						if(search.length()>0){
						}
					}
				}
			}
		public class ViewItem {
			public ImageView ivHead;
			public TextView tvName;
			public TextView tvPhoneNumber;
			public TextView tvAddress;
			public TextView tvPY;
			public TextView tvLetter;
			public LinearLayout layoutItem;
			public LinearLayout layoutKey;
			public LinearLayout layoutMore;
			public ImageView ivRight;
		}
	}
	
	/**
	 * Only capital A to Z map to themselves. Lowercase letters, digits and any other character,
	 * such as 'z' or '3', all fall into the "#" group.
	 */
	private char getSearcKeyIndex(char index){
		char key;
		if(index>='A' && index<='Z') {
			key = index;
		}
		else {
			key = '#';
		}
		  return key;
	}
	private Handler m_handerSelf = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 1 is handled; the call-record timer in onCreate sends it.
			switch (msg.what) {
			// 重新刷新列表
			case 1:
				ContactActivity.this.onUpdateContactList();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Hides the bubble of the latest instance. If no instance exists yet, the exception is
	 * swallowed.
	 */
	public  static void hideKeyIndexTip(){
		try {
			theInstance.m_vKeyIndexTip.setVisibility(View.INVISIBLE);
		}
		catch(Exception e) {}
	}
	

	long m_prevBackTick = 0;
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		boolean bRetVal;
		if(this.m_bChooseMode) { 
			bRetVal = super.onKeyDown(keyCode,event);
		}
		else {
			if(keyCode == KeyEvent.KEYCODE_BACK) {   
				System.out.println("SettingActivity Back");
				long nowTime = System.currentTimeMillis();
				if(nowTime-m_prevBackTick > 3000)
					Toast.makeText(TabActivity.getInstance(), "再按一次退出"+ getString(R.string.app_name), Toast.LENGTH_SHORT).show(); 
				else 
					MyApplication.getApp().exit();
				m_prevBackTick = nowTime;
				bRetVal = true;
			}
			else bRetVal = super.onKeyDown(keyCode,event);
		} 
		return bRetVal;
	}	
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			System.out.println("Focus changed");
			
		}
	};
}
