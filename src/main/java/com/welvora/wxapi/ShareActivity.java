/*
 * Offers several ways to share an invitation link built from UserInfo.userName: SMS to contacts
 * chosen in ContactActivity, QQ sharing, a WeChat chat or timeline post, and a web page showing
 * invitation results. The WeChat API is created and registered in onCreate before any WeChat click
 * can send a request, while the QQ Tencent instance is made lazily on the first QQ click. As the
 * WeChat event handler, onResp shows a toast for the result code and closes the screen. The SMS
 * path returns through onActivityResult with request code 101 and reads the choices from the
 * static ContactActivity.m_shareSelect map.
 */
package com.welvora.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welvora.ContactActivity;
import com.welvora.MyApplication;
import com.welvora.R;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Util;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

import java.util.Iterator;
import java.util.Map;

public class ShareActivity extends Activity implements IWXAPIEventHandler
{
	/**
	 * The same id is passed to createWXAPI and registerApp.
	 */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	private Tencent mTencent = null;
	
	/**
	 * Sent as the QQ share type; onCancel stays quiet only when this is the image type.
	 */
	private int     shareType   = QQShare.SHARE_TO_QQ_TYPE_DEFAULT;
	/**
	 * Passed as the QQ share extra-int parameter.
	 */
	private int     mExtarFlag  = 0x00;
	
	private IWXAPI wxapi;
    /**
     * Kept so repeated messages reuse one toast.
     */
    Toast          mToast = null;	
	
	@Override
	public void onCreate( Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share);
		MyApplication.getApp().addActivity(this);
		
		LinearLayout layoutInviate = (LinearLayout)findViewById(R.id.layoutInvite);
		LinearLayout layoutQQ  = (LinearLayout)findViewById(R.id.layoutQQ);
		LinearLayout layoutWeixin1 = (LinearLayout)findViewById(R.id.layoutWeixin1);
		LinearLayout layoutWeixin2 = (LinearLayout)findViewById(R.id.layoutWeixin2);
		Button btnView = (Button)findViewById(R.id.btnView);
		
		//微信
		wxapi = WXAPIFactory.createWXAPI(this, APP_ID, true); 
		wxapi.registerApp(APP_ID);  
				
		// Opens the contact picker in choose mode; request code 101 must match the check in
		// onActivityResult.
		layoutInviate.setOnClickListener( new OnClickListener() 
		{	           
			public void onClick( View v ) 
			{
				Intent ii = new Intent(ShareActivity.this, ContactActivity.class);				 
				ii.putExtra( "Choose" , "true" );
				ii.putExtra( "ShareKb","true");
				
				startActivityForResult(ii, 101);				 
			}
		});	
		
