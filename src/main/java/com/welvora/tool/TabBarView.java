/*
 * A five-tab bar that inflates R.layout.tabbar into itself and keeps the selected tab in a static
 * index. It reports each user selection to an optional Handler as Message.what 0 to 4.
 * bindLinearLayout must run first: it finds every child view and wires the touch and click
 * listeners. Each selection path sets m_nTabIndex and then calls showTabIndex, which redraws the
 * whole bar. Tapping tab 0 again while it is selected does not reselect it; instead it toggles
 * m_hideKeyPad, sends what -1, and calls DialActivity.instance.ShowKeypad. Tab 4 ignores touches
 * and clicks within 400 ms of m_disableTick.
 */
package com.welvora.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvora.DialActivity;
import com.welvora.R;

public class TabBarView extends LinearLayout {
	/**
	 * Static, so every TabBarView shares one selection, and it outlives any single view. The value
	 * -1 means nothing is selected; showTabIndex matches no case for it.
	 */
	private static int m_nTabIndex = -1;
	
	/**
	 * Starts true. Only tab 0 reads it, to pick the dial button's keypad drawable.
	 */
	private boolean m_hideKeyPad = true;

	private Button m_btnDial = null;
	private Button m_btnCallrec = null;
	private Button m_btnContact = null;
	private Button m_btnFamily = null;
	private Button m_btnSetting = null;
	
	private ImageView m_ivDial = null;
	private ImageView m_ivCallrec = null;
	private ImageView m_ivContact = null;
	private ImageView m_ivFamily = null;
	private ImageView m_ivSetting = null;
	private ImageView m_ivNotice = null;
	
	private TextView m_tvDial = null;
	private TextView m_tvCallrec = null;
	private TextView m_tvContact = null;
	private TextView m_tvFamily = null;
	private TextView m_tvSetting = null;
	
	private LinearLayout m_lyDial = null;
	private LinearLayout m_lyCallrec = null;
	private LinearLayout m_lyContact = null;
	private LinearLayout m_lyFamily = null;
	private LinearLayout m_lySetting = null;
	
	
	private LinearLayout m_lyTabBar = null;
	
	/**
	 * May stay null; every send checks it first, and the bar then only updates its own visuals.
	 */
	private Handler m_hander = null;
	
	private Context context = null;
	
	public TabBarView(Context context) {
		super(context);
		this.context = context;
	}
	public TabBarView(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
	}
	
	public boolean getKeyPadHide(){
		return m_hideKeyPad;
	}

	/**
	 * Redraws the current tab so the dial drawable follows the new flag. It sends no message and
	 * does not call ShowKeypad.
	 */
	public void hideKeyPad(boolean bHide){
		m_hideKeyPad = bHide;
		showTabIndex(m_nTabIndex);
	}

	/**
	 * Needs bindLinearLayout first, or m_ivNotice is null. INVISIBLE keeps the icon's layout
	 * space.
	 */
	public void showNotice(boolean b){
		if(b){
			m_ivNotice.setVisibility(View.VISIBLE);
		}
		else{
			m_ivNotice.setVisibility(View.INVISIBLE);
		}
	}

	public void setHandler(Handler handler){
		m_hander = handler;
	}

	/**
	 * Programmatic selection sends no Handler message; only user input does. showTabIndex works
	 * from its argument, so setting the field afterwards changes nothing in the drawing.
	 */
	public void setTabIndex(int nIndex){
		showTabIndex(nIndex);
		m_nTabIndex = nIndex;
	}

	public int getTabIndex(){
		return m_nTabIndex;
	}

	public void bindLinearLayout(Context activity){
		context = activity;
		LayoutInflater llinf = LayoutInflater.from(activity);
		// Inflates with no parent, then attaches with full width and content height.
		View tabbarViewLayout = llinf.inflate(R.layout.tabbar, null);
		addView(tabbarViewLayout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));	

		// These lookups search the newly added tree. If an id were missing, the cast would give
		// null and the setFocusable calls below would throw.
		m_btnDial = (Button) findViewById(R.id.btnDial);
		m_btnCallrec = (Button) findViewById(R.id.btnRec);
		m_btnContact = (Button) findViewById(R.id.btnContact);
		m_btnFamily = (Button) findViewById(R.id.btnFamily);
		m_btnSetting = (Button) findViewById(R.id.btnSetting);
		
