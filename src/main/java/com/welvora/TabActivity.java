/*
 * Hosts the app's main tabbed screen. It embeds one child activity per tab inside a scroll view,
 * and it restores and saves the selected tab. onCreate loads contacts and call records, registers
 * a new-message receiver, may start a background login, and starts two worker threads for the
 * update check and the rate-card download. Their results come back through the m_handerLogin
 * handler on the UI thread. preMakeCall normalizes a number, then either dials at once by the
 * stored dial type or opens a chooser popup with a 60-second countdown, driven by a Timer and the
 * m_handerSelf handler. The static theInstance is set in onCreate and lets other screens reach
 * this activity through getInstance and showBottom.
 */
package com.welvora;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvora.tool.CallRecord;
import com.welvora.tool.ConnectionChangeReceiver;
import com.welvora.tool.ContactList;
import com.welvora.tool.CustomScrollView;
import com.welvora.tool.ICallBack;
import com.welvora.tool.LocalData;
import com.welvora.tool.LoginThread;
import com.welvora.tool.TabBarView;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;

/**
 * Tab窗口
 */
public class TabActivity extends ActivityGroup {
	/**
	 * Tab strip. Its handler hook posts the selected index to m_handerTab, and onResume reads
	 * getTabIndex back to rebuild the page.
	 */
	public TabBarView  m_tabBar;
	/**
	 * Holds the decor view of whichever child activity is shown. showTab empties it before adding
	 * a page, so at most one page is attached.
	 */
	private CustomScrollView m_scrollView;
	private MyBroadcastReceiver m_broadcastReceiver = null;
	/**
	 * Set in onCreate and never cleared, so getInstance returns null until the first onCreate has
	 * run.
	 */
	private static TabActivity theInstance = null;
	/**
	 * Countdown timer for the dial chooser. It is non-null only while a countdown runs, and the
	 * button, dismiss and final-tick paths all cancel and clear it.
	 */
	private Timer m_timerAutoDial = null;
	/**
	 * Seconds left before auto-dial. It is set to 60 when the chooser opens, decremented on the
	 * Timer thread, and read by m_handerSelf to update the label.
	 */
	private int m_timerIndex = 0;
	/**
	 * Mode the chooser recommends and auto-dials with: 1 means direct ("zb"), 0 means callback
	 * ("cb"), and -1 means no network, so no countdown runs.
	 */
	private int m_dialType=0;
	/**
	 * Number handed over from the system dialer. It is kept here between onResume and message 3 of
	 * m_handerSelf, and cleared once it has been passed to preMakeCall.
	 */
	private String m_calledNumberFromSystem=null;
	/****************************************************************************************
	 * 描述：创建实例对象
	 *****************************************************************************************/
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 取消标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 设置为主屏
        setContentView(R.layout.activity_tab);
        
        // for exit
        MyApplication.getApp().addActivity(this);
        
        // Published here so the static helpers getInstance and showBottom can reach this activity
        // from other screens.
        theInstance = this;
        
        // 绑定tab控件
        m_tabBar = (TabBarView) findViewById(R.id.tabBar);
        m_tabBar.bindLinearLayout(this);
        m_tabBar.setHandler(m_handerTab);
    
        
        // 绑定滚动视图
        m_scrollView = (CustomScrollView) findViewById(R.id.scrollView);
        m_scrollView.removeAllViews();
        
        // 恢复Tab
        int nTab = LocalData.getInstance(this).getTabIndex(this);
        // A stored index of -1 means no tab was saved yet, so the first tab (the dialer) is
        // chosen.
        if(nTab == -1) nTab = 0;
        m_tabBar.setTabIndex(nTab);
        
        // 基础数据 1)联系人 2) 拨打记录
        // 加载联系人
    	if(!ContactList.isInit()){
    		// Contacts and call records live in static lists, so they are loaded only when isInit
    		// reports false and are reused on later creations.
    		ContactList.refreshList(this);
    	}

    	// 加载呼叫记录
    	if(!CallRecord.isInit()){
    		CallRecord.refreshRecord(this);
    	}
    	
    	// 广播初始化
        if(m_broadcastReceiver == null){
	        // The null guard keeps the receiver from being registered twice. onDestroy unregisters
	        // it and clears the field.
	        m_broadcastReceiver = new MyBroadcastReceiver();
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("RecvNewMsg");
	        // MyBroadcastReceiver reacts only to this action name, so senders of new-message
	        // broadcasts must use exactly this string.
	        registerReceiver(m_broadcastReceiver, filter);
        }
        
        // 获取登录消息
        Intent intent = getIntent();
        String strLoginTip = intent.getStringExtra("LoginTip");
        
