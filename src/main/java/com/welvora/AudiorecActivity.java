/*
 * Lists call recordings found in a fixed folder on external storage, newest first, and lets the
 * user play or delete the selected one. ListAdapter parses each file name into an AudioInfo. A row
 * click records its position in m_selectItem and shows that row's play and delete tools. Playing
 * starts RecordPlayer and opens a dialog whose timer and seek bar advance on MSG_AUDIOREC_TIMER
 * messages to m_handerSelf, and MSG_AUDIOREC_STOP closes it after a short delay. A settings dialog
 * toggles the auto-record flag kept in LocalData, and closing the play dialog, changing selection,
 * deleting or destroying the screen each stop playback.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvora.tool.ContactList;
import com.welvora.tool.LocalData;
import com.welvora.tool.Utilis;
import com.welvora.voip.RecordPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AudiorecActivity extends Activity {
	
	private ListView m_listView;
	private ListAdapter m_adapter;
	/**
	 * Row view last highlighted, kept so the next click can restore its stripe color and hide its
	 * tools.
	 */
	private View m_prevSelView = null;
	/**
	 * Adapter position of the selected row, or -1 when none; play and delete act on this position,
	 * and getView uses it to redraw the highlight.
	 */
	private int m_selectItem = -1;
	private RecordPlayer m_player = null;
	/**
	 * Background of the selected row; other rows alternate white at odd positions and a light tint
	 * at even ones.
	 */
	private int m_selectColor = 0xffeeffee;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_audiorec);
		MyApplication.getApp().addActivity(this);
		
		m_player = new RecordPlayer(m_handerSelf);
		
		m_listView = (ListView) findViewById(R.id.listView);
		m_listView.setCacheColorHint(0);
		View view = LayoutInflater.from(this).inflate(R.layout.view_empty, null);
		// The footer is added as not selectable, so clicks on it do not reach the item listener.
		m_listView.addFooterView(view, null, false);

		// 列表点击事件
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 
				// 先把前一个选择的背后色恢复
				if (m_prevSelView != null)
				{
					// Parity of the old position picks the stripe color getView would give it,
					// e.g. old position 3 goes back to white and 2 to the tint.
					int n = m_selectItem;
					try {
						if (n % 2 == 1)
							m_prevSelView.setBackgroundColor(0xffffffff);
						else
							m_prevSelView.setBackgroundColor(0xfffafffa); 
						
						LinearLayout layoutTool = (LinearLayout) m_prevSelView.findViewById(R.id.layoutTool);
						layoutTool.setVisibility(View.GONE);
					} catch(Exception ex) {
					}
				}
                
				LinearLayout layoutTool = (LinearLayout) view.findViewById(R.id.layoutTool);
				layoutTool.setVisibility(View.VISIBLE);
		
				m_prevSelView = view;
				view.setBackgroundColor(m_selectColor);
				// Only a change of row stops playback; clicking the already selected row again
				// leaves it playing.
				if (m_selectItem != position)
					m_player.stop();
				m_selectItem = position;
				m_listView.invalidate();
			}
		});
		
		m_adapter = new ListAdapter(this);
		// The list is loaded once here and reloaded from disk only after a delete.
		m_adapter.updateFileList();
		m_listView.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
		
		// 返回
		LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// 设置
		ImageButton btnRight = (ImageButton) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				showSettingDlg();
			}
		});
	}
	
	public void showSettingDlg()
	{
		final Dialog dlg = new Dialog(this, R.style.MessageBox);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCanceledOnTouchOutside(false);
		
		View view = LayoutInflater.from(AudiorecActivity.this).inflate(R.layout.dlg_audiorec_setting, null, false);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		// Auto-record is stored as an int with 1 meaning on; each toggle is written at once, so
		// the OK button only closes the dialog.
		checkBox.setChecked(LocalData.getInstance(AudiorecActivity.this).getAutoRecord(this) == 1);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				LocalData.getInstance(AudiorecActivity.this).setAutoRecord(AudiorecActivity.this, isChecked ? 1 : 0);
			}
		});
		
		Button btn = (Button) view.findViewById(R.id.btnOk);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		
		dlg.setContentView(view);
		dlg.show();
	}
	
	/**
	 * Non-null only while the play dialog is open; m_dlgTimer is the 1-based second on show and
	 * m_dlgSeconds the estimated length.
	 */
	private Dialog m_dlgPlay = null;
	private long m_dlgTimer = 1;
	private long m_dlgSeconds = 0;
	/**
	 * Called right after m_player.play starts a file; it resets the counter to 1, so the label
	 * starts at one of the total seconds and the seek bar at 0.
	 */
	public void showPlayDlg(String title, String msg, long seconds)
	{
		m_dlgPlay = new Dialog(this, R.style.MessageBox);
		m_dlgPlay.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dlgTimer = 1;
		m_dlgSeconds = seconds;
		m_dlgPlay.setCanceledOnTouchOutside(false);
		
		View view = LayoutInflater.from(AudiorecActivity.this).inflate(R.layout.dlg_audiorec_play, null, false);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		// The bar counts whole seconds, so its progress tracks m_dlgTimer minus one.
		seekBar.setMax((int)m_dlgSeconds);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
                System.out.println("seek progress=" + seekBar.getProgress());
                try
                {
                    // Resyncs the shown second to the drop point and seeks by percent, e.g. 40
                    // seconds and drop at 10 give timer 11 and 25 percent; the guard skips
                    // dividing by zero for files under 16000 bytes.
                    m_dlgTimer = seekBar.getProgress() + 1;
                    if (m_dlgSeconds > 0)
                        m_player.gotoPercent(seekBar.getProgress() * 100 / m_dlgSeconds);
                } catch(Exception ex) {
                }
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		
		Button btn = (Button) view.findViewById(R.id.btnOk);
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		TextView tvMsg = (TextView) view.findViewById(R.id.tvMsg);
		tvMsg.setText(msg);
		final TextView tvTimer = (TextView) view.findViewById(R.id.tvTimer);
		tvTimer.setText(m_dlgTimer + "/" + seconds + "秒");
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() below also fires the cancel listener, which stops the player again and
				// clears m_dlgPlay.
				m_player.stop();
				m_dlgPlay.cancel();
				m_dlgPlay = null;
			}
		});
		
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        Animation am = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        am.setInterpolator(new LinearInterpolator());
        // One full turn every 10 seconds, repeating without end while the dialog is shown.
        am.setDuration(10000);
        am.setRepeatCount(-1);
        imageView.setAnimation(am);
        am.startNow(); 
		
		m_dlgPlay.setContentView(view);
		// Runs for the OK button, the back key and the delayed close after playback ends, so
		// stopping and clearing the field are done here.
		m_dlgPlay.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				System.out.println("Play audio rec , canceled");
				m_player.stop();
				m_dlgPlay = null;
			}
		});
		m_dlgPlay.show();
	}
	
	@Override
	public void onDestroy() {
		MyApplication.getApp().removeActivity(this);
		m_player.stop();
		if (m_dlgPlay != null) {
			// dismiss does not fire the cancel listener, so the field is cleared here by hand.
			m_dlgPlay.dismiss();
			m_dlgPlay = null;
		}
		super.onDestroy();
	}
	
	/**
	 * This field is set when the object is built, before onCreate, so the RecordPlayer gets a
	 * handler that is not null. MSG_AUDIOREC_TIMER and MSG_AUDIOREC_STOP are handled as progress
	 * and finish; the handler posts 4097 to itself.
	 */
	private Handler	m_handerSelf = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what)
			{
				// playback finished: close the dialog shortly after
				case RecordPlayer.MSG_AUDIOREC_STOP:
					// Closing is deferred 300 ms by posting message 4097 to this same handler.
					m_handerSelf.sendEmptyMessageDelayed(4097, 300);
					break;
	
				case 4097:
				{
					if (m_dlgPlay != null)
						m_dlgPlay.cancel();
					m_dlgPlay = null;
				}
				break;
					
				// playback progress tick
				case RecordPlayer.MSG_AUDIOREC_TIMER:
				{
					// The count rises even with no dialog open. With 3 seconds, ticks show 2 of 3
					// and then 3 of 3. A fourth tick sets 4, so the label stays at 3 of 3 and the
					// progress of 3 equals the bar's max.
					m_dlgTimer ++;
					if (m_dlgPlay != null)
					{
						SeekBar seekBar = (SeekBar) m_dlgPlay.findViewById(R.id.seekBar);
						if (m_dlgTimer<= m_dlgSeconds)
						{
							TextView tvTimer = (TextView) m_dlgPlay.findViewById(R.id.tvTimer);
							tvTimer.setText(m_dlgTimer + "/" + m_dlgSeconds + "秒");
						}
						seekBar.setProgress((int)(m_dlgTimer-1));
					}
				}
				break;
				
			}
			super.handleMessage(msg);
		}
	};
	
	private class ListAdapter extends BaseAdapter {

		private ArrayList<AudioInfo>	adapterArrayList = new ArrayList<AudioInfo>();
		private Context				m_context;

		public ListAdapter(Context context) {
			m_context = context;
		}
		
		public ArrayList<AudioInfo> getContactList() {
			return adapterArrayList;
		}
		
		public void updateFileList()
		{
			// Fixed folder; its length is cut from each path below to leave the bare file name.
			String root = "/sdcard/kbvoice/record/";
			File dir = new File(root);
			adapterArrayList.clear();
			if (dir.exists())
			{
				File[] list = dir.listFiles();
				if (list != null)
				{
					for (int i=0; i<list.length; i++)
					{
						File f = list[i];
						String n = f.getPath();
						n = n.substring(root.length());
						// file name: <time>_<number>.<ext>
						int idx = n.indexOf('_');
						int dot = n.indexOf('.');
						// A name needs a non-empty part before the first underscore and a first
						// dot after it, e.g. "1500_123.ext" gives idx 4 and dot 8, time "1500" and
						// number "123"; other files are skipped.
						if (idx > 0 && dot > idx)
						{
							AudioInfo info = new AudioInfo();
							info.path = f.getPath();
							
	    					String time = n.substring(0, idx);
	    					info.calledNumber = n.substring(idx+1, dot);
	    					SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    					// The time part is read as epoch milliseconds and formatted in the
	    					// device's default time zone.
	    					info.date = sfd.format(new Date(Long.parseLong(time)));
	    					info.path = f.getPath();
	    					// The display name comes from the contact lookup by the called number.
	    					info.showName = ContactList.getContactName(info.calledNumber);
	    					adapterArrayList.add(info);
						}
					}
				}
			}
			
			// Sorts on the formatted date string; its fixed-width, year-first fields make string
			// order match time order, so o2 before o1 puts the newest first.
			Collections.sort(adapterArrayList, new Comparator<AudioInfo>()
			{
				@Override
				public int compare(AudioInfo o1, AudioInfo o2) {
					return o2.date.compareTo(o1.date);
				}
			});
		}

		@Override
		public int getCount() {
			return adapterArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return adapterArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Listeners are attached only when a row is inflated and act on m_selectItem rather than
		 * the row's own position, so play and delete target the highlighted row whose tools are
		 * visible.
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			LayoutInflater layoutInflater;
			ViewItem viewitem;
			if (convertView == null) {
				layoutInflater = (LayoutInflater) m_context.getSystemService(LAYOUT_INFLATER_SERVICE); 
				convertView = layoutInflater.inflate(R.layout.list_item_audiorec, null, false);
				viewitem = new ViewItem();
				viewitem.tvName = (TextView) convertView.findViewById(R.id.tvName);
				viewitem.tvDetail = (TextView) convertView.findViewById(R.id.tvDetail);
				viewitem.tvSeconds = (TextView) convertView.findViewById(R.id.tvSeconds);
				viewitem.tvPlay = (TextView) convertView.findViewById(R.id.tvPlay);
				
				viewitem.ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);
				viewitem.layoutTool = (LinearLayout) convertView.findViewById(R.id.layoutTool);
				
				viewitem.layoutPlay = (RelativeLayout) convertView.findViewById(R.id.layoutPlay);
				viewitem.layoutDelete = (RelativeLayout) convertView.findViewById(R.id.layoutDelete);
				
				convertView.setTag(viewitem);
				
				viewitem.layoutPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (m_selectItem != -1)
						{
							AudioInfo info = (AudioInfo) m_adapter.getItem(m_selectItem);
							m_player.play(info.path);
							File f = new File(info.path);
							// Length is estimated at 16000 bytes per second, e.g. a 48000-byte
							// file gives 3 seconds; the row label uses the same rule.
							long seconds = f.length() / 16000;
							showPlayDlg("播放录音", info.showName, seconds);
						}
					}
				});

				viewitem.layoutDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (m_selectItem != -1)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(AudiorecActivity.this);
			                builder.setMessage("确定要删除录音?")
			                       .setTitle("温馨提示")
			                       .setCancelable(true)
			                       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                           public void onClick(DialogInterface dialog, int id) {
			                        	   // Playback stops before the file is removed; the list
			                        	   // is then rebuilt from disk and the selection cleared,
			                        	   // because positions shift after a delete.
			                        	   m_player.stop();
											AudioInfo info = (AudioInfo) m_adapter.getItem(m_selectItem);
											File f = new File(info.path);
											if (f.exists())
												f.delete();
											
											m_adapter.updateFileList();
											m_adapter.notifyDataSetChanged();
										
											m_selectItem = -1;
			                           }
			                       })
			                       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			                           public void onClick(DialogInterface dialog, int id) {
			                           }
			                       });
			                AlertDialog alert = builder.create();
			                alert.show();
						}
					}
				});
			} else {
				viewitem = (ViewItem) convertView.getTag();
			}
			
			AudioInfo search = adapterArrayList.get(position);
			// Rows are numbered from 1 ahead of the name.
			viewitem.tvName.setText((position + 1) + "、" + search.showName);
			
			File f = new File(search.path);
			viewitem.tvDetail.setText(search.date);
			long seconds = f.length() / 16000;
			viewitem.tvSeconds.setText(Utilis.secondsToStr2((int)seconds));
			
			// Each bound row resets its tools and color, since a reused view may still carry the
			// state of the row it showed before.
			viewitem.layoutTool.setVisibility(View.GONE);
			if (m_selectItem == position)
			{
				viewitem.layoutTool.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(m_selectColor);
			} else {
				viewitem.layoutTool.setVisibility(View.GONE);
				if (position % 2 == 1)
					convertView.setBackgroundColor(0xffffffff);
				else
					convertView.setBackgroundColor(0xfffafffa);
			}

			return convertView;
		}

		public class ViewItem {
			public TextView tvName, tvDetail, tvSeconds;
			public TextView tvPlay;
			public ImageView ivPlay;
			public LinearLayout layoutTool;
			public RelativeLayout layoutPlay, layoutDelete;
		}
	}
	
	public class AudioInfo
	{
		String showName;
		String path;
		String calledNumber;
		String date;
	}
}