		m_btnDial.setFocusable(false);
		m_btnCallrec.setFocusable(false);
		m_btnContact.setFocusable(false);
		m_btnFamily.setFocusable(false);
		m_btnSetting.setFocusable(false);

		m_ivDial = (ImageView) findViewById(R.id.ivDial);
		m_ivCallrec = (ImageView) findViewById(R.id.ivRec);
		m_ivContact = (ImageView) findViewById(R.id.ivContact);
		m_ivFamily = (ImageView) findViewById(R.id.ivFamily);
		m_ivSetting = (ImageView) findViewById(R.id.ivSetting);		
		
		m_tvDial = (TextView) findViewById(R.id.tvDial);
		m_tvCallrec = (TextView) findViewById(R.id.tvRec);
		m_tvContact = (TextView) findViewById(R.id.tvContact);
		m_tvFamily = (TextView) findViewById(R.id.tvFamily);
		m_tvSetting = (TextView) findViewById(R.id.tvSetting);			
		
		m_lyDial = (LinearLayout) findViewById(R.id.layoutDial);
		m_lyCallrec = (LinearLayout) findViewById(R.id.layoutRec);
		m_lyContact = (LinearLayout) findViewById(R.id.layoutContact);
		m_lyFamily = (LinearLayout) findViewById(R.id.layoutFamily);
		m_lySetting = (LinearLayout) findViewById(R.id.layoutSetting);		
		
		m_ivNotice = (ImageView) findViewById(R.id.ivNotice);
		m_lyTabBar = (LinearLayout) findViewById(R.id.layoutTabBar);