        // 如果是从登录页面返回
        String strLoginBack = intent.getStringExtra("LoginBack");
        // A fresh login is attempted only when the caller marks this launch as a return from the
        // login screen. Missing credentials are first loaded from local storage.
        if("true".equals(strLoginBack)){
        	// 用户没有登录, 属于自启动, 登录账号
        	if(UserInfo.userName == null || UserInfo.passWord == null || 
        			"".equals(UserInfo.userName) || "".equals(UserInfo.passWord)){
        		LocalData.getInstance(this).loadUserAccount(this);
        	}
        	
        	// 重新登录
        	if(UserInfo.userName != null && UserInfo.passWord != null){
	        	// Both user name and password must be non-empty. The login thread's outcome is
	        	// handled in m_handerLogin.
	        	if(!"".equals(UserInfo.userName) && !"".equals(UserInfo.passWord)){
	        		// 开始登录
	        		new LoginThread(this, m_handerLogin, UserInfo.userName, UserInfo.passWord).start();
	        	}
        	}
        }
        
        // A non-empty tip is shown in an OK box. If the tip contains the phrase tested in the
        // callback, pressing OK opens BindNumberActivity.
        if(!"".equals(strLoginTip) && strLoginTip != null){
        	final String tip = strLoginTip;
        	ICallBack cb = new ICallBack(){
    			@Override
    			public void callback(int eventModel, Object ob) {
    				if(tip.indexOf("本机号码") >= 0){
	    				Intent intent = new Intent(TabActivity.this, BindNumberActivity.class);
	    				// Request code 100 is not CallingActivity.ACTIVITY_ID, so onActivityResult
	    				// sends no exit broadcast when this screen returns.
	    				startActivityForResult(intent, 100);
    				}
    			}};
        	Utilis.showMessageBoxOk(this, strLoginTip, "温馨提示", cb);
        }
		
        // 绑定确认
		boolean confirmFlag = LocalData.getInstance(this).getBindConfirmFlag(this);
		String  bindNumber  = LocalData.getInstance(this).getBindConfirmNumber(this);
		System.out.println("#### bindFlag=" + confirmFlag + ",bindNumber=" + bindNumber);
		// A pending bind confirmation (flag false and a non-empty stored number) opens
		// BindConfirmActivity with that number in the Phone extra.
		if(confirmFlag == false){
			if(bindNumber != null && !"".equals(bindNumber)){
				Intent uu = new Intent(this, BindConfirmActivity.class);
				uu.putExtra("Phone", bindNumber);
				startActivity(uu);
			}
		}
		
        // 获取LinkId
        String res="0";
        InputStream in;
		try {
			in = MyApplication.getApp().getResources().openRawResource(R.raw.linkid);
			// available() is taken as the whole resource length, so the buffer is sized for a
			// single read.
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			res =EncodingUtils.getString(buffer, "UTF-8").trim();
			res = Utilis.getSectionValue(res, "<id>", "</id");
			if("".equals(res)) res = "0";
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		// Copied into a final local so the worker thread below can capture it.
		final String linkId = res;
        // Runs the update check on a worker thread. Any prompt is posted to m_handerLogin as
        // message 100, so the dialog is shown on the UI thread.
        new Thread(){
        	public void run(){
		        // 检查版本
                WebApi api = new WebApi();
		        String result = api.GetUpdateInfo(UserInfo.userName, linkId, "20160116");
		        
		        // 网络错误
		        String retval = Utilis.getSectionValue(result, "<retval>", "</retval>");
		        String newver = Utilis.getSectionValue(result, "<newver>", "</newver>");
		        String oldver = LocalData.getInstance(TabActivity.this).getOldVersion(TabActivity.this);
		        System.out.println("## oldver="+oldver+",curver="+newver);
				// Any retval other than "0" ends the check without a prompt.
				if (!"0".equals(retval))
					return;
		        
				// 非新版本
		        if ( oldver.equals(newver)
		        	|| newver.equals("20160116")
		        	|| "".equals(newver))
		        	return;
		        
		        // 已知新版本, 操作版本
		        int tipCount=LocalData.getInstance(TabActivity.this).getVersionTipCount(TabActivity.this);
		        // Starting from a count of 0, the prompt appears on four checks: counts 0, 1 and 2
		        // are incremented, and at 3 the new version is stored as the old one. After that,
		        // the next check returns early on the oldver comparison.
		        if(tipCount<3){
			        LocalData.getInstance(TabActivity.this).setVersionTipCount(TabActivity.this,tipCount+1);
		        }else{
		        	 LocalData.getInstance(TabActivity.this).setOldVersion(TabActivity.this, newver);
		        }
		        String info = Utilis.getSectionValue(result, "<info>", "</info>");
		        // Falls back to a fixed message when the reply has no info text.
		        if("".equals(info)) info = "优话有新版本了，更好用，更清晰。";
		        
		        Message msg	= new Message();
		        msg.what	= 100;
		        msg.obj		= info;
		        m_handerLogin.sendMessage(msg);	        		
        	}
         }.start();
        
         // 获取率卡信息
         new Thread(){
         	// Downloads the rate cards for the current user, or for "public" when no user is
         	// loaded, and posts them as message 200 to be saved on the UI thread.
         	public void run(){
         		   WebApi api = new WebApi();
         		   String strCards = api.GetCards((UserInfo.userName==null)?"public":UserInfo.userName);
			       Message msg = new Message();
				   msg.what = 200;
				   msg.obj  = strCards;
				   m_handerLogin.sendMessage(msg);
         		}
         }.start();        
    }    

