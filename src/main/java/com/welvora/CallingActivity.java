/*
 * Runs the in-call screen for an outgoing call in one of two modes, chosen by the "CallType"
 * extra. In "zb" mode it places the call through a CallSession, using a server address read from
 * LocalData. In "cb" mode it submits a callback request over WebApi and then waits for the phone
 * to ring. Worker threads and java.util.Timer tasks never touch views; they post message ids to
 * the m_handerSelf Handler, which updates the UI and session state on the main thread. Session
 * events arrive as "com.kbcall.callsesion.notify" broadcasts in MyPhoneBroadcastReceiver, which
 * also watches the phone state and a recording-permission check. exit() stops the timers and
 * finishes, and onDestroy closes the session, unregisters the receiver and writes the call record
 * once.
 */
package com.welvora;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.internal.telephony.ITelephony;
import com.welvora.tool.CallRecord;
import com.welvora.tool.ContactList;
import com.welvora.tool.ICallBack;
import com.welvora.tool.LocalData;
import com.welvora.tool.PhoneUtilis;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;
import com.welvora.voip.CallSession;
import com.welvora.voip.PhoneRecorder;
import com.welvora.voip.SoundRecorder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started through the static MakeCall helpers, which may divert a "cb" request to a tip screen or
 * a dialog instead of launching this activity.
 */
public class CallingActivity extends Activity {

	/**
	 * Request code MakeCall passes to startActivityForResult; exit() always reports
	 * RESULT_CANCELED for it.
	 */
	public static final int ACTIVITY_ID = 4097;
	
	/**
	 * Message ids for m_handerSelf; handleMessage switches on msg.what, so each id must be
	 * distinct. ID_CALLBACK_FAILED and ID_CALLBACK_TIMEOUT deliberately share one branch.
	 */
	private final int ID_BTN_SPEAKER = 1;
	private final int ID_TIMER_REC = 2;
	private final int ID_TIMER_CLEAR = 3;
	private final int ID_TIMER_SECOND = 4;
	private final int ID_TIMER_RETURN = 5;
	private final int ID_TIMER_ZB = 6;
	private final int ID_INIT = 7;
	private final int ID_PROXIMITY = 8;
	private final int ID_CALLBACK_OK = 9;
	private final int ID_CALLBACK_FAILED = 10;
	private final int ID_CALLBACK_TIMEOUT = 11;
	private final int ID_TIMER_SERVER_REFRESHED = 12;
	private final int ID_TIMER_SUBCALL = 13;
	
	private CallListAdapter m_adapter;
	private ListView m_listView;
	
	private TextView m_tvCalledParty;
	private ImageView m_ivDisplay;
	private ImageView m_ivFamily;
	
	private ImageView m_ivCallback;
	private ImageView m_ivCallbackResult;
	private String m_calledName;
	private String m_calledNumber;
	/**
	 * This initial value is replaced in onCreate from LocalData before ID_INIT places any call,
	 * and it is reloaded again when ID_TIMER_SERVER_REFRESHED is handled.
	 */
	private String m_serverIp = "9c7d6d76cd5f299fd49e05af1c1cc5a68469a619aa04c146";
	private int    m_port = 53;
	private LinearLayout m_layoutCallBtnArry;
	private LinearLayout m_layoutBottomBtnArry;
	private ViewFlipper  m_ViewFlipper;
	
	/**
	 * Main-panel buttons by index: 0 record, 1 keypad, 2 mute, 3 speaker; record, mute and speaker
	 * each have a twin layout elsewhere that toggles the same flag.
	 */
	private LinearLayout [] m_layoutMainFunction = new LinearLayout[4];
	
	private boolean m_bSpeakerCheck = false;
	private boolean m_bMuteCheck = false;
	private boolean m_bRecCheck = false;
	/**
	 * Set when CALL_SUB_CLEARED reports call index 0; from then on the second timer stops counting
	 * and the status shows the frozen time with a suffix.
	 */
	private boolean m_bMainCallExit = false;
	
	/**
	 * Created only by the ID_INIT handler ("zb" mode) and replaced on a server refresh, so it
	 * stays null for "cb" calls.
	 */
	private CallSession m_callSession;
	
	/**
	 * Every timer below is started only when its field is null and is cancelled and nulled by its
	 * stop method, so a repeated start while one is running does nothing.
	 */
	private Timer m_timerRecAni = null;
	private int   m_indexRecAni = 0;
	private Timer m_timerCallbackRing = null;
	private Timer m_timerClear = null;
	private Timer m_timerReturn = null;
	private Timer m_timerZb = null;
	private Timer m_timerSubCall = null;
	
	public SensorManager m_SensorManager;
	public Sensor m_SensorProximity;
	
	private Timer m_timerSecond = null;
	private Timer m_timerRetry = null;
	/**
	 * Shared by two timers: the second timer counts it up from 0 during a connected call, and the
	 * return timer counts it down from 10.
	 */
	private int   m_seconds = 0;
	/**
	 * False while a session call is in progress (after MakeCall), true once it is cleared or
	 * failed; the hang-up click uses it to choose between a graceful Hungup and a forced Close.
	 */
	private boolean m_callReady = true;
	/**
	 * Allows exactly one server refresh and redial after CALL_TRANSPORT_FAILED; the second
	 * transport failure shows the failure dialog instead.
	 */
	private boolean m_tryOtherServer = false;
	
	/**
	 * Guard that makes writeCallRecord insert at most once per attempt; startCallbackThread resets
	 * it for each callback submission.
	 */
	private boolean m_fWriteCallrecord = false;
	private String  m_userName;
	private String  m_passWord;
	private long    m_starTime = 0;
	private long    m_establishTime = 0;
	private long    m_endTime = 0;
	private String  m_callType;
	
	/**
	 * Cleared when the system callback rings, after which onResume finishes the activity instead
	 * of staying on screen.
	 */
	private boolean m_bCallbackRiningWait = true;
	/**
	 * Set after a callback failure or timeout so the right-hand button (relabelled "重试") resubmits
	 * the request.
	 */
	private boolean m_bCallbackRedial = false;
	
	private boolean m_bEnableMultiCall = false;
	
	private MyPhoneBroadcastReceiver m_PhoneBroadcastReceiver = null;
	private AudioManager m_audioManager = null;
	private ToneGenerator m_ToneGenerator;
    /**
     * Guards creation of m_ToneGenerator in initTone.
     */
    private Object m_ToneGeneratorLock = new Object();
    private boolean m_DTMFToneEnabled = false;
    private boolean m_bReceiveFirstRtp = false;
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the screen from sleeping during the call; the proximity listener handles blanking
		// instead.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_calling);
		
		MyApplication.getApp().addActivity(this);
		// UserInfo is static and may be empty if the process was restarted, so the stored account
		// is reloaded before any request uses it.
		if (UserInfo.userName==null || UserInfo.passWord==null) {
			LocalData.getInstance(this).loadUserAccount(this);
		}
		
		// Get call paramters from intent.
		Intent intent = this.getIntent();
		m_calledNumber = intent.getStringExtra("CalledNumber");
		m_userName = intent.getStringExtra("UserName");
		m_passWord = intent.getStringExtra("PassWord");
		m_calledName = intent.getStringExtra("ShowName");
		m_callType = intent.getStringExtra("CallType");
		
		m_tvCalledParty = (TextView)findViewById(R.id.tvCalledParty);
		// The server address and port are read here, and ID_INIT, which runs later, dials with
		// them.
		m_serverIp = LocalData.getInstance(this).getDefaultServerIp(this);
		m_port = LocalData.getInstance(this).getDefaultServerPort(this);
		
		// Only an empty ShowName switches to the number; a null name falls to the else branch.
		if ("".equals(m_calledName)) {
			m_tvCalledParty.setText(m_calledNumber);
		}
		else{
			m_tvCalledParty.setText(m_calledName);
		}
		
		m_ivDisplay = (ImageView)findViewById(R.id.ivDisplay);
		m_ivFamily = (ImageView) findViewById(R.id.ivFamily);
		
		// 对方是否是亲友
		if(!FamilyActivity.isFamily(m_calledNumber))
		{
			m_ivFamily.setVisibility(View.GONE);
		}
		else
		{
			m_ivFamily.setVisibility(View.VISIBLE);
		}
		
		// The display icon mirrors the stored display flag, which is also passed as 1 or 0 to
		// every MakeCall and Callback request.
		if (LocalData.getInstance(this).getDisplay(this)) {
			m_ivDisplay.setVisibility(View.VISIBLE);
		}
		else{
			m_ivDisplay.setVisibility(View.GONE);
		}
		
		m_ivCallback = (ImageView)findViewById(R.id.ivCallback);
		m_ivCallbackResult = (ImageView)findViewById(R.id.ivCallbackResult);
		
		m_layoutBottomBtnArry= (LinearLayout) findViewById(R.id.layoutBottomBtnArry);
		m_layoutCallBtnArry = (LinearLayout) findViewById(R.id.layoutCallBtnArry);
		LinearLayout layoutBtnClose = (LinearLayout) findViewById(R.id.layoutBtnClose);
		LinearLayout layoutBtnSmallClose = (LinearLayout) findViewById(R.id.layoutBtnLeft);
		LinearLayout layoutBtnAdd = (LinearLayout)findViewById(R.id.layoutBtnAdd);
		// The add-call button starts hidden; nothing in the shown code makes it visible again.
		layoutBtnAdd.setVisibility(View.GONE);
		