		layoutQQ.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{	
				// Created on first use and reused on later clicks.
				if( mTencent == null )
				{
					mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", ShareActivity.this );
				}				
				
				final Bundle params = new Bundle();
				params.putString(QQShare.SHARE_TO_QQ_TITLE, "分享个好东西，打电话很省钱");
				// The user name is appended to the invite link as is, without URL encoding.
				params.putString(QQShare.SHARE_TO_QQ_TARGET_URL,"http://invite.example/web/yq.php?un=" + UserInfo.userName);
				params.putString(QQShare.SHARE_TO_QQ_SUMMARY, "我用着挺好，注册后就可以领取高达60分钟话费");
				params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, "http://api.service.example/pic/logo.png");
				params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "优话网络电话");
				params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, shareType);
				params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, mExtarFlag);
				doShareToQQ( params );
			}
		});
		
		layoutWeixin1.setOnClickListener(new OnClickListener()
		{	           
			public void onClick(View v)
			{		
				AlertDialog.Builder builder = new AlertDialog.Builder( ShareActivity.this );

			    WXWebpageObject webpage = new WXWebpageObject();
			    webpage.webpageUrl = "http://invite.example/web/yq.php?un="+ UserInfo.userName;
			    WXMediaMessage msg = new WXMediaMessage(webpage);
			    msg.title = "分享个好东西打长途只要3分钱";
			    msg.description = "我用着挺好，注册后马上可以领取高达60分钟话费";
			    
			    // The app icon becomes the thumbnail bytes of the WeChat message.
			    Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app);
			    msg.thumbData = Util.bmpToByteArray(thumb, true);
			    			    
			    SendMessageToWX.Req req = new SendMessageToWX.Req();
			    // A timestamp suffix gives each request its own transaction id.
			    req.transaction = buildTransaction("webpage");
			    req.message = msg;
			    // Session scene sends to a WeChat chat; the second button uses the timeline scene
			    // instead.
			    req.scene = SendMessageToWX.Req.WXSceneSession;
			    		    
			    wxapi.sendReq(req);				
			}
		});
		
		layoutWeixin2.setOnClickListener(new OnClickListener()
		{	           
			public void onClick(View v)
			{	
				AlertDialog.Builder builder = new AlertDialog.Builder( ShareActivity.this );
				
				WXWebpageObject webpage = new WXWebpageObject();
			    webpage.webpageUrl = "http://invite.example/web/yq.php?un=" + UserInfo.userName;    			    
			    WXMediaMessage msg = new WXMediaMessage(webpage);
			    msg.title = "分享个好东西，打电话很省钱";
			    msg.description = "我用着挺好，注册后马上可以领取高达60分钟话费";
			    
			    Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app);
			    msg.thumbData = Util.bmpToByteArray(thumb, true);	    
			    
			    SendMessageToWX.Req req = new SendMessageToWX.Req();
			    req.transaction = buildTransaction("webpage");
			    req.message = msg;
			    req.scene = SendMessageToWX.Req.WXSceneTimeline;
			    		    
			    wxapi.sendReq(req);				
			}
		});		
		
		btnView.setOnClickListener( new OnClickListener()
		{
			public void onClick(View v)
			{		
				WebApi webApi = new WebApi( );
				// The result page is reached with the user name plus a key from WebApi.Md5UserName
				// for that name.
				String url = "http://api.service.example/web/cs/message.php?username=" + UserInfo.userName;
				url += "&key=" + webApi.Md5UserName( UserInfo.userName );
				
				Utilis.openWebPage( ShareActivity.this, "查看邀请结果", url );
			}
		});
		
		LinearLayout btnBack = (LinearLayout)findViewById(R.id.layoutBtnTitleBack);
		btnBack.setOnClickListener(new OnClickListener() 
		{		
			public void onClick(View v) 
			{	
				finish();
			}
		});
	}
	
	/**
	 * The QQ share runs on a new thread; its listener reports cancel, success or failure through
	 * showToast.
	 */
	private void doShareToQQ( final Bundle params )  
	{			
        new Thread(new Runnable() 
        {
            public void run() 
            {                
                mTencent.shareToQQ(ShareActivity.this, params, new IUiListener()
                {
                    public void onCancel() 
                    {
                        if (shareType != QQShare.SHARE_TO_QQ_TYPE_IMAGE) 
                        {
                            showToast("取消分享");
                        }
                    }
                    public void onComplete(Object response)  
                    {
                
                    	showToast("分享成功");
                    }
                    public void onError(UiError e) 
                    {
                    	showToast("分享失败");
                    }
                });
            }
        }).start();
    }
	
	private void showToast(String msg) 
    {
        // Reuses the existing toast unless the activity is finishing; otherwise a new one is made.
        if (mToast != null && !ShareActivity.super.isFinishing()) 
        {
        	mToast.setText(msg);
            mToast.show();        	
        } 
        else 
        {
        	mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    private String buildTransaction(final String type)  
    {
        // A null type gives only the millisecond time; "webpage" at time 12345 gives
        // "webpage12345".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    /**
     * Shows a toast, then sends the two known request types to handlers that do nothing.
     */
    public void onReq(BaseReq req) 
    {
    	Toast.makeText(this, "onReq", Toast.LENGTH_LONG).show();
    	
        switch (req.getType()) 
        {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
            	goToGetMsg();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
            	goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        	}
    }
    
    /**
     * Maps the WeChat error code to a string resource and closes the activity after showing it.
     */
    public void onResp(BaseResp resp)
    {    
        int result = 0;    
        switch (resp.errCode) 
        {
        case BaseResp.ErrCode.ERR_OK:
            result = R.string.errcode_success;
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            result = R.string.errcode_cancel;
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            result = R.string.errcode_deny;
            break;
        default:
            result = R.string.errcode_unknown;
            break;
        }
        
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        
        finish();
    }
    
    private void goToGetMsg() 
    {
        return;
    }
    
    private void goToShowMsg(ShowMessageFromWX.Req showReq)
    {

    }
    
    @Override
	public void onResume() 
    {
    	// Account details are reloaded from local storage if either credential is missing, before
    	// the base onResume runs.
    	if(UserInfo.userName == null || UserInfo.passWord==null )
    	{
    		LocalData.getInstance( this ).loadUserAccount( this );    		
    	}		
		
		super.onResume();
	}  
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	if( requestCode == 101 )
 	    {
    		// Result code 1 means contacts were chosen; only entries whose value is the string
    		// "true" are joined with ";". For example {"123":"true","456":"false","789":"true"}
    		// gives "123;789", in the map's iteration order.
    		if( resultCode == 1 )
    		{
    			String phone = "";
    			int    iCount = 0;
    			Map map = ContactActivity.m_shareSelect;        
                Iterator iter = map.entrySet().iterator();

                while (iter.hasNext()) 
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Object key = entry.getKey();
                    Object val = entry.getValue();               
                    
                    if( "true".equals( val ) )
                    {
                    	if( !"".equals( phone ) )
                    	{
                    		phone += ";";
                    	}
                    	
                    	phone += key;
                    	
                    	iCount++;
                    }
                }                
                      
                // One smsto URI lists every number, and the sms_body extra carries the invitation
                // text with the user's link.
                Uri smsToUri = Uri.parse("smsto:" + phone);     
                Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO,smsToUri);  
                WebApi    webApi = new WebApi( );
                
                String strSms = "推荐一个3分钱打遍全国的电话软件,我用了省了好多话费,不扣手机卡的费用,无月租,无漫游,免费显本机号: " +
                				 "http://invite.example/web/yq.php?un=" + UserInfo.userName;

                mIntent.putExtra( "sms_body" , strSms );     
                startActivity( mIntent );  
    		}
 	    }           
        // The base handler is called for every request code, including 101.
        super.onActivityResult( requestCode , resultCode , data );  
    }
}