    @Override
    public void onDestroy(){
        // Balances the registration in onCreate. Clearing the field makes a repeated call do
        // nothing.
        if(m_broadcastReceiver != null){
            unregisterReceiver(m_broadcastReceiver);
            m_broadcastReceiver = null;
        }
        super.onDestroy();
    }
    
	/****************************************************************************************
	 * 描述：启动界面
	 *****************************************************************************************/
    @Override
    public void onResume(){
        super.onResume();
        
        
        // 每次启动重新获取用户名、密码
        LocalData.getInstance(this).loadUserAccount(this);
        
    	System.out.println("-------- onResume1 ------------");
        
        // 检测外网VOIP是否修改, 仅在WIFI方式才处理
        if(Utilis.IsWifiConnected(this)){
        	PhoneService.instance.loadVoipServer(false);
        }

    	System.out.println("-------- onResume2 ------------");
        
        // 关闭拨打界面
        if(m_popwindowDial != null){
        	// Closes any chooser left open. dismiss also fires its OnDismissListener, which stops
        	// the countdown. Exceptions from dismiss are ignored, and the field is cleared either
        	// way.
        	try{
        		m_popwindowDial.dismiss();
        	}catch(Exception e){}
		    m_popwindowDial = null;
        }
        
        // 已登录
        if(!"".equals(UserInfo.userName) && UserInfo.userName != null){
            // 显示控件
            m_tabBar.setVisibility(View.VISIBLE);

            // 绑定tab控件
            int nTab = m_tabBar.getTabIndex();
            // Rebuilds the page for the tab the bar currently marks, because showTab always starts
            // from an emptied scroll view.
            this.showTab(nTab);
            
            // 加载呼叫记录
            CallRecord.notifyChange();
            
        	// 加载联系人
        	ContactList.notifyChange();
            
            // 开启服务
            if(!PhoneService.isServiceRun()){
            	// 开启服务
                Intent serviceIntent = new Intent();
                // The service is started by action string. The isServiceRun check keeps it from
                // being requested when it already runs.
                serviceIntent.setAction("com.welvora.PhoneService");
            	startService(serviceIntent);            	
        	}
            
            // 重新加载信息
            if("public".equals(UserInfo.userName) || LocalData.getInstance(this).getUnreadMsgCount() > 0){
                // The notice mark is always on for the shared "public" account. For other users it
                // shows whether unread messages exist.
                m_tabBar.showNotice(true);
            }else{
                m_tabBar.showNotice(false);
            }
            
            // 从系统Home拨号进入
            if(Main.m_calledFromSystem != null){
            	// The number is copied and the shared field cleared, so it is handled once.
            	// Message 3 runs on m_handerSelf after 200 ms and checks the number before calling
            	// preMakeCall.
            	m_calledNumberFromSystem = Main.m_calledFromSystem;
            	m_handerSelf.sendEmptyMessageDelayed(3, 200);
            	Main.m_calledFromSystem = null;
            }
            
            // 显示消息
            if(LocalData.getInstance(this).getUnreadMsgCount() > 0){
                ArrayList<HashMap<String, Object>> src = LocalData.getInstance(this).getMsg();
                // At most one unread message is shown per resume, and it is marked read at once.
                // With two unread messages, the first shows now and the second on the next resume.
                for (int i = 0; i < src.size(); i++){
                    HashMap<String, Object> m = src.get(i);
                    int id = Integer.parseInt(m.get("ID").toString());
                    int readflag = Integer.parseInt(m.get("READFLAG").toString());
                    String text = m.get("CONTENT").toString();
                    if(readflag == 0){
	        			Utilis.showMessageBoxOk(this, text, "温馨提示", null);
	        			LocalData.getInstance(this).setMsgReadFlag(id, 1);
	        			break;
                    }
                }
        	}            
            
    		System.out.println("TabActivity on Resume ");        
        }else{
        	// 未登录
        	MyApplication.getApp().exit();
        }
    }
        