		// 点击挂断.
		OnClickListener clickHungup = new OnClickListener() {
			public void onClick(View v) {
				if ("zb".equals(m_callType)) {
					// A pending server retry is cancelled first so that ID_TIMER_SERVER_REFRESHED
					// cannot redial after the user has hung up.
					stopRetryTimer();
					if (!m_callReady) {
						m_callReady = true;
						setCallStatus("正在挂断");
						stopSecondTimer();
						
						m_callSession.StopSoundChannels();
						m_callSession.Hungup(0);
						
						startClearTimer();
						
					}
					else  {
						LinearLayout layoutBtnSmallClose = (LinearLayout) findViewById(R.id.layoutBtnLeft);
						LinearLayout layoutBtnClose = (LinearLayout) findViewById(R.id.layoutBtnClose);
						// Both listeners are detached so a second tap cannot close the session
						// twice or re-enter exit().
						layoutBtnSmallClose.setOnClickListener(null);
						layoutBtnClose.setOnClickListener(null);
						
						System.out.println("Force Hungup 1");
						
						m_callSession.StopSoundChannels();
						m_callSession.Close();

						// 记录通话结束时间 
						m_endTime = System.currentTimeMillis();
						exit();

						System.out.println("Force Hungup 2");
					}
				}
				if ("cb".equals(m_callType)) {
					exit();
				}
			}
		};
		