		// The text label of tab 0 runs the same logic as the ACTION_UP branch of otl0.
		m_tvDial.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(m_nTabIndex != 0){
					if(m_hander != null) {
						Message msg = new Message();
						msg.what = 0;
						m_hander.sendMessage(msg);
					}
					m_nTabIndex = 0;
					showTabIndex(m_nTabIndex);
				}
				else
				{
					if(m_hander != null) {
						Message msg = new Message();
						// what -1 with obj "0" tells the Handler that the already-selected tab 0
						// was tapped again, as opposed to what 0 for switching to it.
						msg.what = -1;
						msg.obj = "0";
						m_hander.sendMessage(msg);
					}
					
					// already on the dial tab: toggle the keypad
					m_hideKeyPad = !m_hideKeyPad;
					showTabIndex(m_nTabIndex);
					// Any exception here is dropped, including a NullPointerException if
					// DialActivity.instance is null. The bar's own state has already changed by
					// then.
					try{
						if(m_hideKeyPad){
							DialActivity.instance.ShowKeypad(true);
						}
						else{
							DialActivity.instance.ShowKeypad(false);
						}
					}
					catch(Exception e){
						
					}
				}
			}
		});
		
		// One listener serves both the dial button and its layout. Unlike the other tabs it always
		// consumes the event, even when tab 0 is selected, so a second tap reaches the toggle
		// branch.
		OnTouchListener otl0 = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(!m_hideKeyPad){
						m_btnDial.setBackgroundResource(  R.drawable.ic_menu_keypad_show);
					}
					else{
						m_btnDial.setBackgroundResource(  R.drawable.ic_menu_keypad_hide);
					}
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					if(!m_hideKeyPad){
						m_btnDial.setBackgroundResource(  R.drawable.ic_menu_keypad_show);
					}
					else{
						m_btnDial.setBackgroundResource(  R.drawable.ic_menu_keypad_hide);
					}
					// For example, from tab 2, lifting sends what 0 and selects tab 0. Lifting
					// again sends what -1, flips m_hideKeyPad from true to false, and calls
					// ShowKeypad(false).
					if(m_nTabIndex != 0){
						if(m_hander != null) {
							Message msg = new Message();
							msg.what = 0;
							m_hander.sendMessage(msg);
						}
						m_nTabIndex = 0;
						showTabIndex(m_nTabIndex);
					}
					else{
						if(m_hander != null) {
							Message msg = new Message();
							msg.what = -1;
							msg.obj = "0";
							m_hander.sendMessage(msg);
						}
						
						m_hideKeyPad = !m_hideKeyPad;
						showTabIndex(m_nTabIndex);
	
						try{
							if(m_hideKeyPad){
								DialActivity.instance.ShowKeypad(true);
							}
							else{
								DialActivity.instance.ShowKeypad(false);
							}
						}
						catch(Exception e){
							
						}
					}
				}
				// Actions other than DOWN and UP are consumed with no change.
				return true;
			}
		};
		m_btnDial.setOnTouchListener(otl0); 
		m_lyDial.setOnTouchListener(otl0); 		
		
		m_tvCallrec.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(m_nTabIndex != 1){
					if(m_hander != null) {
						Message msg = new Message();
						msg.what = 1;
						m_hander.sendMessage(msg);
					}
					m_nTabIndex = 1;
					showTabIndex(m_nTabIndex);
				}					
			}
		});
		
		OnTouchListener otl1 = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
				// For the selected tab the event is left unconsumed, so the view's own handling
				// runs and no message is sent.
				if(m_nTabIndex == 1)
					return false;
				        
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	            	// DOWN shows the highlighted drawable as press feedback. UP sets it again just
	            	// before showTabIndex repaints every tab.
	            	m_btnCallrec.setBackgroundResource(  R.drawable.ic_menu_callrec_h);
	            } 
	            else if(event.getAction() == MotionEvent.ACTION_UP) {
	            	m_btnCallrec.setBackgroundResource(  R.drawable.ic_menu_callrec_h);
	            	
					if(m_hander != null) {
						Message msg = new Message();
						msg.what = 1;
						m_hander.sendMessage(msg);
					}
					m_nTabIndex = 1;
					showTabIndex(m_nTabIndex);
	            }  
	            return true;  
			}
		};  
		m_btnCallrec.setOnTouchListener(otl1);
		// The button and its layout share one listener, so a touch on either selects tab 1.
		m_lyCallrec.setOnTouchListener(otl1);			
	      
		m_tvContact.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(m_nTabIndex != 2){
					if(m_hander != null) {
						Message msg = new Message();
						msg.what = 2;
						m_hander.sendMessage(msg);
					}
					m_nTabIndex = 2;
					showTabIndex(m_nTabIndex);
				}
			}
		});
		
		OnTouchListener otl2 = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
			
				// Same guard as tab 1: touching the selected tab 2 sends nothing.
				if(m_nTabIndex == 2)
					return false;
		        
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	            	m_btnContact.setBackgroundResource(  R.drawable.ic_menu_contact_h);
	            } 
	            else if(event.getAction() == MotionEvent.ACTION_UP) {
	            	m_btnContact.setBackgroundResource(  R.drawable.ic_menu_contact_h);
	            	
					if(m_hander != null) {
						Message msg = new Message();
						msg.what = 2;
						m_hander.sendMessage(msg);
					}
					m_nTabIndex = 2;
					showTabIndex(m_nTabIndex);
	            }  
	            return true;  
			}
		};  
		m_btnContact.setOnTouchListener(otl2);
		m_lyContact.setOnTouchListener(otl2);			
      
		m_tvFamily.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(m_nTabIndex != 3){
					if(m_hander != null) {
						Message msg = new Message();
						msg.what = 3;
						m_hander.sendMessage(msg);
					}
					m_nTabIndex = 3;
					showTabIndex(m_nTabIndex);
				}
			}
		});
		
		OnTouchListener otl3 = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
				// Same guard for tab 3.
				if(m_nTabIndex == 3)
					return false;
	            
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	            	m_btnFamily.setBackgroundResource(  R.drawable.ic_menu_charge_h);
	            } 
	            else if(event.getAction() == MotionEvent.ACTION_UP) {
	            	m_btnFamily.setBackgroundResource(  R.drawable.ic_menu_charge_h);
	            	
					if(m_hander != null) {
						Message msg = new Message();
						msg.what = 3;
						m_hander.sendMessage(msg);
					}
					m_nTabIndex = 3;
					showTabIndex(m_nTabIndex);
	            }  
	            return true;  
			}
		};  
		m_btnFamily.setOnTouchListener(otl3);
		m_lyFamily.setOnTouchListener(otl3);			
		
		m_tvSetting.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// the same 400 ms after m_disableTick as the touch path below
				if(m_nTabIndex != 4 && System.currentTimeMillis() - m_disableTick >= 400){
					// The click path applies both guards before sending what 4, so a blocked click
					// leaves the index unchanged.
					if(m_hander != null) {
						Message msg = new Message();
						msg.what = 4;
						m_hander.sendMessage(msg);
					}
					m_nTabIndex = 4;
					showTabIndex(m_nTabIndex);
				}
			}
		});
		
		OnTouchListener otl4 = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
				if(m_nTabIndex == 4)
					return false;
							
				// ignore touches within 400 ms of m_disableTick
				long lTick = System.currentTimeMillis();
				// For example, with m_disableTick at 10000 and a clock of 10250, the gap of 250 is
				// under 400 and the touch is refused. From 10400 on it passes.
				if(lTick - m_disableTick < 400)
				{
					return false;
				}
							
	            // This is reached only when tab 4 is not selected and the 400 ms window has
	            // passed.
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	            	m_btnSetting.setBackgroundResource(  R.drawable.ic_menu_gift_h);
	            } 
	            else if(event.getAction() == MotionEvent.ACTION_UP) {
	            	m_btnSetting.setBackgroundResource(  R.drawable.ic_menu_gift_h);
	            	
					if(m_hander != null) {
						Message msg = new Message();
						msg.what = 4;
						m_hander.sendMessage(msg);
					}
					m_nTabIndex = 4;
					showTabIndex(m_nTabIndex);
	            }

	            return true;  
			}
		};  
		m_btnSetting.setOnTouchListener(otl4);
		m_lySetting.setOnTouchListener(otl4);			
	}
	
	/**
	 * Resets the four non-dial buttons and every indicator, then highlights the chosen index. The
	 * dial button is set last because its drawable depends on the index and on m_hideKeyPad. Any
	 * index outside 0 to 4, such as -1, leaves every tab normal and the dial button at
	 * ic_menu_dial_n. Needs bindLinearLayout to have run.
	 */
	public void showTabIndex(int index)
	{
		m_btnCallrec.setBackgroundResource(  R.drawable.ic_menu_callrec_n);
		m_btnContact.setBackgroundResource(  R.drawable.ic_menu_contact_n);
		m_btnFamily.setBackgroundResource(  R.drawable.ic_menu_charge_n);
		m_btnSetting.setBackgroundResource(  R.drawable.ic_menu_gift_n);
		
		m_ivDial.setVisibility(View.INVISIBLE);
		m_ivCallrec.setVisibility(View.INVISIBLE);
		m_ivContact.setVisibility(View.INVISIBLE);
		m_ivFamily.setVisibility(View.INVISIBLE);
		m_ivSetting.setVisibility(View.INVISIBLE);

		switch(index)
		{
		case 0:
			m_ivDial.setVisibility(View.VISIBLE);
			break;
		case 1:
			m_btnCallrec.setBackgroundResource(  R.drawable.ic_menu_callrec_h);
			m_ivCallrec.setVisibility(View.VISIBLE);
			break;
		case 2:
			m_btnContact.setBackgroundResource(  R.drawable.ic_menu_contact_h);
			m_ivContact.setVisibility(View.VISIBLE);
			break;
		case 3:
			m_btnFamily.setBackgroundResource(  R.drawable.ic_menu_charge_h);
			m_ivFamily.setVisibility(View.VISIBLE);
			break;
		case 4:
			m_btnSetting.setBackgroundResource(  R.drawable.ic_menu_gift_h);
			m_ivSetting.setVisibility(View.VISIBLE);
			break;
		}
		
		// With tab 0 selected, a false m_hideKeyPad shows ic_menu_keypad_show and a true one shows
		// ic_menu_keypad_hide.
		if(index == 0){
			if(!m_hideKeyPad){
				m_btnDial.setBackgroundResource(  R.drawable.ic_menu_keypad_show);
			}
			else{
				m_btnDial.setBackgroundResource(  R.drawable.ic_menu_keypad_hide);
			}
		}
		else
		{
			m_btnDial.setBackgroundResource(  R.drawable.ic_menu_dial_n);
		}
		
	}

	/**
	 * Public and static; no code in this class writes it. At its initial 0 the 400 ms checks pass,
	 * because the current clock is far past 400.
	 */
	public static long m_disableTick = 0;
}