	/****************************************************************************************
	 * 描述：登录消息处理, 注意用户异地登录将会有提示
	 *****************************************************************************************/
	private Handler m_handerLogin = new Handler(){
		// Runs on the UI thread because the handler is created with the activity. It receives the
		// update prompt (100), the rate cards (200) and the login thread's results.
		public void handleMessage(android.os.Message msg){
    		switch(msg.what){
    		case 100:{
    			final ICallBack cb = new ICallBack(){
					@Override
					public void callback(int eventModel, Object ob) {
	    				// 展示设置更新
	    				Intent intent = new Intent(TabActivity.this, SettingActivity.class);
	    				intent.putExtra("Update", true);
	    				TabActivity.this.startActivity(intent);
					}};
    			
				// The upgrade button opens SettingActivity with Update set to true. The other
				// button has no callback and only closes the box.
				Utilis.showMessageBoxOkCancel(TabActivity.this, "升级", "暂不", (String)msg.obj, "温馨提示", cb, null);
    			break;
    		}
    		case 200:{
    			// 率卡信息
    			String strCards = (String)msg.obj;
    			// An empty card list is not saved, so a list stored earlier is kept.
    			if(!"".equals(strCards)) LocalData.getInstance(TabActivity.this).saveCardList(TabActivity.this, strCards);
    			break;
    		}
    		case LoginThread.MSG_LOGIN_SUCCESS: {
    			// 温馨提示
    			LocalData.getInstance(TabActivity.this).saveUserAccout(TabActivity.this);
    			String strLoginTip = (String) msg.obj;
    			if(!"".equals(strLoginTip) && strLoginTip != null){
    				final String tip = strLoginTip;
    				ICallBack cb = new ICallBack(){
    					@Override
    					public void callback(int eventModel, Object ob) {
    						if(tip.indexOf("本机号码") >= 0){
	    	    				Intent intent = new Intent(TabActivity.this, BindNumberActivity.class);
	    	    				startActivityForResult(intent, 100);
    						}
    					}};
    	        	Utilis.showMessageBoxOk(TabActivity.this, strLoginTip, "温馨提示", cb);
    			}else{
    				PhoneService.instance.GetUserNotice();
    			}	    			
    			break;
    		}
    		case LoginThread.MSG_LOGIN_FAILED: 
    			// 其他设备登录
    			String err = (String) msg.obj;
    			// A failed login shows the error text from msg.obj and reopens the login screen
    			// with the current user name filled in.
    			Toast.makeText(TabActivity.this, err, Toast.LENGTH_SHORT).show();
				Intent ii = new Intent(TabActivity.this, LoginActivity.class);
				ii.putExtra("DefaultName", UserInfo.userName);
				startActivity(ii);
				TabActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    			break;
    		}
    		super.handleMessage(msg);
		}
	};
	
	
	/****************************************************************************************
	 * 描述：其他Activity的返回
	 *****************************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		System.out.println("onActivityResult, requestCode="+requestCode+",resultCode="+resultCode);
		// A call's result triggers the "Call.ZB.Exit" broadcast to the whole app.
		if(CallingActivity.ACTIVITY_ID == requestCode){
			Intent intent = new Intent("Call.ZB.Exit");
    		MyApplication.getApp().sendBroadcast(intent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	/****************************************************************************************
	 * 描述：返回主类
	 *****************************************************************************************/
    public static TabActivity getInstance(){
    	// Returns the instance set by the most recent onCreate, or null before any.
    	return theInstance;
    }
       
	/****************************************************************************************
	 * 描述：显示与隐藏Bottom
	 *****************************************************************************************/
    static public void showBottom(boolean show){
    	// Shows or hides the bottom tab bar of the stored instance, so onCreate must have run
    	// first.
    	if(show){
    		theInstance.m_tabBar.setVisibility(View.VISIBLE);
    	}else{
    		theInstance.m_tabBar.setVisibility(View.GONE);
    	}
    }
    
	/****************************************************************************************
	 * 描述：更新设置标记
	 *****************************************************************************************/
    public static void updateTabSettingDisableTick(){
    	// Stores the current time in milliseconds in TabBarView's static m_disableTick.
    	TabBarView.m_disableTick = System.currentTimeMillis();
    }
    	
 /**********************************************************************************************
  * 描述 ：寻找ID为id的tab
  **********************************************************************************************/
  private View findTabView(int id){
      // Returns the first scroll-view child whose id equals the given tab index, since showTab
      // assigns those ids. A child that throws while being inspected yields null.
      View tabAt = null;
      int childCount = m_scrollView.getChildCount();
      for(int i =0; i < childCount; i++){
    	try{
	        tabAt = m_scrollView.getChildAt(i);
			if(tabAt.getId()!=id) continue;
      	}catch(Exception e){
      		tabAt = null;
      	}

        return tabAt;
      }
      return null;
  }
    
 /**********************************************************************************************
  *  描述：Tab切换处理
  **********************************************************************************************/
  private Handler m_handerTab = new Handler(){
      // A message of -1 is ignored. Any other index is shown and saved, so onCreate can restore it
      // on the next launch.
      public void handleMessage(android.os.Message msg){
          if(msg.what == -1)return;

          // 切换模式
          int nTab = msg.what; 
          showTab(nTab);
          LocalData.getInstance(TabActivity.this).setTabIndex(TabActivity.this, nTab);
      }
  };
    