		LinearLayout layoutBtnHideKeyPad = (LinearLayout) findViewById(R.id.layoutBtnRight);	
		// In "zb" mode it slides back from the keypad to the main button panel. In "cb" mode after
		// a failure it resubmits the callback request.
		layoutBtnHideKeyPad.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ("zb".equals(m_callType)) {
				m_ViewFlipper.setInAnimation(getApplicationContext(), R.anim.ani_right_in);
				m_ViewFlipper.setOutAnimation(getApplicationContext(), R.anim.ani_right_out);
				m_ViewFlipper.showPrevious();
				m_layoutBottomBtnArry.setVisibility(View.GONE);
				m_layoutCallBtnArry.setVisibility(View.VISIBLE);
				}
				if ("cb".equals(m_callType) && m_bCallbackRedial) {
					// The redial flag is cleared before the new thread starts, so further taps
					// cannot submit duplicate requests while one is pending.
					m_bCallbackRedial = false;
					m_ivCallbackResult.setVisibility(View.GONE);
					setCallStatus("正在提交预约...");
					m_layoutBottomBtnArry.setVisibility(View.GONE);
					m_layoutCallBtnArry.setVisibility(View.VISIBLE);
					LinearLayout layoutBtnAdd = (LinearLayout)findViewById(R.id.layoutBtnAdd);
					layoutBtnAdd.setVisibility(View.GONE);
					
					startCallbackThread();
				}
			}
		});

		m_listView = (ListView) findViewById(R.id.listViewCall);
		
		m_ViewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
		m_layoutMainFunction[0] = (LinearLayout)findViewById(R.id.layoutBtnRec);
		m_layoutMainFunction[1] = (LinearLayout)findViewById(R.id.layoutBtnKeypad);
		m_layoutMainFunction[2] = (LinearLayout)findViewById(R.id.layoutBtnMute);
		m_layoutMainFunction[3] = (LinearLayout)findViewById(R.id.layoutBtnSpeaker);
		
		// The speaker toggle posts ID_BTN_SPEAKER rather than calling AudioManager here; the
		// handler applies the flag and refreshes both speaker icons.
		m_layoutMainFunction[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bSpeakerCheck = !m_bSpeakerCheck;
				Message msg = new Message();
				msg.what = ID_BTN_SPEAKER;
				m_handerSelf.sendMessage(msg);
			}
		});
		
		LinearLayout layoutSpeaker = (LinearLayout) findViewById(R.id.layoutSpeaker);
		layoutSpeaker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bSpeakerCheck = !m_bSpeakerCheck;
				Message msg = new Message();
				msg.what = ID_BTN_SPEAKER;
				m_handerSelf.sendMessage(msg);
			}
		});
		
		// Mute flips the flag, redraws both mute icons and tells the session to mute its recorder.
		m_layoutMainFunction[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bMuteCheck = !m_bMuteCheck;
				setMuteCheck(m_bMuteCheck);
				m_callSession.setRecorderMute(m_bMuteCheck);
			}
		});
		
		LinearLayout layoutMute = (LinearLayout) findViewById(R.id.layoutMute);
		layoutMute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bMuteCheck = !m_bMuteCheck;
				setMuteCheck(m_bMuteCheck);
				m_callSession.setRecorderMute(m_bMuteCheck);
			}
		});
		
		m_layoutMainFunction[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bRecCheck = !m_bRecCheck;
				setRecCheck(m_bRecCheck);
			}
		});
		
		LinearLayout layoutRec = (LinearLayout) findViewById(R.id.layoutRec);
		layoutRec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bRecCheck = !m_bRecCheck;
				setRecCheck(m_bRecCheck);
			}
		});
		
		// Slides the flipper to the next child (the keypad) and swaps the call button bar for the
		// bottom bar; the right-hand button reverses this.
		m_layoutMainFunction[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_ViewFlipper.setInAnimation(getApplicationContext(), R.anim.ani_left_in);
				m_ViewFlipper.setOutAnimation(getApplicationContext(), R.anim.ani_left_out);
				m_ViewFlipper.showNext();
				m_layoutCallBtnArry.setVisibility(View.GONE);
				m_layoutBottomBtnArry.setVisibility(View.VISIBLE);
			}
		});
		layoutBtnSmallClose.setOnClickListener(clickHungup);
		layoutBtnClose.setOnClickListener(clickHungup);
		
		CheckBox checkBox = (CheckBox) this.findViewById(R.id.checkBoxMic);
		if ("zb".equals(m_callType)) {
			// 延时初始化
			m_handerSelf.sendEmptyMessageDelayed(ID_INIT, 200);
			
			m_ivCallback.setVisibility(View.GONE);
			m_adapter = new CallListAdapter(this);
			
			m_listView.setAdapter(m_adapter);
			m_adapter.notifyDataSetChanged();
			
			// The checkbox is set from the stored flag before the listener is attached, so
			// restoring the state shows no toast and writes nothing.
			if (LocalData.getInstance(this).getLargeSoundFlag(this)!=0) {
				checkBox.setChecked(true);
			}
			else{
				checkBox.setChecked(false);
			}
			
			// Toggling the box persists the flag and applies it to the current session;
			// CALL_ACCEPT applies the stored flag again when a call connects.
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					System.out.println("#### check = " + checked);
					if (checked) {
						Toast.makeText(CallingActivity.this, "已启用话筒音量加强", Toast.LENGTH_SHORT).show();
						LocalData.getInstance(CallingActivity.this).setLargeSoundFlag(CallingActivity.this, 1);
						CallSession.setLargeSound(1);
					}
					else{
						Toast.makeText(CallingActivity.this, "停止话筒音量加强", Toast.LENGTH_SHORT).show();
						LocalData.getInstance(CallingActivity.this).setLargeSoundFlag(CallingActivity.this, 0);
						CallSession.setLargeSound(0);
					}
				}
			});
			
			layoutBtnAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The proximity listener is removed so the black screen cannot cover
					// AddCallActivity; onActivityResult re-registers it for request 100.
					if (m_SensorManager!=null){ 
	            		m_SensorManager.unregisterListener(m_proximityListener);		
	            	}
					Intent i = new Intent(CallingActivity.this, AddCallActivity.class);
					CallingActivity.this.startActivityForResult(i, 100);
				}
			});
			
			initSmallKeys();
		}
		else if ("cb".equals(m_callType)) {
			// In callback mode there is no local audio, so the microphone-boost box and the
			// add-call button are hidden.
			checkBox.setVisibility(View.GONE);
			layoutBtnAdd.setVisibility(View.GONE);
			
			initCallback();
		}
		
		initTone();
		
		// The receiver is registered once, at the highest priority, for call-state,
		// recording-check and session-notify actions, and is unregistered in onDestroy.
		if (m_PhoneBroadcastReceiver==null) {
			m_PhoneBroadcastReceiver = new MyPhoneBroadcastReceiver();
		
			IntentFilter intentFilter = new IntentFilter();
			// 指定要接收的Action
			intentFilter.addAction("android.intent.action.PHONE_STATE"); 
			intentFilter.addAction(SoundRecorder.RECORD_AUDIO_CHECK);
			intentFilter.addAction("com.kbcall.callsesion.notify");
			intentFilter.setPriority(Integer.MAX_VALUE);
			
			//注册接收器
			this.registerReceiver(m_PhoneBroadcastReceiver, intentFilter);
		}
		
		System.out.println("VoipServer:"+ m_serverIp + ":" + m_port);
	}
	
	/**
	 * Shows the low-balance dialog on the TabActivity instance. When the second callback gets
	 * eventModel 2, it finishes this screen and places a new call to "8001" through TabActivity.
	 */
	public void showChargeTip(){
		Utilis.showMessageBoxOkCancel(TabActivity.getInstance(), "知道了", "免费客服热线", 
				"您的余额不足本次通话，请及时充值", null, 			
				new ICallBack(){
					public void callback(int eventModel, Object ob) {
					}
				},
				new ICallBack(){
					public void callback(int eventModel, Object ob) {
						if (eventModel == 2) {
							
							CallingActivity.this.exit();
							TabActivity.getInstance().preMakeCall(TabActivity.getInstance(), "8001", ContactList.getContactName("8001"));
						}
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 100 comes from the add-call button. A result of 1 with a non-empty static
		// AddCallActivity.m_phoneNumber adds a leg to the current session.
		if (requestCode==100) {
			if (m_SensorManager!=null){ 
            	m_SensorManager.registerListener(m_proximityListener, m_SensorProximity, SensorManager.SENSOR_DELAY_UI);
            }
						
			if (resultCode == 1) {
				if (!"".equals(AddCallActivity.m_phoneNumber) && AddCallActivity.m_phoneNumber!=null) {
					
					String calledNumber = Utilis.regulatePhoneNumber(AddCallActivity.m_phoneNumber);
					
					String calledName = ContactList.getContactName(AddCallActivity.m_phoneNumber);
					
					// Native 方法添加 Call.	
					int callIndex = m_callSession.AddCall(calledNumber, (LocalData.getInstance(this).getDisplay(this)? 1 : 0));
					
					if (callIndex!=-1) {
						// The flipper is hidden and the leg list is shown in its place;
						// ID_TIMER_SUBCALL restores the flipper once the list empties.
						m_ViewFlipper.setVisibility(View.GONE);
						LinearLayout l1 = (LinearLayout) findViewById(R.id.layoutCalls);
						l1.setVisibility(View.VISIBLE);
						System.out.println("#### CALLSESSION_JNI, add call index="+callIndex);
						// The name falls back to the raw entered number, not the regulated one
						// passed to AddCall.
						if ("".equals(calledName) || calledName==null) {
							calledName = AddCallActivity.m_phoneNumber;
						}
						
						// The list item carries callIndex, which is how later CALL_SUB_*
						// broadcasts and the row's hang-up button find this leg.
						m_adapter.addItem(R.drawable.bg_user_head, calledName, "正在呼叫", callIndex);
						m_adapter.notifyDataSetChanged();
						startSubCallTimer();
					}
					else{
						Utilis.showMessageBoxOk(this, "添加失败,请对方响铃或者接通后再试", "温馨提示", null);
					}
				}				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Once the system callback has rung, returning to this screen finishes it instead of
		// redisplaying the waiting state.
		if (!m_bCallbackRiningWait) {
			exit();
		}else{	
			if (UserInfo.userName==null || UserInfo.passWord==null) {
				LocalData.getInstance(this).loadUserAccount(this);
			}
		}	
	}
	
	/**
	 * Switches the screen to callback mode and submits the request. It also serves as the "试试云通话"
	 * fallback from the "zb" failure dialogs.
	 */
	private void initCallback()
	{
		// Without a bound number a callback cannot be placed, so the tip screen is opened and this
		// activity finishes.
		if ("".equals(UserInfo.bindnumber) || UserInfo.bindnumber==null) {
			Intent intent = new Intent(CallingActivity.this, CallbackTipActivity.class);
			startActivity(intent);
			this.finish();
		}
		else{
			// Two showNext calls move the flipper two children forward to the callback panel.
			m_ViewFlipper.setFlipInterval(0);
			m_ViewFlipper.showNext();
			m_ViewFlipper.showNext();
			
			m_ivCallback.setVisibility(View.VISIBLE);
			
			m_ivCallbackResult.setVisibility(View.INVISIBLE);
			
			setCallStatus("正在提交预约...");
			// The buttons are relabelled for callback mode: "返回" on the hang-up button, "重试" on
			// the right and "退出" on the left, with their icons hidden.
			LinearLayout layout = (LinearLayout)findViewById(R.id.layoutBtnRight);
			TextView tvHungup = (TextView)findViewById(R.id.tvHungup);
			tvHungup.setText("返回");
			LinearLayout layoutBtnAdd = (LinearLayout)findViewById(R.id.layoutBtnAdd);
			layoutBtnAdd.setVisibility(View.GONE);
			TextView tvCallbackStatus = (TextView)findViewById(R.id.tvCallbackStatus);
			tvCallbackStatus.setText("");
			
			TextView tvBtnRight = (TextView)findViewById(R.id.tvBtnRight);
			tvBtnRight.setText("重试");
			TextView tvBtnLeft = (TextView)findViewById(R.id.tvBtnLeft);
			tvBtnLeft.setText("退出");
			ImageView ivHungup = (ImageView)findViewById(R.id.ivHungup);
			ivHungup.setVisibility(View.GONE);
			ImageView ivBtnLeft = (ImageView)findViewById(R.id.ivBtnLeft);
			ivBtnLeft.setVisibility(View.GONE);
			
			m_ivCallback.setVisibility(View.VISIBLE);		
			startCallbackThread();
		}
	}
	
	/**
	 * Wires the twelve keypad cells to one listener that sends the DTMF digit through the session
	 * and appends it to the called-party text.
	 */
	private void initSmallKeys(){
		LinearLayout key0 = (LinearLayout) this.findViewById(R.id.layout_0);
		LinearLayout key1 = (LinearLayout) this.findViewById(R.id.layout_1);
		LinearLayout key2 = (LinearLayout) this.findViewById(R.id.layout_2);
		LinearLayout key3 = (LinearLayout) this.findViewById(R.id.layout_3);
		LinearLayout key4 = (LinearLayout) this.findViewById(R.id.layout_4);
		LinearLayout key5 = (LinearLayout) this.findViewById(R.id.layout_5);
		LinearLayout key6 = (LinearLayout) this.findViewById(R.id.layout_6);
		LinearLayout key7 = (LinearLayout) this.findViewById(R.id.layout_7);
		LinearLayout key8 = (LinearLayout) this.findViewById(R.id.layout_8);
		LinearLayout key9 = (LinearLayout) this.findViewById(R.id.layout_9);
		LinearLayout key_xing = (LinearLayout) this.findViewById(R.id.layout_xing);
		LinearLayout key_jing = (LinearLayout) this.findViewById(R.id.layout_jing);
		
		OnClickListener touch = new OnClickListener() {
			// The first key press clears the called party's name so the text shows only the digits
			// typed.
			private boolean first = true;
			@Override
			public void onClick(View v) {			
				TextView tv = (TextView)findViewById(R.id.tvCalledParty);
				if (first) {
					tv.setText("");
					first = false;
				}
				
				String s = tv.getText().toString();
				// Each branch compares the clicked view's id, so exactly one matches per click.
				if (v.getId()==R.id.layout_0) {
					m_callSession.SendDtmf("0");
					playTone(0);
					s += "0";
				}
				if (v.getId()==R.id.layout_1) {
					m_callSession.SendDtmf("1");
					playTone(1);
					s += "1";
				}
				if (v.getId()==R.id.layout_2) {
					m_callSession.SendDtmf("2");
					playTone(2);
					s += "2";
				}
				if (v.getId()==R.id.layout_3) {
					m_callSession.SendDtmf("3");
					playTone(3);
					s += "3";
				}
				if (v.getId()==R.id.layout_4) {
					m_callSession.SendDtmf("4");
					playTone(4);
					s += "4";
				}
				if (v.getId()==R.id.layout_5) {
					m_callSession.SendDtmf("5");
					playTone(5);
					s += "5";
				}
				if (v.getId()==R.id.layout_6) {
					m_callSession.SendDtmf("6");
					playTone(6);
					s += "6";
				}
				if (v.getId()==R.id.layout_7) {
					m_callSession.SendDtmf("7");
					playTone(7);
					s += "7";
				}
				if (v.getId()==R.id.layout_8) {
					m_callSession.SendDtmf("8");
					playTone(8);
					s += "8";
				}
				if (v.getId()==R.id.layout_9) {
					m_callSession.SendDtmf("9");
					playTone(9);
					s += "9";
				}
				if (v.getId()==R.id.layout_xing) {
					m_callSession.SendDtmf("*");
					playTone(11);
					s += "*";
				}
				if (v.getId()==R.id.layout_jing) {
					m_callSession.SendDtmf("#");
					playTone(12);
					s += "#";
				}
				// Only the last 10 characters are kept: after an eleventh key, "12345678901"
				// becomes "2345678901".
				if (s.length()>10) {
					s = s.substring(1);
				}
				tv.setText(s);
				
			}
		};
		
		key0.setOnClickListener(touch);
		key1.setOnClickListener(touch);
		key2.setOnClickListener(touch);
		key3.setOnClickListener(touch);
		key4.setOnClickListener(touch);
		key5.setOnClickListener(touch);
		key6.setOnClickListener(touch);
		key7.setOnClickListener(touch);
		key8.setOnClickListener(touch);
		key9.setOnClickListener(touch);
		key_xing.setOnClickListener(touch);
		key_jing.setOnClickListener(touch);

	}
	
	/**
     * Initializes the DTMF ToneGenerator and sets up the volume-control
     * stream.
     */
    private void initTone() {
        // Exception can be thrown while trying to initialize the
        // ToneGenerator.
        try {
            // Tones are enabled only when the system "DTMF tone when dialing" setting is 1, which
            // is also the default if the setting is missing.
            m_DTMFToneEnabled = Settings.System.getInt(getContentResolver(),
                    Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
            synchronized (m_ToneGeneratorLock) {
                // The generator is created once, at half volume on STREAM_DTMF, and the volume
                // keys are pointed at that stream.
                if (m_DTMFToneEnabled && m_ToneGenerator == null) {
                    m_ToneGenerator = new ToneGenerator(
                            AudioManager.STREAM_DTMF,
                            ToneGenerator.MAX_VOLUME / 2);
                    this.setVolumeControlStream(AudioManager.STREAM_DTMF);
                }
            }
        } catch (Exception e) {
            // Any failure, such as ToneGenerator being unable to initialise, disables tones and
            // drops the generator.
            e.printStackTrace();
            m_DTMFToneEnabled = false;
            m_ToneGenerator = null;
        }
    }
    
    private void playTone(int tone) {
    }
	
	/**
     * Answers the ringing call by simulating headset hook button presses.
     */
    public synchronized void answerRingingCall(Context context) {
        if (context != null) {
                try{
                	// Send the headset hook button
                	Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
                            		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                    context.sendOrderedBroadcast(buttonDown, Manifest.permission.CALL_PRIVILEGED);
                    
                    Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
                            	new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    context.sendOrderedBroadcast(buttonUp, Manifest.permission.CALL_PRIVILEGED);
                    
                }
            	catch(Exception ex)
                {
                }
                
                try {
                	Intent plugIn = new Intent("android.intent.action.HEADSET_PLUG");
                	// FLAG_RECEIVER_REGISTERED_ONLY limits the plug broadcasts to receivers
                	// registered at runtime.
                	plugIn.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                	plugIn.putExtra("state", 1); 
                	plugIn.putExtra("microphone", 1); 
                	plugIn.putExtra("name", "Headset"); 
                	sendOrderedBroadcast(plugIn, Manifest.permission.CALL_PRIVILEGED);
                		
                	Intent hookDown = new Intent("android.intent.action.MEDIA_BUTTON");
                	KeyEvent hookDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                	hookDown.putExtra("android.intent.extra.KEY_EVENT", hookDownEvent);
                	sendOrderedBroadcast(hookDown, Manifest.permission.CALL_PRIVILEGED);
                	
                	Intent hookUp = new Intent("android.intent.action.MEDIA_BUTTON");
                	KeyEvent hookUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                	hookUp.putExtra("android.intent.extra.KEY_EVENT", hookUpEvent);
                	sendOrderedBroadcast(hookUp, Manifest.permission.CALL_PRIVILEGED);
                	
                	Intent plugOut = new Intent("android.intent.action.HEADSET_PLUG");
                	plugOut.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                	plugOut.putExtra("state", 0); 
                	plugOut.putExtra("microphone", 1); 
                	plugOut.putExtra("name", "Headset"); 
                	sendOrderedBroadcast(plugOut, Manifest.permission.CALL_PRIVILEGED);
                }
                catch (Exception ex) {
                }
        }  
    }
    
    /**
     * Resets the per-attempt guards, records the start time and starts the 60 s ring timeout
     * before the network thread runs. Even if the thread returns early or throws, the timeout
     * still ends the wait with ID_CALLBACK_TIMEOUT.
     */
    private void startCallbackThread() {
    	m_fWriteCallrecord = false;
    	m_bHungupPlayed = false;
    	m_bCallbackRiningWait = true;
    	m_starTime = System.currentTimeMillis();    			
    	startCallbackRingTimer();
    	
		Thread thread = new Thread() {    		
    	    public void run() {
    	    	WebApi api = new WebApi();

    	    	// Returns silently without a user name or called number; only the ring timeout
    	    	// then reports anything.
    	    	if (UserInfo.userName==null || "".equals(UserInfo.userName) || m_calledNumber==null || "".equals(m_calledNumber)) {
    	    		return;
    	    	}
    	    			
    	    	String userName = UserInfo.userName;
    	    	String passWord = UserInfo.passWord;
    	    	String bindTel = Utilis.regulatePhoneNumber(UserInfo.bindnumber);
    	    	String targetTel = Utilis.regulatePhoneNumber(m_calledNumber);
    	    	
    	    	try {
    	    		String result = api.Callback(userName, passWord, bindTel, targetTel, LocalData.getInstance(CallingActivity.this).getDisplay(CallingActivity.this)?1:0);
    	    		
    	    		// The reply is parsed as tagged sections. A retval of "0" is success with the
    	    		// allowed talk time; anything else is failure with errmsg, or a network hint
    	    		// when errmsg is empty.
    	    		String retVal = Utilis.getSectionValue(result, "<retval>", "</retval>");
    	    		String talkTime = Utilis.getSectionValue(result, "<talktime>", "</talktime>");
    	    		String errormsg = Utilis.getSectionValue(result, "<errmsg>", "</errmsg>");
    	    		Message msg = null;
    	    		
    	    		if ("0".equals(retVal)) {
    	    			// 预约成功
    	    			msg = new Message();
    	    			msg.what = ID_CALLBACK_OK;
    	    			msg.obj = talkTime;
    	    		}
    	    		else{
    	    			// 预约失败
    	    			msg = new Message();
    	    			msg.what = ID_CALLBACK_FAILED;
    	    			if ("".equals(errormsg)) {
    	    				msg.obj = "预约失败,请检查网络连接";
    	    			}
    	    			else {
    	    				msg.obj = errormsg;
    	    			}
    	    		}
    	    	
    	    		// The result is posted to the handler because this runs on a worker thread and
    	    		// the handler updates views.
    	    		m_handerSelf.sendMessage(msg);
    	    	}
    	    	catch (Exception ex) {
    	    	}
    	    }
    	};
    	    	
    	thread.start();
    }

	@SuppressLint("HandlerLeak")
	private Handler m_handerSelf = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ID_BTN_SPEAKER:
				AudioManager audioManager = (AudioManager) CallingActivity.this.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setSpeakerphoneOn(m_bSpeakerCheck);
				setSpeakerCheck(m_bSpeakerCheck);
				break;
				
			case ID_TIMER_REC:
				// Cycles five frames, one per 350 ms tick; for example index 7 gives 7 % 5 = 2 and
				// shows frame 3.
				int r = (m_indexRecAni % 5);
				ImageView iv;
				ImageView iv2;
				
				iv = (ImageView) findViewById(R.id.btnRec);
				iv2 = (ImageView) findViewById(R.id.imageViewRec);
				
				switch (r) 
				{
				case 0:
					iv.setBackgroundResource(R.drawable.ic_calling_rec_ani_1);
					iv2.setBackgroundResource(R.drawable.ic_calling_rec_ani_1);
					break;
				case 1:
					iv.setBackgroundResource(R.drawable.ic_calling_rec_ani_2);
					iv2.setBackgroundResource(R.drawable.ic_calling_rec_ani_2);
					break;
				case 2:
					iv.setBackgroundResource(R.drawable.ic_calling_rec_ani_3);
					iv2.setBackgroundResource(R.drawable.ic_calling_rec_ani_3);
					break;
				case 3:
					iv.setBackgroundResource(R.drawable.ic_calling_rec_ani_4);
					iv2.setBackgroundResource(R.drawable.ic_calling_rec_ani_4);
					break;
				case 4:
					iv.setBackgroundResource(R.drawable.ic_calling_rec_ani_5);
					iv2.setBackgroundResource(R.drawable.ic_calling_rec_ani_5);
					break;
				default:
					
					break;
				}
				
				m_indexRecAni ++;
				break;
			// Fires 2 s after a hang-up or clear. If SoundRecorder never captured audio, it offers
			// the callback fallback or cancel; otherwise it exits.
			case ID_TIMER_CLEAR:
				m_callSession.StopSoundChannels();
				m_callSession.Close();
				
				// 录音没有采集到有效数据
				if (!SoundRecorder.m_soundCaptured) {
					setCallStatus("未检测到麦克风数据");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(CallingActivity.this);
					builder.setMessage("请检查您的手机麦克风是否被禁用，或者试试云通话。")
					       .setTitle("温馨提示")
					       .setCancelable(true)
					       .setPositiveButton("试试云通话", new DialogInterface.OnClickListener() {
					           // The fallback reuses this activity: the call is marked ended, the
					           // seconds timer is stopped and initCallback switches the screen to
					           // callback mode.
					           public void onClick(DialogInterface dialog, int id) {
					        	   m_callReady = true;
								   stopSecondTimer();
									
								   initCallback();
					           }
					       })
					       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   m_callReady = true;
					        	   stopSecondTimer();
					        	   exit();
					        	   writeCallRecord();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
				else{
					exit();
				}
				break;
			case ID_TIMER_SECOND:
				// After the main leg leaves a multi-party call, the last count is shown with
				// "(退出多人通话)" and counting stops.
				if (m_bMainCallExit) {
					setCallStatus(Utilis.secondsToStr(m_seconds) + "(退出多人通话)");
					stopSecondTimer();
					break;
				}
				setCallStatus(Utilis.secondsToStr(m_seconds));
				break;
			case ID_TIMER_RETURN:
				TextView tvHungup = (TextView)findViewById(R.id.tvHungup);
				tvHungup.setText("返回(" + m_seconds + ")");
				// Counts down from 10 set in startReturnTimer and exits once it reaches 0.
				if (m_seconds<=0) {
					exit();
				}
				break;
			case ID_TIMER_ZB:
				// Only after the calling prompt has finished does each 100 ms tick call
				// CallSession.startSound.
				if (m_bZbPlayed) {
					CallSession.startSound();
				}
				break;
			// Registered 2 s after ID_INIT, so the screen is not blanked while the call is being
			// set up.
			case ID_PROXIMITY:
				if ( m_SensorManager!=null){
					m_SensorManager.registerListener(m_proximityListener, m_SensorProximity, SensorManager.SENSOR_DELAY_UI);	
				}
				
				break;
			case ID_INIT:
				// The speaker is forced off and the real state is read back, so the icons match
				// what AudioManager reports.
				AudioManager audioManager2 = (AudioManager) CallingActivity.this.getSystemService(Context.AUDIO_SERVICE);
				audioManager2.setSpeakerphoneOn(false);
				
				m_bSpeakerCheck = audioManager2.isSpeakerphoneOn();
				setSpeakerCheck(m_bSpeakerCheck);
				
				try {
					m_SensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
					m_SensorProximity = m_SensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				} catch (Exception e) {
					m_SensorManager = null;
					m_SensorProximity = null;
				}
								
				m_handerSelf.sendEmptyMessageDelayed(ID_PROXIMITY, 2000);
				
				m_callSession = new CallSession();
				
				// The call counts as in progress from here, so the hang-up click takes the
				// graceful Hungup path.
				m_callReady = false;
				m_starTime = System.currentTimeMillis();
				
				// The special numbers "8001" and "8002" are not dialled here; playZb's completion
				// listener dials them once the prompt ends.
				if (!"8001".equals(m_calledNumber) && !"8002".equals(m_calledNumber))
					m_callSession.MakeCall(m_userName, m_passWord, m_serverIp, m_port, Utilis.regulatePhoneNumber(m_calledNumber), LocalData.getInstance(CallingActivity.this).getDisplay(CallingActivity.this)? 1 : 0);
				
				playZb();
				
				break;
			case ID_CALLBACK_OK:
				String talkTime = (String)msg.obj;
				int talkSeconds = 0;
				
				// A missing or non-numeric talktime leaves 0, so only "预约成功" is shown; "125" would
				// show secondsToStr2(125).
				try {
					talkSeconds = Integer.parseInt(talkTime);
				}
				catch (Exception ex) {
					
				}
				if (talkTime!=null && talkSeconds>0) {
					setCallStatus("预约成功,本次可通话时长:" + Utilis.secondsToStr2(talkSeconds));
				}
				else{
					setCallStatus("预约成功");
				}
				m_ivCallbackResult.setBackgroundResource(R.drawable.ic_callback_success);
				m_ivCallbackResult.setVisibility(View.VISIBLE);
				
				TextView tvCallbackStatus = (TextView)findViewById(R.id.tvCallbackStatus);
				tvCallbackStatus.setText("正在等待系统回拨,请放心接听");
				
				playCallbackOk();
				
				TextView tvResult = (TextView)findViewById(R.id.tvCallbackTip);
				tvResult.setVisibility(View.VISIBLE);
				tvResult.setText("系统正在呼叫:" + UserInfo.bindnumber + ",接通后,系统将为您接通:" + m_calledNumber);
				
				// The record is written on success. The 60 s ring timer keeps running, so if the
				// callback does not ring in time ID_CALLBACK_TIMEOUT follows, and its
				// writeCallRecord does nothing because of the guard.
				writeCallRecord();
				
				break;
			case ID_CALLBACK_FAILED:
			case ID_CALLBACK_TIMEOUT:	
				TextView tvCallbackStatus2 = (TextView)findViewById(R.id.tvCallbackStatus);
				tvCallbackStatus2.setText("");
				
				if (msg.what == ID_CALLBACK_TIMEOUT) {
					setCallStatus("回拨超时");
					stopCallbackRingTimer();
				}
				else {
					stopCallbackRingTimer();
					String err = (String)msg.obj;
					if (err!=null) {
						setCallStatus(err);
					}
					else{
						setCallStatus("云通话失败");
					}
					
					// Any failure text containing "余额不足" also opens the recharge dialog.
					if (err!=null && err.indexOf("余额不足")>=0) {
						showChargeTip();
					}
				}
				m_ivCallbackResult.setBackgroundResource(R.drawable.ic_callback_failure);
				m_ivCallbackResult.setVisibility(View.INVISIBLE);
				
				TextView tvResult2 = (TextView)findViewById(R.id.tvCallbackTip);
				tvResult2.setVisibility(View.INVISIBLE);
				
				// Swaps to the bottom bar whose right button, with m_bCallbackRedial set,
				// resubmits the request.
				m_layoutCallBtnArry.setVisibility(View.GONE);
				m_layoutBottomBtnArry.setVisibility(View.VISIBLE);
				m_bCallbackRedial = true;
				
				writeCallRecord();
				playHungup();
				
				break;
			// Posted once PhoneService finishes reloading servers after the first transport
			// failure. It reloads the address, replaces the session and redials; unlike ID_INIT
			// this dials "8001" and "8002" immediately.
			case ID_TIMER_SERVER_REFRESHED:
				// 重新获取节点
				m_serverIp = LocalData.getInstance(CallingActivity.this).getDefaultServerIp(CallingActivity.this);
				m_port = LocalData.getInstance(CallingActivity.this).getDefaultServerPort(CallingActivity.this);
				
				m_callSession.Close();
				m_callSession = null;
				m_callSession = new CallSession();
				m_callSession.MakeCall(m_userName, m_passWord, m_serverIp, m_port, Utilis.regulatePhoneNumber(m_calledNumber), LocalData.getInstance(CallingActivity.this).getDisplay(CallingActivity.this)? 1 : 0);			
				m_callReady = false;
				m_starTime = System.currentTimeMillis();
				break;
			case ID_TIMER_SUBCALL:
				// notifyDataSetInvalidated forces every row to redraw, so connected legs show an
				// updated elapsed time each second.
				m_adapter.notifyDataSetInvalidated();
				// 多方通话
				long now = System.currentTimeMillis();
				ArrayList<CallListAdapter.ListItem> arry = m_adapter.getCallList();
				// At most one item is removed per tick, and only one cleared more than 3000 ms
				// ago. An item cleared at time t disappears on the first tick after t + 3000.
				for (int i=0; i<arry.size(); i++) {
					CallListAdapter.ListItem item = arry.get(i);
					if (item.clearTick != 0) {
						if ((now-item.clearTick)>3000) {
							arry.remove(i);
							m_adapter.notifyDataSetChanged();
							break;
						}
					}
				}
				// With no legs left, the list is hidden, the flipper returns and the per-second
				// refresh stops.
				if (m_adapter.getCallList().size()==0) {
					LinearLayout l1 = (LinearLayout) findViewById(R.id.layoutCalls);
					l1.setVisibility(View.GONE);
					m_ViewFlipper.setVisibility(View.VISIBLE);
					stopSubCallTimer();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Inserts one record per attempt. A call that never connected gets end equal to start (zero
	 * length). A connected call runs from the establish time to the end time, or to now if no end
	 * was stored. For example, start 1000, established 4000, no end and now 10000 gives 4000 to
	 * 10000.
	 */
	private  void writeCallRecord() {
		if (!m_fWriteCallrecord) {
			m_fWriteCallrecord = true;
				
			if (m_establishTime==0) {
				m_endTime = m_starTime;
			}
			else{			
				m_starTime = m_establishTime;
				if (m_endTime==0) {
					m_endTime = System.currentTimeMillis();
				}
			}
			
			CallRecord.insertCallRec(m_calledNumber, m_calledName, 0, 0, m_starTime, m_endTime);
		}
    }
	
	@Override
	public void onDestroy() {
		// The session instance is cleaned before super.onDestroy and the local session is closed
		// after it; both are closed, whichever path led here.
		MyApplication.getApp().removeActivity(this);
		CallSession.CleanInstance();
		super.onDestroy();
		
		// A black screen still open would outlive the call, so it is finished with this activity.
		if (BlackActivity.getInstance()!=null) {
			BlackActivity.getInstance().finish();
		}
		
		if ("zb".equals(m_callType)) {
			Utilis.UpdateUserBalance();
		}
		
		if (m_callSession != null) {
			m_callSession.Close();
		}
		
		System.out.println("Calling activity destroy");
		
		// Covers exits that never wrote a record; the guard makes this a no-op when one was
		// already written.
		writeCallRecord();
		
		if (m_PhoneBroadcastReceiver!=null) {
			this.unregisterReceiver(m_PhoneBroadcastReceiver);
			m_PhoneBroadcastReceiver = null;
		}
		
		if (m_SensorManager!=null){ 
        	m_SensorManager.unregisterListener(m_proximityListener);		
        }
		m_SensorManager = null;
		m_SensorProximity = null;
		
		m_callSession = null;
		// Only a hint to the VM to collect the released session.
		System.gc();
	}
	
	/**
	 * 监听 Proximity sensor 信号。
	 * 把手机贴近耳朵的时候，显示黑屏界面。
	 * 手机离耳朵的时候，关闭黑屏界面。
	 */
	public SensorEventListener m_proximityListener = new SensorEventListener () 
	{
		// Time of the previous sensor event, with 0 meaning none yet. Every event overwrites it,
		// so an event acts only if more than 300 ms passed since the one before. For events at 0,
		// 200 and 600 ms, the first only sets the tick, the second is too soon and the third acts.
		private long m_sensorTick = 0;
	    public  void onSensorChanged(SensorEvent event) 
	    {
	    	System.out.println("Calling activity, onSensorChanged"); 
	    	long now = System.currentTimeMillis();
	    	if (m_sensorTick == 0) {
	    		m_sensorTick = now;
	    		return;
	    	}
	    	
	    	if (now - m_sensorTick > 300) {
	    		try {
		    		if (BlackActivity.getInstance() == null) {
			    		// A reading of 0 or 3 while no black screen is shown opens BlackActivity
			    		// and sets the stored black flag to 1 if it was 0. Any positive reading
			    		// while one is shown closes it.
			    		if (event.values[0] == 0 || event.values[0] == 3) {
			    			if (LocalData.getInstance(CallingActivity.this).getBlackFlag(CallingActivity.this) == 0) {
			    				LocalData.getInstance(CallingActivity.this).setBlackFlag(CallingActivity.this, 1);
			    			}
			    			
			    			System.out.println("on proximity sensor changed, start black activity");
			    			
			    			Intent i = new Intent(CallingActivity.this, BlackActivity.class);
				    		CallingActivity.this.startActivityForResult(i, 1);
							CallingActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			    		}
		    		
		    		} 
		    		else if (event.values[0] > 0 )
		            {
		    			BlackActivity.getInstance().finish();
		    			BlackActivity.getInstance().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		    		}
	    		} catch (Exception ex) {}
	    		
	    		m_sensorTick = now;
	    	}
	    	else{
	    		m_sensorTick = now;
	    	}
	    }
	 
	    public void onAccuracyChanged(Sensor sensor, int accuracy) 
	    {
	    }
	
	};
	
	/**
	 * Looks up the contact name for the number and delegates to the overload below.
	 */
	public static void MakeCall(Activity srcClass, String userName, String passWord, String calledNumber, String callType) {
		String calledName = ContactList.getContactName(calledNumber);
		MakeCall(srcClass, userName, passWord, calledNumber, calledName, callType);
	}
	
	public static void MakeCall(Activity srcClass, String userName, String passWord, String calledNumber, String calledName, String callType) {
		System.out.println("Make call, calledNumber=" + calledNumber + ", calledName=" + calledName + ",callType=" + callType);
		
		// An empty bind number sends "cb" requests to the tip screen through TabActivity, not
		// srcClass; a null bind number passes here and is caught by initCallback.
		if ("cb".equals(callType) && "".equals(UserInfo.bindnumber)) {
			Intent intent = new Intent(TabActivity.getInstance(), CallbackTipActivity.class);
	    	TabActivity.getInstance().startActivity(intent);
		}
		else if ("cb".equals(callType) && "public".equals(UserInfo.userName)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(srcClass);
    		builder.setMessage("免费测试账号不能使用云通话。")
    		       .setTitle("温馨提示")
    		       .setCancelable(true)
    		       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   
    		           }
    		       })
    		       .setNegativeButton(null, null);
    		
    		AlertDialog alert = builder.create();
    		alert.show();
		}
		else{
			System.out.println("Make call 2. srcClass=" + srcClass);
			// The extras set here are exactly those read back in onCreate, so key names must match
			// on both sides.
			Intent intent = new Intent(srcClass, CallingActivity.class);
			
			intent.putExtra("CalledNumber", calledNumber);
			intent.putExtra("UserName", userName);
			intent.putExtra("PassWord", passWord);
			intent.putExtra("ShowName", calledName);
			intent.putExtra("CallType", callType);
			srcClass.startActivityForResult(intent, ACTIVITY_ID);
		}
		
	}

	/**
	 * Starting recording can fail, in which case the flag is reset and a toast explains; the icons
	 * are then left unchanged. Stopping restores the static icon on both buttons after the
	 * animation timer stops.
	 */
	private void setRecCheck(boolean check) {
		m_bRecCheck = check;
		ImageView iv;
		ImageView iv2;
		
		iv = (ImageView) findViewById(R.id.btnRec);
		iv2 = (ImageView) findViewById(R.id.imageViewRec);
		
		TextView tv = (TextView)findViewById(R.id.tvRec);
		
		if (check) {
			
			if (PhoneRecorder.getTheInstance().start(m_calledNumber, m_calledName)) {
				tv.setText("正在录音");
				startRecordTimer();
			}
			else{
				m_bRecCheck = false;
				Toast.makeText(this, "启动录音失败,请检查SD卡是否可写或者存储空间是否可用", Toast.LENGTH_SHORT).show();
			}
		}
		else{
			tv.setText("录音");
			PhoneRecorder.getTheInstance().stop();
			stopRecordTimer();
			
			iv.setBackgroundResource(R.drawable.ic_calling_rec_n);
			iv2.setBackgroundResource(R.drawable.ic_calling_rec_n);
		}
	}
	
	/**
	 * Both the main-panel icon and the keypad-panel icon are kept in step with the flag.
	 */
	private void setSpeakerCheck(boolean check) {
		m_bSpeakerCheck = check;
		ImageView iv;
		
		iv = (ImageView) findViewById(R.id.btnSpeaker);
		if (check) {
			iv.setBackgroundResource(R.drawable.ic_calling_speaker_h);
		}
		else{
			iv.setBackgroundResource(R.drawable.ic_calling_speaker_n);
		}
		
		iv = (ImageView) findViewById(R.id.imageViewSpeaker);
		if (check) {
			iv.setBackgroundResource(R.drawable.ic_calling_speaker_h);
		}
		else{
			iv.setBackgroundResource(R.drawable.ic_calling_speaker_n);
		}
	}
	
	/**
	 * Same twin-icon update as setSpeakerCheck, for mute.
	 */
	private void setMuteCheck(boolean check) {
		m_bMuteCheck = check;
		ImageView iv;
		
		iv = (ImageView) findViewById(R.id.btnMute);
		if (check) {
			iv.setBackgroundResource(R.drawable.ic_calling_mute_h);
		}
		else{
			iv.setBackgroundResource(R.drawable.ic_calling_mute_n);
		}
		
		iv = (ImageView) findViewById(R.id.imageViewMute);
		if (check) {			
			iv.setBackgroundResource(R.drawable.ic_calling_mute_h);
		}
		else{
			iv.setBackgroundResource(R.drawable.ic_calling_mute_n);
		}
	}
	
	/**
	 * Makes the call-ended tone play once per attempt; startCallbackThread clears it for each
	 * submission.
	 */
	private boolean m_bHungupPlayed = false;
	/**
	 * True once the calling prompt has finished, which lets ID_TIMER_ZB start the session sound.
	 */
	private boolean m_bZbPlayed = false;
	/**
	 * One player is shared by all prompts; playZb and playCallbackOk stop the current one before
	 * creating theirs, and stopMediaPlayer ends it when voice arrives.
	 */
	private MediaPlayer mMediaPlayer = null;
	private void playHungup() {
		
		if (m_bHungupPlayed) {
			return;
		}
		
		m_bHungupPlayed = true;
		try {
			mMediaPlayer = MediaPlayer.create(this, R.raw.call_ended);		
			mMediaPlayer.setVolume(0.1f, 0.1f);
			mMediaPlayer.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Plays the calling prompt at low volume. When it ends, it dials the special numbers and sets
	 * m_bZbPlayed.
	 */
	private void playZb() {
		
		try {
			m_bZbPlayed = false;
			if (mMediaPlayer!=null) mMediaPlayer.stop();
			mMediaPlayer = null;
			mMediaPlayer = MediaPlayer.create(this, R.raw.zb_calling);
			mMediaPlayer.setVolume(0.1f, 0.1f);
			mMediaPlayer.start();
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// 8001/8002 在提示音播放完后才发起呼叫
					if ("8001".equals(CallingActivity.this.m_calledNumber) || "8002".equals(CallingActivity.this.m_calledNumber)) {

						m_callSession.MakeCall(m_userName, m_passWord, m_serverIp, m_port, Utilis.regulatePhoneNumber(m_calledNumber), LocalData.getInstance(CallingActivity.this).getDisplay(CallingActivity.this)? 1 : 0);
					}
					
					m_bZbPlayed = true;
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void playCallbackOk() {
		
		try {
			if (mMediaPlayer!=null) mMediaPlayer.stop();
			mMediaPlayer = null;
			mMediaPlayer = MediaPlayer.create(this, R.raw.call_started);
			mMediaPlayer.setVolume(0.1f, 0.1f);
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A one-shot 60 s timer that posts ID_CALLBACK_TIMEOUT and then clears its own field, so a
	 * later submission can start a new one.
	 */
	private void startCallbackRingTimer() {
		if (m_timerCallbackRing==null) {
			Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				public void run() {
					m_handerSelf.sendEmptyMessage(ID_CALLBACK_TIMEOUT);
					m_timerCallbackRing = null;
				}
			};
			
			timer.schedule(task, 60000);
			m_timerCallbackRing = timer;
		}
	}
	
	private void stopCallbackRingTimer() {
		if (m_timerCallbackRing!=null) {
			try {
				m_timerCallbackRing.cancel();
			}
			catch (Exception ex) {
			}
			m_timerCallbackRing=null;
		}
	}
	
	private void stopMediaPlayer() {
		
		try {
			if (mMediaPlayer!=null) mMediaPlayer.stop();
			mMediaPlayer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Plays the ended tone at once, then posts ID_TIMER_CLEAR after 2 s; the null check keeps
	 * repeated clears from scheduling twice.
	 */
	private void startClearTimer() {
		if (m_timerClear==null) {
			playHungup();
			
			Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				public void run() {
					m_handerSelf.sendEmptyMessage(ID_TIMER_CLEAR);
					m_timerClear = null;
				}
			};
			
			timer.schedule(task, 2000);
			m_timerClear = timer;
		}
	}
	
	/**
	 * Ticks immediately and then every second, decrementing the shared m_seconds from 10.
	 */
	private void startReturnTimer() {
		if (m_timerReturn==null) {
			Timer timer = new Timer();
			m_seconds = 10;
			TimerTask task = new TimerTask(){
				public void run() {
					m_handerSelf.sendEmptyMessage(ID_TIMER_RETURN);
					m_seconds--;
				}
			};
			
			timer.schedule(task, 0, 1000);
			m_timerReturn = timer;
		}
	}
	
	private void startRecordTimer() {
		if (m_timerRecAni==null) {
			Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				public void run() {
					m_handerSelf.sendEmptyMessage(ID_TIMER_REC);
				}
			};
			
			timer.schedule(task, 0, 350);
			m_timerRecAni = timer;
		}
	}

	/**
	 * Resets the count on each start; the first tick comes after 1 s, and the count freezes while
	 * m_bMainCallExit is set.
	 */
	private void startSecondTimer() {
		if (m_timerSecond==null) {
			m_seconds=0;
			Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				public void run() {
					if (!m_bMainCallExit) {
						m_seconds++;
					}
					m_handerSelf.sendEmptyMessage(ID_TIMER_SECOND);
				}
			};
			
			timer.schedule(task, 1000, 1000);
			m_timerSecond = timer;
		}
	}
	
	private void startSubCallTimer() {
		if (m_timerSubCall==null) {
			Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				public void run() {
					m_handerSelf.sendEmptyMessage(ID_TIMER_SUBCALL);
				}
			};
			
			timer.schedule(task, 1000, 1000);
			m_timerSubCall = timer;
		}
	}
	
	/**
	 * The 100 ms tick drives ID_TIMER_ZB, which starts session sound only once the prompt has
	 * finished.
	 */
	private void startZbTimer() {
		if (m_timerZb==null) {
			Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				public void run() {
					m_handerSelf.sendEmptyMessage(ID_TIMER_ZB);
				}
			};
			
			timer.schedule(task, 100, 100);
			m_timerZb = timer;
		}
	}
	
	private void stopSubCallTimer() {
		if (m_timerSubCall!=null) {
			try {
				m_timerSubCall.cancel();
			}
			catch (Exception ex) {
			}
			m_timerSubCall=null;
		}
	}
	
	private void stopClearTimer() {
		if (m_timerClear!=null) {
			try {
			m_timerClear.cancel();
			}
			catch (Exception ex) {
			}
			m_timerClear=null;
		}
	}
	
	private void stopReturnTimer() {
		if (m_timerReturn!=null) {
			try {
				m_timerReturn.cancel();
			}
			catch (Exception ex) {
			}
			m_timerReturn=null;
		}
	}
	
	private void stopZbTimer() {
		if (m_timerZb!=null) {
			try {
			m_timerZb.cancel();
			}
			catch (Exception ex) {
			}
			m_timerZb=null;
		}
	}
	
	private void stopRecordTimer() {
		if (m_timerRecAni!=null) {
			try {
			m_timerRecAni.cancel();
			}
			catch (Exception ex) {
			}
			m_timerRecAni=null;
			// Resetting the frame index makes the next recording start its animation at frame 1.
			m_indexRecAni = 0;
		}
	}

	private void stopSecondTimer() {
		if (m_timerSecond!=null) {
			try {
			m_timerSecond.cancel();
			}
			catch (Exception ex) {
			}
			m_timerSecond=null;
		}
	}
	
	/**
	 * Polls PhoneService every second on the timer thread. Once servers are no longer loading, it
	 * cancels itself and posts ID_TIMER_SERVER_REFRESHED 200 ms later.
	 */
	private void startRetryTimer() {
		if (m_timerRetry==null) {
			Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				public void run() {
					if (!PhoneService.instance.isLoadingVoipserver()) {
						m_timerRetry.cancel();
						m_timerRetry = null;
						m_handerSelf.sendEmptyMessageDelayed(ID_TIMER_SERVER_REFRESHED, 200);

						System.out.println("Voip server refreshed, timer retry cancel");
					}
				}
			};
			timer.schedule(task, 1000, 1000);
			m_timerRetry = timer;
		}
	}
		
	private void stopRetryTimer() {
		if (m_timerRetry!=null) {
				m_timerRetry.cancel();
			m_timerRetry = null;
		}
	}
	
	/**
	 * Stops the recorder and the timers started for the call, sets RESULT_CANCELED, cleans the
	 * session instance and finishes. The retry timer and the local m_callSession are left to the
	 * caller or onDestroy.
	 */
	private void exit(){	
		if (PhoneRecorder.getTheInstance()!=null) {
			PhoneRecorder.getTheInstance().stop();
		}
		
		stopCallbackRingTimer();
		stopSecondTimer();
		stopClearTimer();
		stopRecordTimer();
		stopReturnTimer();
		stopZbTimer();
		stopSubCallTimer();
    	setResult(Activity.RESULT_CANCELED);
    	CallSession.CleanInstance();
    	this.finish();
	}
	
	/**
	 * Back asks for confirmation instead of leaving; returning true consumes the key even while
	 * the dialog is shown.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Utilis.showMessageBoxOkCancel(this, "确定", "取消", "确定要结束当前通话？", null, 
					new ICallBack() {
						public void callback(int eventModel, Object ob) {
							if(eventModel == 1) {
								// A callback call has no session of its own.
								if (m_callSession != null) {
									m_callSession.StopSoundChannels();
									m_callSession.Close();
								}
							
								exit();
							}
						}
					}, new ICallBack() {
							@Override
							public void callback(int eventModel, Object ob) {
								
							}
					});
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void setCallStatus(String s) {
    	TextView t = (TextView) findViewById(R.id.tvCallState);
		t.setText(s);
    }
	/**
	 * 内部类，通话监听广播接收
	 * 
	 */
	public class MyPhoneBroadcastReceiver extends BroadcastReceiver {

		private final static String TAG = "CallingActivity";

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if(action.equals("com.kbcall.callsesion.notify")){
				System.out.println("------------------------ calling activity CALL_NOTIFY --------------");
				
				// A missing type or callIndex defaults to 0, and a missing reason becomes "" so
				// the indexOf checks below cannot fail.
				int type = intent.getIntExtra("type", 0);
				int callIndex = intent.getIntExtra("callIndex", 0);
				String reason = intent.getStringExtra("reason");
				
				if (reason==null) 
					reason = "";
				
				switch(type){
				case CallSession.CALL_CLEARED: // 呼叫出错
					// The call is marked ended, the reason shown and the clear timer started. The
					// end time is stored before writeCallRecord so the record gets the true
					// length.
					m_callReady = true;
					setCallStatus(reason);
					stopSecondTimer();
					
					startClearTimer();
					// 记录通话结束时间
					m_endTime = System.currentTimeMillis();
					
					writeCallRecord();
					
					if (reason.indexOf("余额不足")>=0)
					{
						showChargeTip();
					}
					
					break;
				case CallSession.CALL_RINGING: // 主叫响铃
					setCallStatus("响铃");
					break;
				case CallSession.CALL_ACCEPT: // 开始通话
					// When auto-record is on, recording starts as the call is accepted; the stored
					// boost flag is applied to the session at the same point.
					if (LocalData.getInstance(CallingActivity.this).getAutoRecord(CallingActivity.this)==1) {
						m_bRecCheck = true;
						setRecCheck(m_bRecCheck);
					}
					
					if (LocalData.getInstance(CallingActivity.this).getLargeSoundFlag(CallingActivity.this)!=0) {
						CallSession.setLargeSound(1);
					}
					else{
						CallSession.setLargeSound(0);
					}
					
					LinearLayout layoutBtnAdd = (LinearLayout)findViewById(R.id.layoutBtnAdd);
					layoutBtnAdd.setVisibility(View.GONE);
					startZbTimer();
										
					break;
				case CallSession.CALL_TRANSPORT_FAILED: // 呼叫失败, 首次失败时刷新服务器后重试
					// On the first failure, the call is marked ended, the server list reload is
					// forced and polling starts; after the reload, ID_TIMER_SERVER_REFRESHED
					// redials once.
					if (!m_tryOtherServer) {
						m_callReady = true;
						m_tryOtherServer = true;
						m_bReceiveFirstRtp = false;
						PhoneService.instance.loadVoipServer(true);
						startRetryTimer();
					}
					else {
						playHungup();
						setCallStatus("直拨呼叫失败");
						
						AlertDialog.Builder builder = new AlertDialog.Builder(CallingActivity.this);
						builder.setMessage("直拨呼叫失败,请检查您的手机网络是否连接正常。")
						       .setTitle("温馨提示")
						       .setCancelable(true)
						       .setPositiveButton("试试云通话", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   m_callReady = true;
									   stopSecondTimer();
									   initCallback();
						           }
						       })
						       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   m_callReady = true;
						        	   stopSecondTimer();
						        	   startClearTimer();
						        	   writeCallRecord();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
					}
					break;
				case CallSession.CALL_ESTABLISHED: // 接通
					setCallStatus("接通");
					startSecondTimer();
					// writeCallRecord uses this time as the call start.
					m_establishTime = System.currentTimeMillis();
					
					break;
				case CallSession.CALL_FIRST_RTPPACKET: // 收到语音流
					// The first voice packet stops any prompt still playing.
					stopMediaPlayer();
					m_bReceiveFirstRtp = true;
					
					break;
				case CallSession.CALL_SUB_RINGING: // 多方通话响铃
					m_adapter.setCallStatus(callIndex, "响铃");
					
					break;
				case CallSession.CALL_SUB_ESTABLISHED: // 多方通话接通
					m_adapter.setCallStatus(callIndex, "接通");
					m_adapter.StartCall(callIndex);
					
					break;
				case CallSession.CALL_SUB_CLEARED: // 挂断
					// Index 0 is the main leg leaving; other indexes are marked cleared and then
					// removed from the list 3 s later by ID_TIMER_SUBCALL.
					if (callIndex==0) {
						m_bMainCallExit = true;						
					}
					else{
						m_adapter.setCallStatus(callIndex, reason);
						m_adapter.ClearCall(callIndex);
					}
					break;
				default:
					break;
				}
			}

			if (action.equals("android.intent.action.PHONE_STATE")) {
				doReceivePhone(context, intent);
			}
			
			if (action.equals(SoundRecorder.RECORD_AUDIO_CHECK)) {
				if (action.equals(SoundRecorder.RECORD_AUDIO_CHECK)) {					
					String result = intent.getStringExtra("status");
	
					// Any status other than "ok" shows the permission warning. On eventModel 1 the
					// callback hangs up the main leg and opens the system application list.
					if (!"ok".equals(result)) {
						ICallBack callback = new ICallBack() { 
							public void callback(int eventModel, Object ob) {
								if (eventModel == 1) {
									m_callSession.Hungup(0);
									Intent setting = new Intent();
									ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.ManageApplications");
									setting.setComponent(comp);
									setting.setAction("android.intent.action.VIEW");
									startActivityForResult(setting, 0);
								}
							}
						};
						
						String appName = getString(R.string.app_name);
						String msg = "“" + appName + "”已被禁用录音权限！\r\n\r\n这将导致对方无法听到您的声音。" +
								"\r\n\r\n请在手机应用程序列表里面找到 " + appName + "、进入最底部的“权限管理”开启录音权限\""; 
								Utilis.showMessageBoxOk(CallingActivity.this, msg, "", callback);
					}
				}							
			}
		}

		/**
		 * 处理来电的广播信息
		 * @param context
		 * @param intent
		 */
		public void doReceivePhone(Context context, Intent intent) {
			String phoneNumber = intent
					.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			
			TelephonyManager telephony = (TelephonyManager) context
																.getSystemService(Context.TELEPHONY_SERVICE);
			int state = telephony.getCallState();
			
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// 直拨时挂断来电, 回拨时接听系统回拨
				if ("zb".equals(m_callType)) {
					try {
						ITelephony teleService = PhoneUtilis.getITelephony(telephony);
						teleService.endCall();
					} catch (Exception e) {
					}
				}
				else{
					try {						
						long now = System.currentTimeMillis();
						
						TextView tvCallbackStatus = (TextView)findViewById(R.id.tvCallbackStatus);
						tvCallbackStatus.setText("请接听");
						
						// In callback mode the ringing call is taken as the system callback. It is
						// auto-answered only within 60 s of submission: a ring at 45 s is
						// answered, one at 70 s is not, and the screen exits in both cases.
						m_bCallbackRiningWait = false;
						
						if ((now - m_starTime)<60000) {
							System.out.println("## auto answer ringing");
							answerRingingCall(context);
						}
						
						startReturnTimer();
						stopCallbackRingTimer();
						
						exit();
						
					} catch (Exception e) {
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Holds the extra call legs of a multi-party call, keyed by the callIndex AddCall returned.
	 * Legs are marked cleared with a timestamp and removed later by ID_TIMER_SUBCALL.
	 */
	private  class CallListAdapter extends BaseAdapter{
		
		private Context m_context;
		private ViewItem viewitem;
		private LayoutInflater layoutInflater;
		private ArrayList<ListItem> adapterArrayList;

		public CallListAdapter(Context context) {
			System.out.println("##### CallListAdapter create");
			adapterArrayList = new ArrayList<ListItem>();
			m_context = context;
		}
		
		public ArrayList<ListItem> getCallList() {
			return adapterArrayList;
		}
		
		public int getCount() {
			return adapterArrayList.size();
		}

		public Object getItem(int position) {
			return adapterArrayList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Updates only the first matching item and does not notify the list.
		 */
		public void updateStatus(int callIndex, String status) {
			for (int i=0; i<adapterArrayList.size(); i++) {
				ListItem info = adapterArrayList.get(i);
				if (info.callIndex == callIndex) {
					info.detail = status;
					break;
				}
			}
		}
		
		public void addItem(int icon, String title, String detail,  int callIndex) {
			ListItem item = new ListItem();
			
			item.icon = icon;
			item.text = title;
			item.detail = detail;
			item.callIndex = callIndex;
			adapterArrayList.add(item);
		}
		
		/**
		 * Marks every matching item as cleared; getView then shows its detail text instead of
		 * elapsed time.
		 */
		public void ClearCall(int callIndex) {
			for (int i=0; i<adapterArrayList.size(); i++) {
				ListItem item = adapterArrayList.get(i);
				if (item.callIndex == callIndex) {
					item.clearTick = System.currentTimeMillis();
				}
			}		
		}
		
		/**
		 * Returns 0 both for an unknown index and for an item not yet cleared.
		 */
		public long getClearTick(int callIndex) {
			for (int i=0; i<adapterArrayList.size(); i++) {
				ListItem item = adapterArrayList.get(i);
				if (item.callIndex == callIndex) {
					return item.clearTick;
				}
			}
			return 0;
		}
		
		public void StartCall(int callIndex) {
			for (int i=0; i<adapterArrayList.size(); i++) {
				ListItem item = adapterArrayList.get(i);
				if (item.callIndex == callIndex) {
					item.startTick = System.currentTimeMillis();
				}
			}
		}
		
		public long getStartTick(int callIndex) {
			for (int i=0; i<adapterArrayList.size(); i++) {
				ListItem item = adapterArrayList.get(i);
				if (item.callIndex == callIndex) {
					return item.startTick;
				}
			}
			return 0;
		}
		
		/**
		 * Updates the first matching item and redraws the list; an unknown index changes nothing.
		 */
		public void setCallStatus(int callIndex, String s) {
			for (int i=0; i<adapterArrayList.size(); i++) {
				ListItem item = adapterArrayList.get(i);
				if (item.callIndex == callIndex) {
					item.detail = s;
					this.notifyDataSetChanged();
					break;
				}
			}
		}
		
		public class ViewItem {
			public TextView tvName;
			public TextView tvStatus;
			public ImageView ivIcon;
			public LinearLayout layoutHungup;
		}

		/**
		 * startTick 0 means not connected yet and clearTick 0 means not cleared; getView and the
		 * removal tick both rely on those zero defaults.
		 */
		public  class ListItem {
			public int icon;
			public String text = "";
			public String detail = "";
			public int callIndex = 0;
			public long clearTick = 0;
			public long startTick = 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ListItem info;
			System.out.println("##### getView 1 #####");
			
			// New rows are inflated and their views cached in the tag; recycled rows reuse the
			// cached holder.
			if (convertView == null) {
				layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.list_item_call, null,	false);
				
				viewitem =  new ViewItem();
				
				viewitem.tvName = (TextView) convertView.findViewById(R.id.tvName);
				viewitem.ivIcon = (ImageView) convertView.findViewById(R.id.ivHead);
				viewitem.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
				viewitem.layoutHungup = (LinearLayout) convertView.findViewById(R.id.layoutHungup);
				
				convertView.setTag(viewitem);
			} else {
				viewitem = (ViewItem) convertView.getTag();
			}

			info = adapterArrayList.get(position);
			viewitem.ivIcon.setImageResource(info.icon);
			viewitem.tvName.setText(info.text);
			
			// Until the leg connects, and after it is cleared, the row shows its detail text; in
			// between it shows elapsed time. The milliseconds are cast to int before dividing by
			// 1000, so 65,000 ms shows secondsToStr(65).
			if (info.startTick==0 || info.clearTick!=0){
				viewitem.tvStatus.setText(info.detail);
			}
			else{
				long s = System.currentTimeMillis() - info.startTick;
				viewitem.tvStatus.setText(Utilis.secondsToStr((int)s/1000));
			}
			
			// The row's hang-up reads the item at this position when clicked, hangs up that leg,
			// shows "正在挂断" through the adapter's own setCallStatus and marks it cleared.
			viewitem.layoutHungup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {	
					ListItem ii = adapterArrayList.get(position);
					m_callSession.Hungup(ii.callIndex);
					setCallStatus(ii.callIndex, "正在挂断");
					ClearCall(ii.callIndex);
				}
			});
			
			return convertView;
		}
	}
}
