/*
 * Runs as a background Android service that keeps a static handle to itself, listens for
 * connectivity, contact and call-log changes, and drives a once-per-second timer. A worker thread
 * reads voice-server entries from XML text, either cached in LocalData or fetched through WebApi,
 * and probes each one over UDP five times. It passes the chosen server to a main-thread handler,
 * which stores its address and port in LocalData. The timer reloads the user account while no user
 * name is set and, on a new day of the month, starts a thread that fetches a notice and shows it
 * as a notification. onCreate registers the listeners and timer, and onDestroy releases them.
 */
package com.welvora;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.welvora.tool.CallRecord;
import com.welvora.tool.ConnectionChangeReceiver;
import com.welvora.tool.ContactList;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneService extends Service {
	/**
	 * One parsed server entry. pingTime adds up round-trip milliseconds over all rounds and
	 * pingCount counts probes, so pingTime divided by pingCount gives the average.
	 */
	public class VoipServerInfo {
		public String name = "";
		public String ip = "";
		public InetAddress inetAddress = null;
		public int port = 0;
		public int pingTime = 0;
		public int pingCount = 0;
	}

	/**
	 * Returned by getSectionValue. retval holds the text between the tags, and pos is the index
	 * just past the end tag, or -1 when no section was found, which ends the caller's loop.
	 */
	public class Result {
		public String retval = "";
		public int pos = -1;

		public Result() {
			pos = -1;
			retval = "";
		}
	}

	public class PingPacket {
		/**
		 * Ten-byte probe layout: byte 0 is the server index, byte 1 the round index, and bytes 2
		 * to 9 the send time in milliseconds, big-endian.
		 */
		public byte[] packet = new byte[10];

		// 以大端序写入 data[begin, end)
		private void setLong(long n, byte[] data, int begin, int end) {
			for (int i = end - 1; i >= begin; i--) {
				// For negative n the remainder is negative, but the byte cast keeps the same low
				// eight bits, so each stored byte equals n & 0xFF.
				data[i] = (byte) (n % 256);
				n >>= 8;
			}
		}

		private void setInt(int n, byte[] data, int begin, int end) {
			this.setLong(n, data, begin, end);
		}

		private int getInt(byte[] data, int begin, int end) {
			return (int) this.getLong(data, begin, end);
		}

		private long getLong(byte[] data, int begin, int end) {
			long n = 0;
			while (begin < end) {
				n <<= 8;
				// Masking with 0xFF stops sign extension of bytes above 127; for example, bytes
				// 0x01, 0xF4 give 1*256 + 244 = 500.
				n += data[begin] & 0xFF;
				begin++;
			}

			return n;
		}

		public void setServerIndex(int n) {
			packet[0] = (byte) (n);
		}

		public int getServerIndex() {
			// Returns the signed byte, so indexes 0 to 127 read back unchanged and 128 reads back
			// as -128.
			return packet[0];
		}

		public void setPacketIndex(int n) {
			packet[1] = (byte) (n);
		}

		public int getPacketIndex() {
			return packet[1];
		}

		public void setTimeStamp(long n) {
			this.setLong(n, packet, 2, 10);
		}

		public long getTimeStamp() {
			return this.getLong(packet, 2, 10);
		}
	}

	public static PhoneService instance = null;

	private boolean m_loadingVoipserver = false;
	public ArrayList<VoipServerInfo> m_serverList=null;

	private Timer m_timerJob = null;
	private int m_timerIndex = 0;

	/**
	 * Clears instance even when no service was running, so isServiceRun reports false at once.
	 */
	public static void stopService() {
		if (instance != null) {
			instance.stopSelf();
		}
		instance = null;
	}

	public static boolean isServiceRun() {
		return instance != null;
	}

	// 下面是本地服务代码

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Finds the first startTag at or after nStart, then the first endTag after it. For example,
	 * src "<a>x</a><a>y</a>" with nStart 0 gives retval "x" and pos 8; a second call from 8 gives
	 * "y" and pos 16. A null src or a missing tag leaves retval "" and pos -1.
	 */
	public Result getSectionValue(String src, String startTag, String endTag, int nStart) {

		Result ret = new Result();
		if (src != null) {

			int startIndex = src.indexOf(startTag, nStart);
			int len = startTag.length();
			if (startIndex > -1) {
				int endIndex = src.indexOf(endTag, startIndex + len);
				// The end search starts after the start tag, so a found endIndex is always
				// greater; in effect this tests only whether endTag was found.
				if (endIndex > startIndex) {
					ret.retval = src.substring(startIndex + len, endIndex);
					ret.pos = endIndex + endTag.length();
				}
			}
		}
		return ret;
	}

	public boolean isLoadingVoipserver() {
		return m_loadingVoipserver;
	}

	// 开启新线程加载服务器地址
	public void loadVoipServer(final boolean bRefresh) {
		System.out.println("------------ loadVoipServer ---------");
		// Lets only one loading thread start at a time; the thread clears the flag when it
		// finishes.
		if (m_loadingVoipserver == false) {
			m_loadingVoipserver = true;
			new Thread() {
				public void run() {
					try {
						// 优先从本地获取
						String xml;
						// With bRefresh, the cache is used only if it is non-empty and younger
						// than two hours (7,200,000 ms); otherwise the text is fetched again and
						// the time is stamped only on a non-empty reply. Without bRefresh, any
						// cached text is used whatever its age.
						if (bRefresh) {
							xml = LocalData.getInstance(instance).getServerConfig(instance);
							long tick = LocalData.getInstance(instance).getServerConfigTime(instance);
							long now = System.currentTimeMillis();
							if ("".equals(xml) || (now - tick) > 2 * 60 * 60 * 1000) {
								// 本地没有地址列表或已超过2小时,重新从远程服务器获取地址
								WebApi wi = new WebApi();
								xml = wi.GetVoipServer("skyphone");
								if ("".equals(xml) == false) {
									LocalData.getInstance(instance).setServerConfigTime(instance, now);
								}
							}
							// Stores whichever non-empty text is in hand, whether fetched or read
							// from the cache.
							if ("".equals(xml) == false) {
								LocalData.getInstance(instance).setServerConfig(instance, xml);
							}
						} else {
							xml = LocalData.getInstance(instance).getServerConfig(instance);
							if ("".equals(xml)) {
								WebApi wi = new WebApi();
								xml = wi.GetVoipServer("skyphone");
								if ("".equals(xml) == false) {
									LocalData.getInstance(instance).setServerConfig(instance, xml);
								}

							}
						}

						int nStart = 0;
						Result ret;
						ArrayList<VoipServerInfo> serverList = new ArrayList<VoipServerInfo>();
						// nStart moves past each end tag, so each call finds the next server
						// block. The inner catch skips an entry whose ip does not resolve or whose
						// port is not a number.
						while (true) {
							ret = getSectionValue(xml, "<server>", "</server>", nStart);
							if (ret.pos == -1)
								break;
							try {
								VoipServerInfo serverInfo = new VoipServerInfo();
								String server = ret.retval;
								Result temp = getSectionValue(server, "<name>", "</name>", 0);
								serverInfo.name = temp.retval;

								temp = getSectionValue(server, "<ip>", "</ip>", 0);
								serverInfo.ip = temp.retval;
								serverInfo.inetAddress = InetAddress.getByName(serverInfo.ip);

								temp = getSectionValue(server, "<port>", "</port>", 0);
								serverInfo.port = Integer.parseInt(temp.retval);

								serverList.add(serverInfo);
							} catch (Exception e) {
							}
							nStart = ret.pos;
						}
						if (serverList.size() > 0) {
							// 随机选择一个服务器作为默认地址
							Random rand = new Random(System.currentTimeMillis());
							int serverIndx = rand.nextInt(serverList.size());

							VoipServerInfo serverInfo = serverList.get(serverIndx);

							try {
								Message msg = new Message();
								msg.obj = serverInfo;
								msg.what = 0;
								m_handerPing.sendMessage(msg);
							} catch (Exception e) {
							}

							DatagramSocket pingSocket = null;

							try {
								pingSocket = new DatagramSocket();
								// When a receive times out it throws; the catch below handles it,
								// and pingTime keeps 2000 as the result for that probe.
								pingSocket.setSoTimeout(2000);
							} catch (SocketException e) {
								e.printStackTrace();
							}

							PingPacket sendData = new PingPacket();
							PingPacket recvData = new PingPacket();
							// 测5次
							for (int i = 0; i < 5; i++) {
								long startTick = System.currentTimeMillis();
								for (int indx = 0; indx < serverList.size(); indx++) {

									serverInfo = serverList.get(indx);
									serverInfo.pingCount++;

									sendData.setPacketIndex(i);
									sendData.setServerIndex(indx);
									sendData.setTimeStamp(System.currentTimeMillis());
									// Probes go to the port one above the configured port of each
									// server.
									DatagramPacket sendPacket = new DatagramPacket(sendData.packet, 10, serverInfo.inetAddress, serverInfo.port + 1);

									try {
										pingSocket.send(sendPacket);
									} catch (IOException e) {
										e.printStackTrace();
									}

									long pingTime = 2000;
									try {
										// Reads until a reply carries this round's and this
										// server's indexes, so late replies to earlier probes are
										// dropped. The reply echoes the sender's own timestamp, so
										// now minus that value is the round trip.
										while (true) {
											DatagramPacket recvPacket = new DatagramPacket(recvData.packet, 10);
											pingSocket.receive(recvPacket);
											long now = System.currentTimeMillis();
											if ((recvData.getPacketIndex() == i) && (recvData.getServerIndex() == indx)) {
												pingTime = now - recvData.getTimeStamp();
												break;
											} else {
												System.out.println("Recv wrong packet!");
											}
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
									// After five rounds pingTime holds the sum of five results and
									// pingCount is 5; for example, 40, 60, 50, 2000 and 50 sum to
									// 2200, an average of 440.
									serverInfo.pingTime = (int) (serverInfo.pingTime + pingTime);

								}
								{
									// 每轮测试至少间隔300毫秒
									long timeUsed = System.currentTimeMillis() - startTick;
									// For example, a round that used 120 ms sleeps 180 ms more.
									if (timeUsed < 300) {
										try {
											Thread.sleep(300 - timeUsed, 0);
										} catch (Exception e) {
										}
									}
								}

							}
							// 找到最快的一个服务器
							int fastServerIndex = 0;
							// Server 0 is the fallback, and the strict less-than keeps the lowest
							// index among equal averages.
							float fastPing = 5000.0f;
							for (int indx = 0; indx < serverList.size(); indx++) {

								serverInfo = serverList.get(indx);
								float ping = (float) serverInfo.pingTime / serverInfo.pingCount;
								System.out.println("## " + serverInfo.name + ":" + serverInfo.port + ": ping=" + ping);
								if (ping < fastPing) {
									fastServerIndex = indx;
									fastPing = ping;
								}
							}
							{
								// finish the search
								serverInfo = serverList.get(fastServerIndex);
								// Publishes the winner's average to a static field that other code
								// can read.
								ConnectionChangeReceiver.PingValue = (float) serverInfo.pingTime / serverInfo.pingCount;
								System.out.println("##Fast server:  ping=" + ConnectionChangeReceiver.PingValue);

								try {
									Message msg = new Message();
									msg.obj = serverInfo;
									msg.what = 0;
									m_handerPing.sendMessage(msg);
								} catch (Exception e) {
								}

							}

							try {
								pingSocket.close();
							} catch (Exception e) {
							}
							// The list is published only after all probing is done.
							m_serverList = serverList;
						} else {
							// Sent when no entry was parsed, which includes empty XML text.
							m_handerPing.sendEmptyMessage(1);
						}
					} catch (Exception e) {
					}
					// Runs after the outer catch too, so a later call can always start a new load.
					m_loadingVoipserver = false;
				}
			}.start();
		}
	}

	private ConnectionChangeReceiver mNetworkStateReceiver = new ConnectionChangeReceiver();

	/**
	 * A Handler built without a Looper binds to the thread that creates the service, so onChange
	 * runs on that thread's looper.
	 */
	public ContentObserver mObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			System.out.println("observer find contact change");
			try {
				ContactList.refreshList(TabActivity.getInstance());
				ContactList.onChange();
			} catch (Exception e) {
			}
		}
	};

	private ContentObserver mCallLogObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			System.out.println("observer find call record change");
			CallRecord.refreshRecord(TabActivity.getInstance());
			CallRecord.onChange();
		}
	};

	/**
	 * Messages from the loading thread are handled here on the service's thread. what 0 stores the
	 * server's ip passed through WebApi.EncryptT, plus its port; what 1 stores fixed fallback
	 * values.
	 */
	private Handler m_handerPing = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 0) {
					// 写入选中服务器的地址
					VoipServerInfo serverInfo = (VoipServerInfo) msg.obj;
					WebApi wi = new WebApi();
					LocalData.getInstance(PhoneService.this).setDefaultServerIp(PhoneService.this, wi.EncryptT(serverInfo.ip));
					LocalData.getInstance(PhoneService.this).setDefaultServerPort(PhoneService.this, serverInfo.port);
					System.out.println("Write default server ip by fast server");
				}
				if (msg.what == 1) {
					// 没有获取到服务器地址,使用默认地址
					LocalData.getInstance(PhoneService.this).setDefaultServerIp(PhoneService.this, "9c7d6d76cd5f299fd49e05af1c1cc5a68469a619aa04c146");
					LocalData.getInstance(PhoneService.this).setDefaultServerPort(PhoneService.this, 53);
					System.out.println("Write default server ip by default ip");
				}
			} catch (Exception e) {
			}

		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first, because the timer task and the loading thread read instance.
		instance = this;
		LocalData.getInstance(this).setPingFlag(this, 0);

		// 监听网络状态变化
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, filter);
		// 监听通信录变化
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
		// 监听通话记录变化
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mCallLogObserver);

		// Keeps a second timer from being created.
		if (m_timerJob == null) {
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					// While no user is logged in, the counter is forced to 280 on every tick, so
					// the notice check below never fires. After login it climbs from 281 and first
					// reaches 1000 after 719 ticks, about twelve minutes later.
					if ((UserInfo.userName == null) || "".equals(UserInfo.userName)) {
						// 用户未登录,重新加载账户
						m_timerIndex = 280;
						try {
							LocalData.getInstance(instance).loadUserAccount(instance);
						} catch (Exception e) {

						}
					}

					// Runs on ticks 0, 1000, 2000 and so on, about every 16.7 minutes; comparing
					// only the day of the month limits the notice fetch to one per recorded day.
					if (m_timerIndex % 1000 == 0) {
						Calendar c = Calendar.getInstance();
						int date = c.get(Calendar.DAY_OF_MONTH);
						if (date != LocalData.getInstance(PhoneService.this).GetNoticeDay(PhoneService.this)) {
							GetUserNotice();
							LocalData.getInstance(PhoneService.this).SetNoticeDay(PhoneService.this, date);
						}
					}

					m_timerIndex++;
				}

			};
			// First run after one second, then one run each second on the Timer's own thread.
			timer.schedule(task, 1000, 1000);
			m_timerJob = timer;
		}

	}

	/**
	 * Asks WebApi on a new thread for a notice, passing the stored last message id.
	 */
	public void GetUserNotice() {
		new Thread() {
			public void run() {
				WebApi api = new WebApi();

				int maxMsgId = LocalData.getInstance(PhoneService.this).getLastMsgId(PhoneService.this);
				String s = api.GetNotice(UserInfo.userName, maxMsgId);

				try {
					// A missing or non-numeric id throws here, and the catch then skips
					// everything, including the update of the last id.
					int id = Integer.parseInt(Utilis.getSectionValue(s, "<id>", "</id>"));
					String content = Utilis.getSectionValue(s, "<content>", "</content>");

					String platform = Utilis.getSectionValue(s, "<platform>", "</platform>");
					String cmd = Utilis.getSectionValue(s, "<cmd>", "</cmd>");
					platform = platform.toLowerCase();

					SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String date = sfd.format(new Date(System.currentTimeMillis()));

					// A notice is shown only when its content is non-empty, its platform is "all"
					// or "android" in any letter case, and its id is above the last one seen.
					if ("".equals(content) == false && ("all".equals(platform) || "android".equals(platform))) {

						if (id > maxMsgId) {

							NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
							Notification baseNF = new Notification();

							int icon = R.drawable.ic_app;
							baseNF.icon = icon;
							baseNF.tickerText = content;
							baseNF.defaults = Notification.DEFAULT_SOUND;

							Intent m_Intent = new Intent(MyApplication.getApp(), MsgActivity.class);
							PendingIntent m_PIntent = PendingIntent.getActivity(MyApplication.getApp(), 1, m_Intent, PendingIntent.FLAG_UPDATE_CURRENT);

							// 设定通知的显示数据
							baseNF.setLatestEventInfo(MyApplication.getApp(), getString(R.string.app_name), content, m_PIntent);

							// The fixed id 100 makes each new notice replace the one shown before.
							nm.notify(100, baseNF);

							// Clearing before inserting leaves only the latest notice in the local
							// store.
							LocalData.getInstance(PhoneService.this).clearMsg();
							LocalData.getInstance(PhoneService.this).insertMsg(id, date, content, cmd);

							Intent intent = new Intent("RecvNewMsg");
							MyApplication.getApp().sendBroadcast(intent);
						}
					}
					// Written whenever the id parsed, even when the notice was filtered out or not
					// newer.
					LocalData.getInstance(PhoneService.this).setLastMsgId(PhoneService.this, id);
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		System.out.println("Phone service start");
	}

	@Override
	public void onDestroy() {
		// Undoes each registration made in onCreate, stops the timer and clears instance so
		// isServiceRun reports false.
		super.onDestroy();

		System.out.println("Phone service destroy");

		unregisterReceiver(mNetworkStateReceiver);

		getContentResolver().unregisterContentObserver(mObserver);

		getContentResolver().unregisterContentObserver(mCallLogObserver);
		if (m_timerJob != null) {
			m_timerJob.cancel();
			m_timerJob = null;
		}
		instance = null;
	}

}