 /**********************************************************************************************
  *  描述：执行切换
  **********************************************************************************************/
  public void showTab(int nTab){
        // 寻找Intent
        View tabContanier = null;
        // Emptied first so that only the newly selected page is attached.
        m_scrollView.removeAllViews();
        
        // Hides any index tip left by the contacts tab before switching away.
        ContactActivity.hideKeyIndexTip();
        
        try{
	        // Each case starts its child activity through the local activity manager, keyed by
	        // class name. It then attaches the returned decor view with the tab index as its view
	        // id, which is what findTabView looks for.
	        switch(nTab){
	            case 0:
	            	// 拨号界面
	                tabContanier = findTabView(nTab);
	                if(tabContanier == null){
	                    Intent intent = new Intent(TabActivity.this, DialActivity.class);
	                    tabContanier = getLocalActivityManager().startActivity(DialActivity.class.getName(), 
	                    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
	                    tabContanier.setId(nTab);
	                    m_scrollView.addView(tabContanier);
	                }
	                break;
	            case 1:
	            	// 通话记录
	                tabContanier = findTabView(nTab);
	                if(tabContanier == null){
	                    Intent intent = new Intent(TabActivity.this, CallrecActivity.class);
	                    tabContanier = getLocalActivityManager().startActivity(CallrecActivity.class.getName(), 
	                    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
	                    tabContanier.setId(nTab);
	                    m_scrollView.addView(tabContanier);
	                }
	                break;
	            case 2:
	            	// 通讯录
	                tabContanier = findTabView(nTab);
	                if(tabContanier == null){
	                    Intent intent = new Intent(TabActivity.this, ContactActivity.class);
	                    tabContanier = getLocalActivityManager().startActivity(ContactActivity.class.getName(), 
	                    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
	                    tabContanier.setId(nTab);
	                    m_scrollView.addView(tabContanier);
	                }
	                break;
	            case 3:
	            	// 定价
	                tabContanier = findTabView(nTab);
	                if(tabContanier == null){
	                    Intent intent = new Intent(TabActivity.this, PriceActivity.class);
	                    tabContanier = getLocalActivityManager().startActivity(PriceActivity.class.getName(), 
	                    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
	                    tabContanier.setId(nTab);
	                    m_scrollView.addView(tabContanier);
	                }
	                break;
	            case 4:
	            	// 礼品
	                tabContanier = findTabView(nTab);
	                if(tabContanier == null){
	                    Intent intent = new Intent(TabActivity.this, GiftActivity.class);
	                    tabContanier = getLocalActivityManager().startActivity(GiftActivity.class.getName(), 
	                    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
	                    tabContanier.setId(nTab);
	                    m_scrollView.addView(tabContanier);
	                }
	                break;
	            default:
	                break;
	        }
	
	        // 重新获取焦点
            tabContanier.requestFocus();
        }catch(Exception e){
   	 		// Any failure while starting or attaching a page ends here with a short toast instead
   	 		// of crashing the screen.
   	 		Toast.makeText(this, "showTab 异常", Toast.LENGTH_SHORT).show();
        }
    }	
	 
	/****************************************************************************************
	 * 描述：处理菜单
	 *****************************************************************************************/
	@Override
	public boolean onContextItemSelected(MenuItem item){
	     // Item ids 1 to 3 match the context menu that preMakeCall builds for the "service" input.
	     switch(item.getItemId()){
	         case 1:	
	        	 	// Dials the fixed support number through the normal preMakeCall path, using
	        	 	// the contact name stored for it, if any.
	        	 	TabActivity.getInstance().preMakeCall(this, "8001", ContactList.getContactName("8001"));
	              break; 
	         case 2: { 
        	 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	String tip = "客服微信：service_account\r\n客服小米：0000-0000-00\r\n我们一直在努力";
    			builder.setMessage(tip)
               		.setTitle("QQ在线客服")
               		.setCancelable(true)
               		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
               			public void onClick(DialogInterface dialog, int id) {
               			}
               		})
               		.setNegativeButton(null, null);
			    AlertDialog alert = builder.create();
			    alert.show(); 
	         	}break;
	         case 3:{
         	   // 显示反馈
         	   WebApi api = new WebApi();
         	   // The model identifies the phone in the feedback request. Build.BOARD is used when
         	   // MODEL is null or empty.
         	   String model = Build.MODEL;
         	   if(model == null || "".equals(model))
         		   model = Build.BOARD;
		       // The feedback page's query carries the user name, the app version string, a key
		       // from api.Md5UserName and the device model.
		       Utilis.openWebPage(this, 
		    "有奖反馈", "http://www.service.example/web/cs/bug_report.php?username=" + UserInfo.userName + "&version=" +
		    "20160116" + "&platform=Android&key=" + api.Md5UserName(UserInfo.userName) + "&model=" + model);
	         	}break;
	          default:break;
	     }
	     // Always reports the item as handled, including unknown ids.
	     return true;
	}
       
	/****************************************************************************************
	 * 描述：预处理拨打电话
	 *****************************************************************************************/
    public void preMakeCall(final Activity srcClass, String phoneNumber, final String calledName){
	    // 去除空格
    	String number = Utilis.trimPhoneNumber(phoneNumber); 
	    
    	// 客服
	    if("service".equals(phoneNumber)){
	    	// The "service" input is compared before trimming. It installs a context menu on the
	    	// scroll view and opens it, and the chosen item is handled in onContextItemSelected.
	    	m_scrollView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
	  	      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	 	             menu.setHeaderIcon(R.drawable.ic_app);
	 	             menu.setHeaderTitle("请选择联系方式");
	 	             menu.add(0, 1, 0,"人工客服电话");
	 	             menu.add(0, 2, 0,"QQ在线咨询");	  
	 	             menu.add(0, 3, 0,"有奖反馈");	 	             
	  	      }});
	    	m_scrollView.showContextMenu();
	    }else{
    
		    // 如果没有加拨0或者11位手机号，800, 默认是加拨
		    if(number.charAt(0) != '0' && number.charAt(0) != '1' && !number.startsWith("800")){
		    	// 严格模式下, 未有区号, 弹出窗口提供区号设置
		    	if("".equals(LocalData.getInstance(srcClass).getLocalCode(srcClass))){
		    		// A local number cannot be completed without a stored area code. A dialog
		    		// offers LocalAreaActivity instead, and no call is made.
		    		AlertDialog.Builder builder = new AlertDialog.Builder(srcClass);
		    		builder.setMessage("您拨打的是本地固话,请设置本地区号。")
		           		.setTitle("温馨提示")
		           		.setCancelable(true)
		           		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		           			public void onClick(DialogInterface dialog, int id) {
		           				// 展示设置区号界面
		        				Intent i = new Intent(TabActivity.this, LocalAreaActivity.class);
		        				startActivity(i);
		           			}
		           		})
		           		.setNegativeButton(null, null);
					    AlertDialog alert = builder.create();
					    alert.show(); 			    
		    		return;
		    	}else{
		    		// For example, 88886666 with local code 021 becomes 02188886666. Numbers
		    		// starting with 0, 1 or 800 keep their form.
		    		number = LocalData.getInstance(srcClass).getLocalCode(srcClass) + number;
		    	}
		    }
		    final String calledNumber = number;
		    final Context mContext = srcClass;
		    
