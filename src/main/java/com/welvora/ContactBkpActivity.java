/*
 * Backs up the phone's contact list to a web service and restores it, on a screen that shows local
 * and cloud record counts. Each confirmed action opens a non-cancelable progress dialog and runs
 * its network work on a new thread. Those threads never touch views; instead they post numbered
 * messages to m_handerSelf, which closes the dialog and updates the screen on the thread that
 * created the activity. The progress dialog field and m_bkpCount are shared between the worker
 * threads and that handler. getCloudContacts runs once from onCreate and again after each
 * successful upload to refresh the cloud count.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvora.tool.ContactList;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class ContactBkpActivity extends Activity {

	/**
	 * Dialog shown while an upload or restore runs. Each handler branch that ends a job cancels it
	 * and sets it back to null, and case 6 only updates it while it is non-null.
	 */
	ProgressDialog m_progressDlg = null;
	/**
	 * Number of restored records handled so far; it is reset and incremented on the restore thread
	 * and read by the handler to build the progress text.
	 */
	private int m_bkpCount = 0;
	
	/*
	 * 处理返回消息的handler 
	 */
	private Handler m_handerSelf = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Message codes: 1 upload succeeded, 2 upload failed with the error text in obj, 3
			// cloud count as a string in obj, 4 nothing to restore, 5 restore finished, 6 one more
			// record restored. Created with the no-argument constructor in a field initializer,
			// the handler is bound to the looper of the thread that builds the activity, so every
			// branch may touch views.
			switch(msg.what) {
			case 1:
				//上传成功
				if( m_progressDlg != null ) m_progressDlg.cancel();
				m_progressDlg = null;
				// Asks the server again so the cloud count in tvInfo reflects the upload just
				// made.
				getCloudContacts();
				Toast toast=Toast.makeText(ContactBkpActivity.this, "上传成功", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 2:
				//上传失败
				if( m_progressDlg != null ) m_progressDlg.cancel();
				m_progressDlg = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactBkpActivity.this);
		    	 // The error text comes from the server's errmsg section or from the default set
		    	 // on the upload thread, so obj is expected to be non-null here.
		    	 builder.setMessage(msg.obj.toString())
		    	       .setTitle("温馨提示")
		    	       .setCancelable(true)
		    	       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	          
		    	           }
		    	       })
		    	       .setNegativeButton(null,null);
				
		    	AlertDialog alert = builder.create();
		    	alert.show();
				break;
			case 3:
				String strRet = (String) msg.obj;
				if( strRet != null ) {
					try{
						// A missing or non-numeric count throws here and is swallowed, leaving the
						// text set in onCreate unchanged; for example "12" with 30 local entries
						// shows local 30 and cloud 12.
						int count = Integer.parseInt(strRet);
						
						TextView tvInfo = (TextView) findViewById(R.id.tvInfo);
						tvInfo.setText("本地" + ContactList.getSearchTable().size() + "条记录,云端"+ count + "条" );
					}catch(Exception e) {
						
					}
				}
				break;
			case 4:
				//恢复失败
				if( m_progressDlg != null ) m_progressDlg.cancel();
				m_progressDlg = null;
				Toast toast4=Toast.makeText(ContactBkpActivity.this, "没有可恢复的数据", Toast.LENGTH_SHORT);
				toast4.show();
				break;
			case 5:
				// 恢复成功
				if( m_progressDlg != null ) m_progressDlg.cancel();
				m_progressDlg = null;
				
				// Reloads the local contact list so the inserted contacts appear in the app.
				ContactList.refreshList(ContactBkpActivity.this);
				break;
			case 6:
				// Reads m_bkpCount when the message is handled, which may already be past the
				// value it had when the message was sent.
				if( m_progressDlg != null ) m_progressDlg.setMessage("正在恢复，请稍后("+m_bkpCount+")");
				break;
				
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Has to run before setContentView, which is when window features are fixed.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_contact_bkp);
		
		// Registers with the application's activity list; onDestroy removes it again.
		MyApplication.getApp().addActivity(this);
		
		LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tvInfo = (TextView) findViewById(R.id.tvInfo);
		// Shows the local count only; case 3 of the handler later replaces it with both local and
		// cloud counts.
		tvInfo.setText("本地" + ContactList.getSearchTable().size() + "条记录" );
		
		
		LinearLayout layoutUpload = (LinearLayout) findViewById(R.id.layoutUpload);
		layoutUpload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactBkpActivity.this);
		    	 builder.setMessage("确定要把手机联系人上传到云服务器?(优话通过可靠的加密算法确保您的个人隐私不会泄露)")
		    	       .setTitle("温馨提示")
		    	       .setCancelable(true)
		    	       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
			    	        	// Created before the thread starts so the handler's success and
			    	        	// failure branches find it to cancel.
			    	        	m_progressDlg = new ProgressDialog(ContactBkpActivity.this);
			    				m_progressDlg.setMessage("正在努力上传中,请耐心等待");
			    				m_progressDlg.setIndeterminate(true);
			    				m_progressDlg.setCancelable(false);
			    				m_progressDlg.show();
			    				
			    				Thread thread = new Thread() {
									@Override
									public void run() {
										WebApi api = new WebApi();
										String strRet = "";
										String strResponse = "";
										// Builds one string of records "number#|#name" joined by
										// "#|||#", skipping entries whose trimmed number is empty.
										// For two entries 123/Ann and 456/Bob it is
										// "123#|#Ann#|||#456#|#Bob" and realCount is 2. An entry
										// missing a key throws, becomes an empty piece and is not
										// counted.
										ArrayList<HashMap<String, Object>> contactList = ContactList.getSearchTable();
										int count = contactList.size();
										int realCount = 0;
										for( int i = 0; i < count; i++ ) {
											HashMap<String, Object> item = contactList.get(i);
											String strLoop = "";
											try {
												strLoop = item.get("PhoneNumber").toString();
												strLoop = strLoop.trim();
												if( !"".equals(strLoop) ) {
													strLoop += "#|#";
													strLoop += item.get("Name").toString();
													// The separator is left off only at the last index
													// of the table, so it depends on position in the
													// list rather than on whether later entries are
													// kept.
													if( i < count - 1) strLoop += "#|||#";
													realCount++;
												}
											}catch(Exception e) {
												strLoop = "";
											}
											
											strRet += strLoop;
											
										}
										
										
										// The record count goes into the URL built by WebApi,
										// while the records themselves go in the POST body.
										String strUrl = api.ContactUpload(UserInfo.userName,  realCount);
										System.out.println(strUrl);
										try {
											HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection(); 
											conn.setRequestProperty("X-Online-Host", Utilis.getDomain(strUrl));
											// Waits at most 40 seconds to connect; no read timeout
											// is set.
											conn.setConnectTimeout(40000);
											conn.setDoOutput(true);
											conn.setDoInput(true);
											conn.setUseCaches(false);
											conn.setRequestMethod("POST");
											conn.setRequestProperty("Connection", "Keep-Alive");
											conn.setRequestProperty("Charset", "UTF-8");
											// Form-encodes the joined records as the single field
											// contacts, so "#|#" is sent as "%23%7C%23".
											strRet = "contacts=" + URLEncoder.encode( strRet, "UTF-8");
											conn.getOutputStream().write(strRet.getBytes());
											
											conn.getOutputStream().flush();
											conn.getOutputStream().close();
											
											// Only a 200 reply is read; any other status, or any
											// exception in this block, leaves strResponse empty.
											int code = conn.getResponseCode(); 
											if (code == 200) {
												InputStream inputStream = conn.getInputStream(); 
												BufferedInputStream bis = new BufferedInputStream(inputStream);
												ByteArrayBuffer baf = new ByteArrayBuffer(100);  
									            //读取
									            int current = 0;
									            // Reads the body one byte at a time into a growable
									            // buffer until end of stream.
									            while ((current = bis.read()) != -1){  
									                baf.append((byte)current);  
									            }
									            try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												// Decodes the bytes with the platform default
												// charset.
												strResponse = new String(baf.toByteArray());
												bis.close();
												inputStream.close();
											}
										}catch(Exception e) {
											
										}
										System.out.println(strResponse);
										// Success is a retval section of exactly "0". Anything
										// else is reported through message 2 with the server's
										// errmsg, or with a network hint when that section is
										// empty.
										String retVal = Utilis.getSectionValue(strResponse, "<retval>", "</retval>");
										if( "0".equals(retVal) ) {
											m_handerSelf.sendEmptyMessage(1);
										}else {
											String errMsg = Utilis.getSectionValue(strResponse, "<errmsg>", "</errmsg>");
											if( "".equals(errMsg) ) errMsg = "上传联系人失败,请检查网络是否连接正常";
											Message msg = new Message();
											msg.what = 2;
											msg.obj = errMsg;
											m_handerSelf.sendMessage(msg);
										}
									}
			    					
			    				};thread.start();
		    	          
		    	           }
		    	       })
		    	       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	               
		    	           }
		    	       });
				
		    	AlertDialog alert = builder.create();
		    	alert.show();
				
			}
		});
		
		LinearLayout layoutDown = (LinearLayout) findViewById(R.id.layoutDown);
		layoutDown.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactBkpActivity.this);
		    	 builder.setMessage("确定要把云服务器的联系人恢复到本地？")
		    	       .setTitle("温馨提示")
		    	       .setCancelable(true)
		    	       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
			    	        	m_progressDlg = new ProgressDialog(ContactBkpActivity.this);
			    				m_progressDlg.setMessage("正在恢复，请稍后");
			    				m_progressDlg.setIndeterminate(true);
			    				m_progressDlg.setCancelable(false);
			    				m_progressDlg.show();
			    				
			    				Thread thread = new Thread() {
									@Override
									public void run() {
										WebApi api = new WebApi();
										// Fetches the full backup text, of which only the part
										// between <contacts> and </contacts> is used; an empty
										// section skips the loop and sends message 4.
										String strResponse = api.GetContacts(UserInfo.userName);
										System.out.println(strResponse);
										String strContacts = Utilis.getSectionValue(strResponse, "<contacts>", "</contacts>");
										if( !"".equals(strContacts) ) {
											int nStartPos = 0;
											m_bkpCount = 0;
											// Each record runs up to the next "#|||#" and has the
											// form prefix##number#|#name; the loop stops when no
											// further separator is found after nStartPos. For
											// "x##123#|#Ann#|||#", strLoop is "x##123#|#Ann", "##"
											// is at 1 and "#|#" at 6, so the number is "123" and
											// the name "Ann".
											while( true ) {
												int nPos = strContacts.indexOf("#|||#",nStartPos);
												if( nPos == -1 ) break;
												String strLoop = strContacts.substring(nStartPos,nPos);
												System.out.println(strLoop);
												int nNumberPos = strLoop.indexOf("##");
												int nNamePos = strLoop.indexOf("#|#");
												// A record is used only if "##" exists and comes
												// before "#|#"; other records are skipped without
												// being counted.
												if( nNamePos > nNumberPos && nNumberPos > -1) {
													//一行数据有效
													String strNumber = strLoop.substring(nNumberPos+2, nNamePos);
													String strName = strLoop.substring(nNamePos+3);
													
													m_bkpCount++;
													// The progress text is updated once per valid
													// record.
													m_handerSelf.sendEmptyMessage(6);
													
													ArrayList<ContentProviderOperation> operation = new ArrayList<ContentProviderOperation>();
													 
													// First operation inserts a raw contact with no
													// account. Disabling aggregation keeps it from being
													// merged into an existing contact.
													ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
													builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null); 
				                                    builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
				                                    builder.withValue(ContactsContract.RawContacts.AGGREGATION_MODE,   
				                                    			ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);  
													operation.add(builder.build());
													 
													//添加用户名  
													if (strName != null) {  
														builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);  
														// Back reference 0 fills RAW_CONTACT_ID with the id
														// produced by the first operation in this batch, so
														// the raw contact insert must stay at index 0.
														builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);  
														builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);  
														builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,strName); 
														operation.add(builder.build());  
													}   
													                                      
													//添加号码  
													if (strNumber != null && !"".equals(strNumber)) {
														builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);  
														builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);  
														builder.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);  
														builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, strNumber);  
														builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);  
														operation.add(builder.build());  
													}   
													
													try 
													{     
														// Applies one contact's operations as one batch; a
														// failure is printed and the loop moves on to the
														// next record.
														ContentProviderResult[] results = getContentResolver().applyBatch(ContactsContract.AUTHORITY, operation);   
														if ( results != null && results.length > 0) 
														{    
															// Takes the new raw contact id from the first
															// result's uri and queries phone rows with it; the
															// value read from the cursor is not kept.
															Uri  rawContactUri = results[0].uri;    
															long rawContactId = ContentUris.parseId(rawContactUri);    
															Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,"contact_id="+rawContactId, null, null);   
															if( cursor != null && cursor.moveToNext() ) {
	                                                            cursor.getString(cursor.getColumnIndex("version"));    
															}
															try {
																cursor.close();
															}catch(Exception e) {
																 e.printStackTrace();
															}
															
														}}catch(Exception e) {
															 e.printStackTrace();
														}
													}
												// Skips past the five-character separator to the
												// start of the next record.
												nStartPos = nPos + 5;
											}
											
											// Message 5 is sent after the loop even when no record
											// was valid; the return keeps message 4 from
											// following.
											m_handerSelf.sendEmptyMessage(5);
											return;
										}
										
										m_handerSelf.sendEmptyMessage(4);
									}
			    					
			    				};thread.start();
		    	          
		    	           }
		    	       })
		    	       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	               
		    	           }
		    	       });
				
		    	AlertDialog alert = builder.create();
		    	alert.show();
				
			}
		});
		
		// Starts the background request for the cloud count that handler case 3 shows.
		getCloudContacts();
	}
	
	@Override
	public void onDestroy(){
		
		MyApplication.getApp().removeActivity(this);
		
		super.onDestroy();
	}
	
	/**
	 * Asks WebApi on a new thread for the user's cloud record count and posts the text of the
	 * count section as message 3, so the string may be empty.
	 */
	private void getCloudContacts(){
		Thread thread = new Thread() {
			@Override
			public void run() {
				WebApi api = new WebApi();
				String strResponse = api.ContactCount(UserInfo.userName);
				System.out.println(strResponse);
				String strCount  = Utilis.getSectionValue(strResponse, "<count>", "</count>");
				Message msg = new Message();
				msg.obj = strCount;
				msg.what = 3;
				ContactBkpActivity.this.m_handerSelf.sendMessage(msg);
			}
		};thread.start();
	}
}
