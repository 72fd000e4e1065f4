/*
 * Shows a five-slide guide carousel with dot indicators and a caption, plus entries that open
 * registration and login. A Timer posts message 1 to a main-thread Handler every five seconds, and
 * the handler steps m_Index and the ViewFlipper in the direction held in m_left. A horizontal
 * fling on any slide frame takes the same step at once, records its direction in m_left and
 * restarts the timer. The dots and caption are picked from m_Index alone, so m_Index and the
 * flipper's shown child must move together on every step. The timer runs from onResume to onPause
 * and is also stopped in onDestroy.
 */
package com.welvora;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welvora.tool.Utilis;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends Activity {

	/**
	 * Index of the slide on screen, kept in 0..4 by wrapping; it must track the flipper's shown
	 * child because showDot reads only this value.
	 */
	private int m_Index = 0;
	private ViewFlipper m_ViewFlipper;
	/**
	 * Null means no timer is running; startFlipperTimer checks this so only one timer exists at a
	 * time.
	 */
	private Timer m_TimerFlipper;
	private boolean m_touched = false;
	/**
	 * Direction of the last swipe, which automatic steps keep using: true steps forward with
	 * showNext, false steps backward with showPrevious.
	 */
	private boolean m_left = true;
	private Tencent mTencent = null;
	private String qqOpenId = null;
	// 获取一个检测用户触摸的对象
	private GestureDetector m_gestureDetector;

	/**
	 * Each touch on a slide frame goes to the gesture detector; returning true keeps the later
	 * move and up events coming here, which the detector needs to see a fling.
	 */
	View.OnTouchListener m_touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// 对象传递触摸处理事件
			m_gestureDetector.onTouchEvent(event);
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getApp().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		m_ViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) m_ViewFlipper
				.getLayoutParams();
		// The flipper is made square by giving it the screen width as height; for example, a
		// 1080-pixel-wide screen gives a 1080-pixel-high flipper.
		linearParams.height = screenWidth;
		m_ViewFlipper.setLayoutParams(linearParams);

		// The left-moving animations match the starting value m_left = true.
		m_ViewFlipper.setInAnimation(getApplicationContext(),
				R.anim.ani_left_in);
		m_ViewFlipper.setOutAnimation(getApplicationContext(),
				R.anim.ani_left_out);

		LinearLayout llAudio = (LinearLayout) findViewById(R.id.layoutTest);
		LinearLayout llService = (LinearLayout) findViewById(R.id.layoutService);
		final LinearLayout llRegist = (LinearLayout) findViewById(R.id.layoutRegist);
		LinearLayout llLogin = (LinearLayout) findViewById(R.id.layoutLogin);
		// Both call entries start hidden, so their click handlers only run once they are made
		// visible.
		llAudio.setVisibility(View.GONE);
		llService.setVisibility(View.GONE);
		llAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Wi-Fi is checked first and mobile data only when Wi-Fi is down; either one
				// starts the same call, and with neither a message box is shown.
				boolean isWifi=false,isMobile = false;
				if (Utilis.IsWifiConnected(GuideActivity.this))
					isWifi = true;
				else if (Utilis.IsMobileConnected(GuideActivity.this))
					isMobile = true;
				if (isWifi)
					CallingActivity.MakeCall(GuideActivity.this, "public", "666666", "8002", "zb");
				else if (isMobile)
					CallingActivity.MakeCall(GuideActivity.this, "public", "666666", "8002", "zb");
				else if (isWifi) {
					Utilis.showMessageBoxOk(GuideActivity.this,
							"  当前WiFi信号一般，请将手机切换至信号良好的WiFi网络。", "温馨提示", null);
					PhoneService.instance.loadVoipServer(true);
				}
				else
					Utilis.showMessageBoxOk(GuideActivity.this,
							"  请将手机WiFi连接打开，并且确保WiFi信号良好", "温馨提示", null);
			}
		});
		llService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same network check as the entry above, with a different number and a different
				// message when no network is connected.
				boolean isWifi=false,isMobile = false;
				if (Utilis.IsWifiConnected(GuideActivity.this))
					isWifi = true;
				else if (Utilis.IsMobileConnected(GuideActivity.this))
					isMobile = true;
				if (isWifi)
					CallingActivity.MakeCall(GuideActivity.this, "public", "666666", "8001", "zb");
				else if (isMobile)
					CallingActivity.MakeCall(GuideActivity.this, "public", "666666", "8001", "zb");
				else if (isWifi) {
					Utilis.showMessageBoxOk(GuideActivity.this,
							"  当前WiFi信号一般，请将手机切换至信号良好的WiFi网络。", "温馨提示", null);
					PhoneService.instance.loadVoipServer(true);
				}
				else
					Utilis.showMessageBoxOk(GuideActivity.this,
							"  请将手机连接至WiFi拨打免费客服热线", "温馨提示", null);
			}
		});
		llRegist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						RegistActivity.class);
				GuideActivity.this.startActivity(intent);
			}
		});
		llLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				GuideActivity.this.startActivity(intent);
			}
		});
		FrameLayout fl1 = (FrameLayout) findViewById(R.id.frameLayout1);
		FrameLayout fl2 = (FrameLayout) findViewById(R.id.frameLayout2);
		FrameLayout fl3 = (FrameLayout) findViewById(R.id.frameLayout3);
		FrameLayout fl4 = (FrameLayout) findViewById(R.id.frameLayout4);
		FrameLayout fl5 = (FrameLayout) findViewById(R.id.frameLayout5);
		fl1.setOnTouchListener(m_touchListener);
		fl2.setOnTouchListener(m_touchListener);
		fl3.setOnTouchListener(m_touchListener);
		fl4.setOnTouchListener(m_touchListener);
		fl5.setOnTouchListener(m_touchListener);

		// Touch events are only delivered after onCreate returns, so the listener set above finds
		// the detector already created.
		m_gestureDetector = new GestureDetector(new MyGestureDetector());
		// The timer is started here and again in onResume; the null check inside startFlipperTimer
		// keeps it to one timer.
		startFlipperTimer();
		// Highlights the first dot to match m_Index 0.
		showDot(0);
	}

	/**
	 * With a valid session, fetches the user profile asynchronously and toasts its nickname, or a
	 * fixed text when the field is missing; the window background is set to white whether or not a
	 * session exists.
	 */
	private void updateQQUserInfo() {
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					String nickname = "";
					JSONObject json = (JSONObject) response;
					try {
						nickname = json.getString("nickname");
					} catch (JSONException e) {
						nickname = "get nick name exception";
					}
					Toast.makeText(GuideActivity.this,nickname, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onCancel() {
				}
			};
			UserInfo mUserInfo = new UserInfo(this, mTencent.getQQToken());
			mUserInfo.getUserInfo(listener);

		}
		Drawable drawable = this.getResources().getDrawable(R.drawable.white_color);
		this.getWindow().setBackgroundDrawable(drawable);
	}
	@Override
	public void onPause() {
		System.out.println("Guide onPause");
		super.onPause();
		// Stopping the timer while paused keeps slides from stepping in the background; onResume
		// starts a fresh one.
		stopFlipperTimer();
	}

	@Override
	public void onResume() {
		System.out.println("Guide onResume");
		// The VoIP server is reloaded only on Wi-Fi, and any exception from it is swallowed so the
		// rest of resume still runs.
		if (Utilis.IsWifiConnected(this))
			try{
				PhoneService.instance.loadVoipServer(true);
			}catch(Exception ex){
				
			}
		startFlipperTimer();
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		MyApplication.getApp().removeActivity(this);
		stopFlipperTimer();
		super.onDestroy();
	}

	/**
	 * The timer thread may not touch views, so its task only posts message 1 to m_hander, which
	 * changes slides on the main thread; the first tick comes 5000 ms after start, then every 5000
	 * ms.
	 */
	private void startFlipperTimer() {
		if (m_TimerFlipper == null) {
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = 1;
					m_hander.sendMessage(message);
				}
			};
			timer.schedule(task, 5000, 5000);
			m_TimerFlipper = timer;
		}
	}

	/**
	 * The field is cleared after cancelling because a cancelled Timer cannot schedule again; the
	 * next start must create a new one.
	 */
	private void stopFlipperTimer() {
		if (m_TimerFlipper != null) {
			try {
				m_TimerFlipper.cancel();
			} catch (Exception ex) {
				// Ignore
			}
			m_TimerFlipper = null;
		}
	}

	/**
	 * Resets all five dots to the normal image, then highlights the one for index and shows its
	 * caption; an index outside 0..4 leaves every dot normal and an empty caption.
	 */
	private void showDot(int index) {
		ImageView i1 = (ImageView) findViewById(R.id.imageView1);
		ImageView i2 = (ImageView) findViewById(R.id.imageView2);
		ImageView i3 = (ImageView) findViewById(R.id.imageView3);
		ImageView i4 = (ImageView) findViewById(R.id.imageView4);
		ImageView i5 = (ImageView) findViewById(R.id.imageView5);
		TextView t = (TextView) findViewById(R.id.tvTip);
		i1.setBackgroundResource(R.drawable.ic_dot_n);
		i2.setBackgroundResource(R.drawable.ic_dot_n);
		i3.setBackgroundResource(R.drawable.ic_dot_n);
		i4.setBackgroundResource(R.drawable.ic_dot_n);
		i5.setBackgroundResource(R.drawable.ic_dot_n);
		String s="";
		switch (index) {
		case 0:
			i1.setBackgroundResource(R.drawable.ic_dot_h);
			s="低至3分钱打全国手机、座机";
			break;
		case 1:
			i2.setBackgroundResource(R.drawable.ic_dot_h);
			s="对方显示真实号码";
			break;
		case 2:
			i3.setBackgroundResource(R.drawable.ic_dot_h);
			s="无需对方安装";
			break;
		case 3:
			i4.setBackgroundResource(R.drawable.ic_dot_h);
			s="记录下你和ta美好回忆";
			break;
		case 4:
			i5.setBackgroundResource(R.drawable.ic_dot_h);
			s="快速搜索联系人";
			break;
		default:
			break;
		}
		t.setText(s);
	}

	/*
	 * 按下进行监听
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=true;
		// Back is consumed and opens a confirmation dialog; confirming exits the whole application
		// and cancelling only closes the dialog. Other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("退出" + getString(R.string.app_name) + "？")
					.setTitle("温馨提示").setCancelable(true)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MyApplication.getApp().exit();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	/**
	 * Thresholds are in pixels for distances and pixels per second for velocity.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 90;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {

				// A fling that drifts more than 250 px vertically is ignored.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				// 水平滑动
				int gesture = -1;
				// 判断横向滑动，如果横向距离大于定义的值
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					System.out.println("gesture Left");
					// Start x minus end x over 90 with speed over 200 counts as a left fling and
					// steps forward; for example, x 400 to 250 at 800 px/s gives 150, so gesture
					// 0.
					gesture = 0;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					System.out.println("gesture Right");
					gesture = 1;
				}
				if (gesture != -1) {
					// The running timer is dropped so the next automatic step comes a full five
					// seconds after the swipe; startFlipperTimer below builds a new one because
					// the field is now null.
					if (m_TimerFlipper != null)
						m_TimerFlipper.cancel();
					m_TimerFlipper = null;

					if (gesture == 0) {
						// Forward wraps 4 to 0 and backward wraps 0 to 4, matching the flipper's
						// own wrap over five children.
						m_Index = m_Index + 1;
						if (m_Index >= 5)
							m_Index = 0;
						showDot(m_Index);
						m_left = true;
						m_ViewFlipper.setInAnimation(getApplicationContext(),
								R.anim.ani_left_in);
						m_ViewFlipper.setOutAnimation(getApplicationContext(),
								R.anim.ani_left_out);
						m_ViewFlipper.showNext();
					}
					if (gesture == 1) {
						m_Index = m_Index - 1;
						if (m_Index < 0)
							m_Index = 4;
						showDot(m_Index);
						m_left = false;
						m_ViewFlipper.setInAnimation(getApplicationContext(),
								R.anim.ani_right_in);
						m_ViewFlipper.setOutAnimation(getApplicationContext(),
								R.anim.ani_right_out);
						m_ViewFlipper.showPrevious();
					}
					startFlipperTimer();
					m_touched = false;
				}

			} catch (Exception e) {
				// Any exception is logged rather than thrown, and the method reports the fling as
				// unhandled.
				Log.e("", "onFling error", e);
			}
			return false;
		}
	}

	/**
	 * Created during construction on the main thread, so it runs on the main looper; only message
	 * 1 is acted on.
	 */
	@SuppressLint("HandlerLeak")
	private Handler m_hander = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// Uses the same wrap and animation choice as a fling, with direction taken from
				// the last swipe.
				if (m_left) {
					m_Index = m_Index + 1;
					if (m_Index >= 5)
						m_Index = 0;
					showDot(m_Index);
					m_ViewFlipper.setInAnimation(getApplicationContext(),
							R.anim.ani_left_in);
					m_ViewFlipper.setOutAnimation(getApplicationContext(),
							R.anim.ani_left_out);
					m_ViewFlipper.showNext();
				} else {
					m_Index = m_Index - 1;
					if (m_Index < 0)
						m_Index = 4;
					showDot(m_Index);
					m_ViewFlipper.setInAnimation(getApplicationContext(),
							R.anim.ani_right_in);
					m_ViewFlipper.setOutAnimation(getApplicationContext(),
							R.anim.ani_right_out);
					m_ViewFlipper.showPrevious();
				}
				break;
			}

			super.handleMessage(msg);
		}
	};
}