			// Saved in fields because the countdown's auto-dial runs later in m_handerSelf, after
			// this call has returned.
			m_srcClass = srcClass;
			m_calledNumber = calledNumber;
			m_calledName = calledName;
	    
		    // 回拨或直拨
		    if(LocalData.getInstance(this).getDialType(srcClass) == 0){
		    	// 始终回拨
                 CallingActivity.MakeCall(srcClass, UserInfo.userName, UserInfo.passWord, calledNumber, calledName, "cb");
                 // Dial type 0 always calls back, 1 always dials direct, and 3 dials direct on
                 // WiFi and calls back on mobile data. Any other type, or type 3 with no
                 // connection, falls through to the chooser popup.
                 return;
             }else if(LocalData.getInstance(this).getDialType(srcClass) == 1){
		    	// 始终直拨
                 CallingActivity.MakeCall(srcClass, UserInfo.userName, UserInfo.passWord, calledNumber, calledName, "zb"); 
                 return;
             }else if(LocalData.getInstance(this).getDialType(srcClass) == 3){
            	 // WIFI下直拨, 手机网络下回拨
            	 if(Utilis.IsWifiConnected(this)){
            		 CallingActivity.MakeCall(srcClass, UserInfo.userName, UserInfo.passWord,
    		    		calledNumber, calledName, "zb");   
            		 return;
            	 }else if(Utilis.IsMobileConnected(this)){
            		 CallingActivity.MakeCall(srcClass, UserInfo.userName, UserInfo.passWord,
    		    		calledNumber, calledName, "cb");  
            		 return;
            	 }
             }

