/*
 * Shows the web page named in the starting Intent in a full-screen WebView, with a spinning
 * placeholder until loading passes half way, and turns links with the "kbvoice:" scheme into app
 * actions. The WebViewClient's shouldOverrideUrlLoading is the hub: it returns true for every
 * navigation and either loads the link itself or routes it to calls, SMS invites, external
 * viewers, an APK download or a background points request. Background work reports back through
 * Handler fields, which run on the main thread and show dialogs. These handlers share one
 * ProgressDialog field, m_progressDlg, whose null state marks that no request or download is
 * running. The activity registers with MyApplication on creation and removes itself on destroy.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvora.tool.ContactList;
import com.welvora.tool.FileDownloader;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

import java.io.File;
import java.util.List;

public class WebViewActivity extends Activity 
{
	private WebView _webView;
	/**
	 * Starting URL, kept so the "kbvoice:refresh" link can reload the first page.
	 */
	private String _url;
	/**
	 * Placeholder layout with the spinning image, visible until page progress passes 50.
	 */
	private LinearLayout _layoutLoad;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        // Paired with removeActivity in onDestroy, so the application's activity list holds this
        // instance only while it is alive.
        MyApplication.getApp().addActivity(this);
        Intent i = getIntent();
        // The "youmi" and "balance" extras count only when they equal the string "true"; a missing
        // extra or any other value leaves the matching flag false.
        String url = i.getStringExtra("url");
        String title = i.getStringExtra("title");
        String hasYoumi = i.getStringExtra("youmi");
        String hasBalance = i.getStringExtra("balance");
        
        // Reloads the stored account when no user name is in memory, because the points request
        // and the invite text both use UserInfo.userName.
        if(UserInfo.userName==null || "".equals(UserInfo.userName))
        {
        	LocalData.getInstance(this).loadUserAccount(this);
        }
        
        if("true".equals(hasYoumi))
        {
        	m_bHasYumi = true;
        }
        
        if("true".equals(hasBalance))
        {
        	m_bBalance = true;
        }
        // Writes the package name of every installed package to standard output; nothing else here
        // uses the list.
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		for(int ii=0;ii < packages.size();ii++) 
		{
		    PackageInfo packageInfo = packages.get(ii);
		    String packageName = packageInfo.packageName;
		    System.out.println("### " + packageName);
		}
        
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        _url = url;
        LinearLayout layoutBack = (LinearLayout)findViewById(R.id.layoutBack);
        layoutBack.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		WebViewActivity.this.finish();
        	}
        });
        _webView = (WebView)findViewById(R.id.webView);
        _layoutLoad = (LinearLayout)findViewById(R.id.layoutLoad);
        // The page stays hidden behind the placeholder until the WebChromeClient reports enough
        // progress.
        _webView.setVisibility(View.GONE);
        _layoutLoad.setVisibility(View.VISIBLE);
        ImageView load = (ImageView)findViewById(R.id.imageView);
        // Pivots at 0.5 of the image's own width and height, so it spins about its centre.
        Animation am = new RotateAnimation(0, +360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
        am.setInterpolator(new LinearInterpolator()); 
        // Makes one full turn every 10000 ms, and a repeat count of -1 makes it spin without end.
        am.setDuration(10000);
        am.setRepeatCount(-1); 
        load.setAnimation(am); 
        am.startNow(); 
	    _webView.getSettings().setJavaScriptEnabled(true);
	    _webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	    _webView.requestFocus(View.FOCUS_DOWN);
	    
	    _webView.setWebChromeClient(new WebChromeClient()
	    {
	    	public void onProgressChanged(WebView view, int progress)
	    	{
	    		// Progress runs from 0 to 100, so the page is shown from the first report above
	    		// half loaded, before loading has finished.
	    		if(progress>50)
	    		{
	    			_layoutLoad.setVisibility(View.GONE);
	    			_webView.setVisibility(View.VISIBLE);
	    		}
	    	}
	    });
	    
	    // This replaces the LOAD_CACHE_ELSE_NETWORK mode set above, so the page is loaded with the
	    // cache bypassed.
	    _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    _webView.loadUrl(url);
	    
	    _webView.setWebViewClient(new WebViewClient()
	    {
	    	 // Returning true in every branch stops the WebView from navigating on its own, so any
	    	 // page change happens only through the explicit loadUrl calls below.
	    	 public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    	 {
	    		 System.out.println(url);
	    		 
	    		 // The "jifen" and "getscore" tests use contains, so they match the marker
	    		 // anywhere in the link, while later tests such as "kbvoice:youmi" need the whole
	    		 // link to match exactly.
	    		 if(url!=null && url.contains("kbvoice:jifen1"))
	    		 {
	    			 showXiaole();
	    		 }
	    		 else if(url!=null && url.contains("kbvoice:jifen2"))
	    		 {
	    			 showYoumi();
	    		 }
	    		 else if(url!=null && url.contains("kbvoice:jifen3"))
	    		 {
	    			 showDomob();
	    		 }
	    		 else if(url!=null && url.contains("kbvoice:jifen4"))
	    		 {
	    			 showLimei();
	    		 }
	    		 else if(url!=null && url.contains("kbvoice:getscore"))
	    		 {
	    			 // The phone number is everything after the prefix, e.g.
	    			 // "kbvoice:getscore:555" gives "555".
	    			 final String mobile = url.substring("kbvoice:getscore:".length());
	    			 
	    			 if(UserInfo.userName==null)
	    			 {
	    				 LocalData.getInstance(WebViewActivity.this).loadUserAccount(WebViewActivity.this);
	    			 }
	    			 
	    			 // A non-null dialog means a request is still pending, so repeated taps send
	    			 // nothing until m_handerSelf sets the field back to null.
	    			 if(WebViewActivity.this.m_progressDlg==null)
	    			 {
		    				m_progressDlg = new ProgressDialog(WebViewActivity.this);
		    				m_progressDlg.setMessage("正在领取积分,请稍候");
		    				m_progressDlg.setIndeterminate(true);
		    				m_progressDlg.setCancelable(false);
		    				m_progressDlg.show();
		    				
		    				// The network call runs off the main thread, and its result goes back
		    				// to the UI through m_handerSelf.
		    				new Thread()
		    				{
		    					public void run()
		    					{
		    						WebApi api = new WebApi();
				    				String xml = api.SMSInviteScore(UserInfo.userName, mobile);
									String retval = Utilis.getSectionValue(xml, "<retval>", "</retval>");
									String errmsg = Utilis.getSectionValue(xml, "<errmsg>", "</errmsg>");
									Message msg = new Message();
									// A retval of "0" becomes message 1, and any other value,
									// including a missing one, becomes message 2; both carry
									// errmsg as the text to show.
									if("0".equals(retval))
									{
										msg.obj = errmsg;
										msg.what = 1;
									}
									else
									{
										msg.obj = errmsg;
										msg.what = 2;
									}
									m_handerSelf.sendMessage(msg);
		    					}
		    				}.start();
	    			 }
	    		 }
	    		 else if(url!=null && url.contains("kbvoice:invite"))
	    		 {
	    			 // As with getscore, the target number follows the prefix, e.g.
	    			 // "kbvoice:invite:555" opens the SMS app addressed to "555" with the invite
	    			 // text filled in and the user name appended to its link.
	    			 final String mobile = url.substring("kbvoice:invite:".length());
	    			 String smsBody = "";
	    			    Uri smsToUri = Uri.parse("smsto:"+mobile);// 联系人地址
	    			    Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
	    			    WebApi api = new WebApi();
	    			    smsBody = "亲，给你推荐一个3分钱打遍全国，可以电话录音的软件，下载就能免费打电话，无月租，无漫游，免费显本机号码，还能给我点赞赏，下载地址: http://invite.example/web/yq.php?un=" + UserInfo.userName;// 短信内容
	    			    mIntent.putExtra("sms_body", smsBody);
	    			    startActivity(mIntent);
	    		 }
	    		 else if("kbvoice:youmi".equals(url))
	    		 {
	    			 // The menu listener is installed and the menu is shown at once, and the
	    			 // chosen item is handled in onContextItemSelected by its id from 1 to 4.
	    			 _webView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
	        		 {
		    				public void onCreateContextMenu(ContextMenu menu,	View v, ContextMenu.ContextMenuInfo menuInfo) 
		    				{
		    					menu.setHeaderIcon(R.drawable.ic_app);
		    					menu.setHeaderTitle("以下为下载应用获得积分");
		    					menu.add(0, 1, 0, "1、领取积分-多盟");
		    					menu.add(0, 2, 0, "2、领取积分-有米");
		    					menu.add(0, 3, 0, "3、领取积分-力美");
		    					menu.add(0, 4, 0, "4、领取积分-点乐");
		    				}
		    		 });
	    			 _webView.showContextMenu();
	    		 }
	    		 else if("kbvoice:service".equals(url))
	    		 {
                     // Places a call to "8001" through TabActivity, passing the contact name that
                     // ContactList finds for that number.
                     TabActivity.getInstance().preMakeCall(WebViewActivity.this, "8001", ContactList.getContactName("8001"));
	    		 }
	    		 else if("kbvoice:refresh".equals(url))
	    		 {
	    			 view.loadUrl(_url);
	    	         view.requestFocus();
	    		 }
	    		 else if("kbvoice:finish".equals(url))
	    		 {
	    			 WebViewActivity.this.finish();
	    		 }
	    		 else
	    		 {
	    			 String call = "kbvoice:call"; 
	    			 String ext = url.length() >= 4 ? url.substring(url.length()-4) : url;
	    			 // "kbvoice:call:", "kbvoice:open:" and "kbvoice:rcmd:" carry their target after the
	    			 // prefix; any other link is its own target.
	    			 String open = (url.startsWith("kbvoice:") && url.length() > call.length()) ? url.substring(call.length()+1) : url;
	    			 
	    			 // "kbvoice:call:555" passes the length and prefix tests and yields "555" as
	    			 // the number to call.
	    			 if(url.length()>call.length() && url.startsWith(call))
	    			 {
			    		  String s = url.substring(call.length()+1);
		    			  TabActivity.getInstance().preMakeCall(WebViewActivity.this, s, ContactList.getContactName(s));
	    			 }
	    			 else
	    			 {
	    				 // The same variable now holds the open prefix, so the branch below
	    				 // matches "kbvoice:open" links.
	    				 call = "kbvoice:open";
	    				 String rcmd = "kbvoice:rcmd";
	    				 // Reset on every link so the wording of an earlier "rcmd" download does
	    				 // not carry over.
	    				 m_downloadRcmd = false;
	    				 if(url.startsWith(rcmd))
			    			m_downloadRcmd = true;
	    				 
	    				 if(".apk".equals(ext.toLowerCase()))
	    		    		{
	    		    			m_progressDlg = new ProgressDialog(WebViewActivity.this);
	    		    			if(m_downloadRcmd)
	    		    				m_progressDlg.setMessage("正在下载应用...");
	    		    			else
	    		    				m_progressDlg.setMessage("正在下载应用赚积分...");
	    		    			m_progressDlg.setIndeterminate(true);
	    		    			m_progressDlg.setCancelable(false);
	    		    			// Setting the field to null on cancel stops the download handler
	    		    			// from updating a dialog that is gone.
	    		    			m_progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
	    		    			{
			    						public void onCancel(DialogInterface dialog) 
			    						{
			    							m_progressDlg = null;
			    						}
	    		    			});
	    		    			m_progressDlg.show();
	    		    			// FileDownloader reports progress, completion and failure to
	    		    			// m_handerDownload as message codes.
	    		    			m_fileDownloader = new FileDownloader(WebViewActivity.this, open, m_handerDownload);
	    		    			m_fileDownloader.start();
	    	    		 }
	    	    		 else if(url.startsWith(call))
	    	    		 {
				    			Intent intent = new Intent();    
				    	        intent.setAction("android.intent.action.VIEW");    
				    	        Uri content_url = Uri.parse(open);   
				    	        intent.setData(content_url);
				    	        WebViewActivity.this.startActivity(intent);
	    	    		 }
	    	    		 else
	    	    		 {
	    	    			 // Any other link, including ordinary http pages, is loaded in this
	    	    			 // WebView.
	    	    			 view.loadUrl(url);
			    	         view.requestFocus();
	    	    		 }
	    			 }
	    		 }
	    		 return true;
	    	 }
	    	 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	    	 {
	    		 if (view != null) {
	    			    try {
	    			        // Replaces the failed page with the error page bundled in the app's
	    			        // assets.
	    			        view.loadUrl("file:///android_asset/error.html");
	    			    } catch (Exception e) {
	    			        e.printStackTrace();
	    			    }
	    		}
	    	 }
	    });
	    
    }
    
    /**
     * True only for downloads started from a "kbvoice:rcmd" link; it picks the wording of the
     * progress and completion dialogs.
     */
    private boolean m_downloadRcmd = false;
    boolean m_bHasYumi = false;
    /**
     * When true, onDestroy asks Utilis to update the user balance.
     */
    boolean m_bBalance = false;
    private void showDomob()
    {

    }
    
    private void showYoumi()
    {

    }
    
    private void showLimei()
    {

    }
    
    private void showXiaole()
    {

    }
    
    /**
     * Ids 1 to 4 are the items added in the context menu listener; returning true marks every
     * selection as handled, including ids outside that range.
     */
    public boolean onContextItemSelected(MenuItem item) 
    {
    	switch (item.getItemId()) 
    	{
	    	case 1:
	    		showDomob();
				break;
				
	    	case 2:
				showYoumi();
				break;		
				
	    	case 3:
				showLimei();
				break;		
			case 4:
				showXiaole();
				break;
    	}
    	
    	return true;
    }
    
	/**
	 * Shared by the points request, the download and the update handlers; null means no dialog is
	 * active.
	 */
	ProgressDialog m_progressDlg = null;
	
	/**
	 * Created on the main thread with the activity, so its messages run on the UI thread and can
	 * show dialogs.
	 */
	private Handler m_handerSelf = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
        	AlertDialog.Builder builder = null;
        	switch(msg.what)
        	{
        		// Message 1 (retval "0") shows the server text, and pressing OK closes the
        		// activity.
        		case 1:
        			if(m_progressDlg != null)
    				{
            			m_progressDlg.cancel();
            			builder = new AlertDialog.Builder(WebViewActivity.this);
						builder.setMessage(msg.obj.toString())
						.setTitle("温馨提示")
						.setCancelable(true)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								WebViewActivity.this.finish();
							}
						})
						.setNegativeButton(null, null);
						AlertDialog alert = builder.create();
						alert.show();
    				}
        			// Clearing the field in both cases lets a later getscore link start a new
        			// request.
        			m_progressDlg = null;
        		break;
        		
        		// Message 2 shows the server text, and OK only closes the dialog, leaving the page
        		// open.
        		case 2:
        			if(m_progressDlg != null)
    				{
            			m_progressDlg.cancel();
            			builder = new AlertDialog.Builder(WebViewActivity.this);
						builder.setMessage (msg.obj.toString())
						.setTitle("温馨提示")
						.setCancelable(true)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
							}
						})
						.setNegativeButton(null, null);
						AlertDialog alert = builder.create();
						alert.show();
    				}
        			m_progressDlg = null;
        		break;
        	}
        	super.handleMessage(msg);
        }
    };
    
    public void showToast(final String content) 
    {
		// Posts to the UI thread, so background threads may call this method.
		runOnUiThread(new Runnable( ) 
		{
			public void run() 
			{
				Toast.makeText(WebViewActivity.this, content, Toast.LENGTH_SHORT).show();
		    }	
		});
	}
    
    public void showText(final String content) 
    {
	}
    
    public void onPointBalanceChange(final int pointsBalance)
	{
	}
	
	@Override  
	public void onResume() {
	    super.onResume();
	}
	
	@Override  
	public void onDestroy() 
	{
		// The balance refresh is requested before the activity leaves the application's list.
		if(m_bBalance)
		{
			Utilis.UpdateUserBalance();
		}
		MyApplication.getApp().removeActivity(this);
		super.onDestroy();
	}
	
	private FileDownloader m_fileDownloader = null;
	
	/**
	 * Receives FileDownloader's codes: progress as an Integer percent, completion with the saved
	 * file path, or failure.
	 */
	public Handler m_handerDownload = new Handler() 
	{
	    public void handleMessage(Message msg) 
	    {
	    	Integer percent = 0;
	    	switch(msg.what)
	    	{
	    		case FileDownloader.FILE_DOWNLOADING:
	    			// The message object is the percent done, written into the open progress
	    			// dialog.
	    			percent = (Integer)msg.obj;
	    			if(m_progressDlg != null)
					{
	    				if(m_downloadRcmd)
	    					m_progressDlg.setMessage("已下载 " + percent.intValue() + "%");
	    				else
	    					m_progressDlg.setMessage("已下载 " + percent.intValue() + "%，下载完成之后，请试用2分钟");
					}
	    		break;
	    		
	    		// The completion dialog appears only if the progress dialog is still set; in both
	    		// cases the fields are cleared afterwards.
	    		case FileDownloader.FILE_DOWNLOAD_COMPLETE:
	    			if(m_progressDlg != null)
					{
	    				m_progressDlg.dismiss();
	    				final String fileApk = (String)msg.obj;
	    				new AlertDialog.Builder(WebViewActivity.this).setIcon(R.drawable.ic_app).setTitle(m_downloadRcmd?"优话网络电话":"下载应用赚积分")  
	    		         .setMessage(m_downloadRcmd?"下载完成":"下载完成，试用2分钟之后，才会获得积分哦").setOnCancelListener(new DialogInterface.OnCancelListener()  
	    		         {  
	    		             public void onCancel(DialogInterface dialog) 
	    		             {  
	    		             }  
	    		         }).setPositiveButton(m_downloadRcmd?"好的，我要安装":"好的，我要领取积分", new DialogInterface.OnClickListener() 
	    		         {  
	    		             public void onClick(DialogInterface dialog, int whichButton) 
	    		             {
	    		            	 Intent intent = new Intent();  
	    		                 // NEW_TASK lets the installer start as its own task, and the
	    		                 // package-archive type asks the system to install the downloaded
	    		                 // file.
	    		                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
	    		                 intent.setAction(android.content.Intent.ACTION_VIEW);    
	    		                 File f = new File(fileApk);  
	    		                 intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");  
	    		                 startActivity(intent);
	    		             }  
	    		         }).setNegativeButton(null, null).create().show();
					}
	    			// Clearing both fields lets the next APK link create a new dialog and
	    			// downloader.
	    			m_progressDlg = null;
	    			m_fileDownloader = null;
	    		break;
	    		
	    		// On failure, the progress dialog is removed before the error dialog is shown.
	    		case FileDownloader.FILE_DOWNLOAD_FAILED:
	    			if(m_progressDlg != null)
					{
	    				m_progressDlg.dismiss();
					}
	    			m_progressDlg = null;
	    			new AlertDialog.Builder(WebViewActivity.this).setIcon(R.drawable.ic_app).setTitle("温馨提示")  
	 		         .setMessage("下载升级安装包失败，请确保网络连接正常。").setOnCancelListener(new DialogInterface.OnCancelListener()  
	 		         {  
	 		             public void onCancel(DialogInterface dialog) 
	 		             {  
	 		             }  
	 		         }).setPositiveButton("确定", null).setNegativeButton(null, null).create().show();
	    		break;
	    	}
	    	super.handleMessage(msg);
	    }
	};
    
    // 检查更新版本
	public Handler m_handerCheckUpdate = new Handler() 
	{
	    public void handleMessage(Message msg) 
	    {
	    	switch(msg.what)
	    	{
	    		case 1:
	    			if(m_progressDlg != null)
					{
	    				m_progressDlg.setMessage("正在下载安装包...");
					}
	    		break;
	    		
	    		case 2:
	    			if(m_progressDlg != null)
					{
	    				m_progressDlg.dismiss();
					}
	    			m_progressDlg = null;
	    			new AlertDialog.Builder(WebViewActivity.this).setIcon(R.drawable.ic_app).setTitle("温馨提示")  
	 		         .setMessage("当前是最新版本。").setOnCancelListener(new DialogInterface.OnCancelListener()  
	 		         {  
	 		             public void onCancel(DialogInterface dialog) 
	 		             {  
	 		             }  
	 		         }).setPositiveButton("确定", null).setNegativeButton(null, null).create().show();
	    		break;
	    		
	    		case 3:
	    			if(m_progressDlg != null)
					{
	    				m_progressDlg.dismiss();
					}
	    			m_progressDlg = null;
	    			new AlertDialog.Builder(WebViewActivity.this).setIcon(R.drawable.ic_app).setTitle("温馨提示")  
	 		         .setMessage("获取版本信息失败,请确保网络连接正常。").setOnCancelListener(new DialogInterface.OnCancelListener()  
	 		         {  
	 		             public void onCancel(DialogInterface dialog) 
	 		             {  
	 		             }  
	 		         }).setPositiveButton("确定", null).setNegativeButton(null, null).create().show();
	    		break;
	    	}
	    	super.handleMessage(msg);
	    }
	};
	
	// 搞定积分墙
	class DomobPointsThread extends Thread
	{
		/**
		 * The handler, context, account and point count are stored only by the constructor.
		 */
		private Handler m_hander = null;
		private Context m_context = null;
		private String m_userName = "";
		private String m_passWord = "";
		private int m_points = 0;
		
		public DomobPointsThread(Context context, Handler hander, String userName, String passWord, int points) 
		{
			m_context = context;
			m_hander = hander;
			m_userName = userName; 
			m_passWord = passWord;
			m_points = points;
		}
		
		public void run()
		{
			if(m_points>0)
			{
			}
		}
	}
	
	// 领取力美积分
	class LimeiPointsThread extends Thread
	{
		private Handler m_hander = null;
		private Context m_context = null;
		private String m_userName = "";
		private String m_passWord = "";
		private int m_points = 0;
		
		public LimeiPointsThread(Context context, Handler hander, String userName, String passWord, int points) 
		{
			m_context = context;
			m_hander = hander;
			m_userName = userName; 
			m_passWord = passWord;
			m_points = points;
		}
		
		/**
		 * Runs on its own thread, sends the account and point count to WebApi.AwardYoumiPoints,
		 * and reads retval from the XML reply.
		 */
		public void run()
		{
			WebApi api = new WebApi();
			String xml = api.AwardYoumiPoints(m_userName, m_passWord, m_points);
			String reval = Utilis.getSectionValue(xml, "<retval>", "</retval>");
			if("0".equals(reval))
			{
			}
		}
	}
}