             // 拨打方式弹出窗口
             LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);	 
             View music_popunwindwow = mLayoutInflater.inflate(R.layout.popmenu_dial, null); 
		     // The chooser fills the width, wraps its height, and is anchored at the bottom of the
		     // calling activity's window.
		     m_popwindowDial = 
						new PopupWindow(
								music_popunwindwow,
						        ViewGroup.LayoutParams.MATCH_PARENT,
						        ViewGroup.LayoutParams.WRAP_CONTENT);
			Window wnd = srcClass.getWindow();
	 	    View v = wnd.getDecorView(); 
		    // Focusable and outside-touchable, so Back or a tap outside closes it, which runs the
		    // dismiss listener.
		    m_popwindowDial.setFocusable(true); 
	        m_popwindowDial.setOutsideTouchable(true);
	        // However the chooser closes (a button, Back, a touch outside it, leaving the screen),
	        // the countdown ends with it.
	        m_popwindowDial.setOnDismissListener(new PopupWindow.OnDismissListener(){
				@Override
				public void onDismiss() {
					if(m_timerAutoDial != null){
		        		m_timerAutoDial.cancel();
		        	}
					m_timerAutoDial = null;
				}});
	        m_popwindowDial.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);	
	        
			boolean isWifi = Utilis.IsWifiConnected(this);
			TextView title = (TextView)music_popunwindwow.findViewById(R.id.tvTitle);
			
			ImageView disply = (ImageView)music_popunwindwow.findViewById(R.id.ivDisplay);
			ImageView family = (ImageView)music_popunwindwow.findViewById(R.id.ivFamily);
			// The display icon is hidden when that setting is off. The family icon appears when
			// FamilyActivity.isFamily accepts the number.
			if(!LocalData.getInstance(this).getDisplay(this))disply.setVisibility(View.GONE);
			if(FamilyActivity.isFamily(calledNumber))family.setVisibility(View.VISIBLE);
			LinearLayout layoutCallout = (LinearLayout)music_popunwindwow.findViewById(R.id.layoutCallout); 
			LinearLayout layoutCallback = (LinearLayout)music_popunwindwow.findViewById(R.id.layoutCallback);
			LinearLayout layoutCancel = (LinearLayout)music_popunwindwow.findViewById(R.id.layoutCancel);
			LinearLayout layoutMobile = (LinearLayout)music_popunwindwow.findViewById(R.id.layoutMobile);
			TextView choose = null;
			TextView tvTip = (TextView)music_popunwindwow.findViewById(R.id.tvTip);
			
			System.out.println("## Ping Value="+ConnectionChangeReceiver.PingValue);

			
			// The recommendation comes from ConnectionChangeReceiver.PingValue. On WiFi a value
			// above 50 picks callback, otherwise direct. On mobile data a value strictly between 0
			// and 65 picks direct, otherwise callback. So 40 gives direct on both networks, while
			// 60 gives callback on WiFi but direct on mobile.
			m_dialType=-1;
			if(isWifi){
				 if(ConnectionChangeReceiver.PingValue > 50){
					  m_dialType=0;
					  tvTip.setText("WiFi信号一般,建议使用云通话");
					  choose = (TextView)music_popunwindwow.findViewById(R.id.tvCorrect2);
				  }else{	
					  m_dialType=1; 
					  tvTip.setText("WiFi信号良好,建议使用直拨");
					  choose = (TextView)music_popunwindwow.findViewById(R.id.tvCorrect1);
				  }
			} else if (Utilis.IsMobileConnected(this)) {
				if(ConnectionChangeReceiver.PingValue >0 && ConnectionChangeReceiver.PingValue < 65){
					 m_dialType=1;
                	 tvTip.setText("手机网络信号良好,建议使用直拨");
                	 choose = (TextView)music_popunwindwow.findViewById(R.id.tvCorrect1);
                }else{
                	 m_dialType=0;
                	 tvTip.setText("手机连接至3G/GRPS,建议使用云通话");
                	 choose = (TextView)music_popunwindwow.findViewById(R.id.tvCorrect2);
                }
			} else {
				   // With neither network, the app's call options and timer are hidden. Only a
				   // native phone call through ACTION_CALL is offered, and m_dialType stays -1.
				   tvTip.setVisibility(View.GONE);
				   layoutCallout.setVisibility(View.GONE);
				   layoutCallback.setVisibility(View.GONE);
				   layoutMobile.setVisibility(View.VISIBLE);
				   TextView tvTimer = (TextView)music_popunwindwow.findViewById(R.id.textViewTimer);
				   tvTimer.setVisibility(View.GONE);
			       layoutMobile.setOnClickListener(new OnClickListener(){
		
						@Override
						public void onClick(View view) {
							Intent callIntent = new Intent(Intent.ACTION_CALL);
						    callIntent.setData(Uri.parse( "tel:" + calledNumber ));
						    TabActivity.this.startActivity( callIntent );
						}});
			       Toast.makeText(this, "手机无网络连接,请确保手机信号正常或者连接到WIFI网络", Toast.LENGTH_LONG).show();
			} 
				
			// Marks the recommended option. choose stays null when there is no network, so nothing
			// is marked.
			if(choose != null){
				choose.setVisibility(View.VISIBLE);
			}
			
			
			/********************************************************
		     * 进行倒数自动拨打
		     ********************************************************/
			if(m_dialType != -1){
				// A countdown left from an earlier chooser is cancelled before a new one starts.
				if(m_timerAutoDial != null){
					m_timerAutoDial.cancel();
				}
				Timer timer = new Timer();  
				m_timerIndex = 60;
				TimerTask task = new TimerTask(){  
		            // Runs on the Timer thread, so it only posts messages. m_handerSelf updates
		            // the label (message 1) and places the call (message 2) on the UI thread.
		            public void run(){  
		            	m_timerIndex--;
		            	if(m_timerIndex <= 0){
		            		m_handerSelf.sendEmptyMessage(2);
		            		if(m_timerAutoDial != null){
	  		            		m_timerAutoDial.cancel();
		            		}
		            		m_timerAutoDial = null;
		            	}else{
		            		m_handerSelf.sendEmptyMessage(1);
		            	}
		            }  
		        };  
		        // The first tick comes after one second, then one every second. After 59 ticks the
		        // label reads 1, and the 60th tick brings the index to 0, sends message 2 and
		        // stops the timer. The call therefore goes out about 60 seconds after the popup
		        // opens.
		        timer.schedule(task, 1000, 1000);
		        m_timerAutoDial = timer;
			}else {
				// Without a countdown the timer label is hidden.
				TextView tv = (TextView)m_popwindowDial.getContentView().findViewById(R.id.textViewTimer);
        		tv.setVisibility(View.GONE);
			}
		    /********************************************************/
	        if(!"".equals(calledName)){
	            // The title shows the contact name, or the number when the name is empty.
	            title.setText("呼叫:" + calledName);
	        }else{
	            title.setText("呼叫:" + calledNumber);
	        }
	         
	        // 取消拨打
	        layoutCancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					// Each button dismisses the popup and stops the countdown, so the auto-dial
					// cannot also fire after a manual choice.
					m_popwindowDial.dismiss();
					
					if(m_timerAutoDial != null){
		        		m_timerAutoDial.cancel();
		        	}
					m_timerAutoDial = null;
				}});
	        	 
	        // 直拨
	        layoutCallout.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					m_popwindowDial.dismiss();
					
					if(m_timerAutoDial != null){
		        		m_timerAutoDial.cancel();
		        	}
					m_timerAutoDial = null;
								
					// Direct dial uses mode "zb". The callback button below passes the same
					// arguments with "cb".
					CallingActivity.MakeCall(srcClass, UserInfo.userName, UserInfo.passWord, calledNumber, calledName, "zb");
				}});
	
	        // 回拨
	        layoutCallback.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					m_popwindowDial.dismiss();
					
					if(m_timerAutoDial != null){
		        		m_timerAutoDial.cancel();
		        	}
					m_timerAutoDial = null;
								
					CallingActivity.MakeCall(srcClass, UserInfo.userName, UserInfo.passWord, calledNumber, calledName, "cb");
				}});   
	    }
    }
    
    // 倒数计时显示、自动拨打及系统拨号处理
    private Handler m_handerSelf = new Handler() {
       // Handles the chooser's countdown messages and the system-dialer hand-off on the UI thread.
       public void handleMessage(android.os.Message msg) {
          switch (msg.what) { 
          	case 1:{
          		if(m_popwindowDial != null){
					// The label is updated only while a chooser exists.
					TextView tv = (TextView)m_popwindowDial.getContentView().findViewById(R.id.textViewTimer);
					tv.setText(""+m_timerIndex+"秒后自动呼出");
          		}
				break;
          	}
          	case 2:{
          		try{
					// Auto-dial uses the saved source activity, number and name with the
					// recommended mode. Any exception thrown by the call is ignored.
					if(m_dialType==1){
						CallingActivity.MakeCall(m_srcClass, UserInfo.userName, UserInfo.passWord, 
								m_calledNumber, m_calledName, "zb");
					}
					if(m_dialType==0){
		        		CallingActivity.MakeCall(m_srcClass, UserInfo.userName, UserInfo.passWord,
								m_calledNumber, m_calledName, "cb"); 
					}
          		} catch(Exception e) {}
          		break;	
          	}
          	case 3:{
          		// The system-dialer number is dialed only when credentials are loaded and
          		// Utilis.isCorrectPhoneNumber accepts it. Otherwise it stays in the field.
          		if(m_calledNumberFromSystem != null 
          			&& UserInfo.userName != null 
          			&& UserInfo.passWord != null 
          			&& Utilis.isCorrectPhoneNumber(m_calledNumberFromSystem)){
                    // Passing an empty name makes the chooser title show the number.
                    TabActivity.this.preMakeCall(TabActivity.this, m_calledNumberFromSystem, "");
                    m_calledNumberFromSystem = null;
          		} 
          		break;
          	}
          }
          super.handleMessage(msg);
       }
    };

    
    /****************************************************************************************
	 * 描述：后退退出提示
	 *****************************************************************************************/
    private String m_calledNumber   =null;
    private String m_calledName     =null; 
	
	private PopupWindow m_popwindowDial = null;
	private Activity  m_srcClass = null;
     
    /**
     * Time of the previous Back press, used for the double-press exit.
     */
    long m_prevBackTick = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	System.out.println("TabActivity Back");
            long cur = System.currentTimeMillis();
            // A second Back within 2000 ms exits the whole app, otherwise a hint is shown. The
            // tick updates on every press: presses at 0 and 1500 ms exit, while presses at 0 and
            // 2500 ms show the hint twice.
            if(cur - m_prevBackTick > 2000){
	            Toast.makeText(TabActivity.getInstance(), "再按一次退出" + getString(R.string.app_name), Toast.LENGTH_SHORT).show();
            }else{
            	MyApplication.getApp().exit();
            }
            m_prevBackTick = cur;
            // Back is always consumed here, so it never just finishes this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
   }
    
    
    /****************************************************************************************
	 * 描述：新消息广播接收
	 *****************************************************************************************/
    class MyBroadcastReceiver extends BroadcastReceiver{
    	@Override
    	public void onReceive(Context context, Intent intent) {
	        // Turns the notice mark on and shows the first unread message. Unlike onResume, it
	        // marks the message read only when its id is below 100, so an unread message with a
	        // higher id is shown again on later broadcasts and resumes.
	        if(intent.getAction().equals("RecvNewMsg")){
	            m_tabBar.showNotice(true);
	            if(LocalData.getInstance(TabActivity.this).getUnreadMsgCount() > 0){
                    ArrayList<HashMap<String, Object>> src = LocalData.getInstance(TabActivity.this).getMsg();
                    for (int i = 0; i < src.size(); i++){
                        HashMap<String, Object> m = src.get(i);
                        int id = Integer.parseInt(m.get("ID").toString());
                        int readflag = Integer.parseInt(m.get("READFLAG").toString());
                        String text = m.get("CONTENT").toString();
                        if(readflag == 0){
			           	   	Utilis.showMessageBoxOk(TabActivity.this, text, "温馨提示", null);
			           	   	if(id < 100)
			           	   		LocalData.getInstance(TabActivity.this).setMsgReadFlag(id, 1);
			           	   	break;
                        }
                    }
            	}
    		}
    	}
    }
}
