/*
 * Holds all server state in static fields guarded by the class lock, which serve(), the static
 * setters and both HTTP handlers take, so replies are computed one at a time. The loopback HTTP
 * endpoint and the echo sockets start on first use and stay up across reset().
 */
package com.welvora.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvora.tool.WebApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

/**
 * Stand-in for libWebapi and the operator's server behind it, neither of which this project can
 * have: a Robolectric shadow of com.welvora.tool.WebApi whose natives answer from server state
 * kept in memory (accounts, voice codes, family numbers, backed-up contacts, notices, update and
 * price list), in the reply formats the app parses. Addresses point at this machine: a small HTTP
 * endpoint on a free loopback port takes contact uploads and serves downloads, and each listed
 * VoIP server answers the 10-byte ping on its port + 1 by echoing it. Billing answers unpaid
 * unless a test marked a card paid. Static state: tests call reset() first.
 */
@Implements(WebApi.class)
public class ShadowWebApi {

	/** One account on the server. */
	public static class Account {
		public String password;
		public float balance;
		public String bindnumber = "";
		public int score = 0;
		public int acctype = 1;
		public int level = 0;
		public int status = 0;
		public Date expiration = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
		public Date vipdate = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
		public String tip = "";
		public String wallan = "";
		public List<String> families = new ArrayList<String>();
		public List<String[]> contacts = new ArrayList<String[]>();
	}

	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static final Map<String, Float> paidCards = new HashMap<String, Float>();
	private static final Map<String, String> orders = new HashMap<String, String>();
	private static final Random random = new Random();
	private static boolean offline = false;
	private static String[] notice = null;
	private static String[] update = null;
	private static byte[] download = new byte[0];
	private static String cards = "";
	private static HttpServer http = null;
	private static final List<DatagramSocket> voipServers = new ArrayList<DatagramSocket>();

	@Implementation
	protected static void __staticInitializer__() {
	}

	/** Empties the server; only the trial account "public" / "666666" exists afterwards. */
	public static synchronized void reset() {
		accounts.clear();
		codes.clear();
		paidCards.clear();
		orders.clear();
		offline = false;
		notice = null;
		update = null;
		addAccount("public", "666666", 0.5f);
		StringBuilder sb = new StringBuilder();
		for (int amount : new int[] { 30, 50, 100, 200, 300, 500 }) {
			sb.append("<card").append(amount).append("><title>充").append(amount).append("元</title><des>到账")
					.append(amount + amount / 2).append("元</des></card").append(amount).append(">");
		}
		cards = sb.toString();
	}

	public static synchronized Account addAccount(String name, String password, float balance) {
		Account a = new Account();
		a.password = password;
		a.balance = balance;
		accounts.put(name, a);
		return a;
	}

	public static synchronized Account account(String name) {
		return accounts.get(name);
	}

	/** The code that the server's voice call read out to this number, or null. */
	public static synchronized String codeFor(String number) {
		return codes.get(local(number));
	}

	/** A test's own call: this card has been paid for, with this amount. */
	public static synchronized void markPaid(String card, float amount) {
		paidCards.put(card, amount);
	}

	public static synchronized void publishNotice(int id, String content, String platform, String cmd) {
		notice = new String[] { String.valueOf(id), content, platform, cmd };
	}

	/** Publishes a version whose package (of the given size) this machine serves. */
	public static synchronized void publishVersion(String version, String info, int size) {
		download = new byte[size];
		random.nextBytes(download);
		update = new String[] { version, info, httpBase() + "/download/app_" + version + ".apk" };
	}

	/** While offline, every server call answers nothing, as when the server cannot be reached. */
	public static synchronized void setOffline(boolean value) {
		offline = value;
	}

	/** Orders placed with PayOrder: order number to card type. */
	public static synchronized Map<String, String> orders() {
		return new HashMap<String, String>(orders);
	}

	public static synchronized void setCards(String list) {
		cards = list;
	}

	/** A number in its one domestic form: a mobile as it is, a landline with its 0 and area code. */
	private static String local(String number) {
		String n = number == null ? "" : number.replaceAll("[^0-9]", "");
		if (!n.startsWith("0086"))
			return n;
		n = n.substring(4);
		return n.length() == 11 && n.startsWith("1") ? n : "0" + n;
	}

	private static String newCode(String number) {
		String code = String.valueOf(1000 + random.nextInt(9000));
		codes.put(local(number), code);
		return code;
	}

	private static Account login(String name, String password) {
		Account a = accounts.get(name);
		return (a != null && a.password.equals(password)) ? a : null;
	}

	/** The server's answer, or nothing while it cannot be reached. One request at a time. */
	private static String serve(Supplier<String> reply) {
		synchronized (ShadowWebApi.class) {
			return offline ? "" : reply.get();
		}
	}

	private static String ok() {
		return "<retval>0</retval>";
	}

	private static String fail(int retval, String errmsg) {
		return "<retval>" + retval + "</retval><errmsg>" + errmsg + "</errmsg>";
	}

	@Implementation
	protected String UserLogin(String name, String password) {
		return serve(() -> {
			Account a = login(name, password);
			if (a == null)
				return fail(1, "账号或密码错误");
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return ok() + "<balance>" + a.balance + "</balance><bindnumber>" + a.bindnumber + "</bindnumber><acc_score>"
					+ a.score + "</acc_score><acctype>" + a.acctype + "</acctype><acc_level>" + a.level + "</acc_level><status>"
					+ a.status + "</status><expirationdate>" + f.format(a.expiration) + "</expirationdate><vipdate>"
					+ f.format(a.vipdate) + "</vipdate><tip>" + a.tip + "</tip><wallan>" + a.wallan + "</wallan>";
		});
	}

	@Implementation
	protected String UserRegist(String name, String password, String linkId, String version) {
		return serve(() -> {
			if (accounts.containsKey(name))
				return fail(2, "账号" + name + "已经被注册过了");
			if (name.length() < 4 || name.length() > 32 || password.length() < 6 || password.length() > 20)
				return fail(3, "账号或密码不符合要求");
			addAccount(name, password, 5.0f);
			return ok() + "<errmsg>注册成功,赠送5元话费</errmsg>";
		});
	}

	@Implementation
	protected String FindUser(String name) {
		return serve(() -> "<retval>" + (accounts.containsKey(name) ? "0" : "1") + "</retval>");
	}

	@Implementation
	protected String ModifyPwd(String name, String newPassword, String password) {
		return serve(() -> {
			Account a = login(name, password);
			if (a == null)
				return fail(1, "原密码错误");
			a.password = newPassword;
			return ok();
		});
	}

	private static String callBoundNumber(String name, String number) {
		Account a = accounts.get(name);
		if (a == null || "".equals(a.bindnumber) || !local(a.bindnumber).equals(local(number)))
			return fail(1, "该号码不是账号绑定的本机号码");
		newCode(number);
		return ok();
	}

	@Implementation
	protected String Getpwd1(String name, String number) {
		return serve(() -> callBoundNumber(name, number));
	}

	@Implementation
	protected String Getpwd3(String name, String number) {
		return serve(() -> callBoundNumber(name, number));
	}

	@Implementation
	protected String Getpwd2(String name, String code, String number, String newPassword) {
		return serve(() -> {
			Account a = accounts.get(name);
			if (a == null || !code.equals(codes.get(local(number))) || !local(a.bindnumber).equals(local(number)))
				return fail(1, "验证码错误");
			codes.remove(local(number));
			a.password = newPassword;
			return ok();
		});
	}

	@Implementation
	protected String Bind1(String name, String password, String number) {
		return serve(() -> {
			if (login(name, password) == null)
				return fail(1, "账号或密码错误");
			newCode(number);
			return ok();
		});
	}

	@Implementation
	protected String Bind2(String name, String password, String number, String code) {
		return serve(() -> {
			Account a = login(name, password);
			if (a == null || !code.equals(codes.get(local(number))))
				return fail(1, "验证码错误");
			codes.remove(local(number));
			a.bindnumber = local(number);
			return ok();
		});
	}

	@Implementation
	protected String Bind3(String name, String number) {
		return serve(() -> {
			if (!accounts.containsKey(name))
				return fail(1, "账号不存在");
			newCode(number);
			return ok();
		});
	}

	@Implementation
	protected String Md5UserName(String name) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected String EncryptT(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8))
			sb.append(String.format("%02x", (b ^ 0x5a) & 0xff));
		return sb.toString();
	}

	@Implementation
	protected String GetApiPath(String path) {
		return httpBase();
	}

	@Implementation
	protected String GetNotice(String name, int lastId) {
		return serve(() -> {
			if (notice == null)
				return "";
			return "<id>" + notice[0] + "</id><content>" + notice[1] + "</content><platform>" + notice[2]
					+ "</platform><cmd>" + notice[3] + "</cmd>";
		});
	}

	@Implementation
	protected String GetCards(String name) {
		return serve(() -> cards);
	}

	private static String charge(String name, String card) {
		Account a = accounts.get(name);
		Float amount = paidCards.get(card);
		if (a == null || amount == null)
			return fail(1, "充值卡未付款或卡号、密码错误");
		paidCards.remove(card);
		a.balance += amount;
		return ok() + "<errmsg>充值成功,到账" + amount + "元</errmsg>";
	}

	@Implementation
	protected String ChargeByKbCard(String name, String unused, String card, String password) {
		return serve(() -> charge(name, card));
	}

	@Implementation
	protected String PayOrder(String name, String cardType, String order) {
		return serve(() -> {
			if (paidCards.isEmpty())
				return fail(1, "订单未支付");
			orders.put(order, cardType);
			return ok();
		});
	}

	@Implementation
	protected String ChargeByMobile(String name, String card, String password, String type, int amount,
			String order) {
		return serve(() -> {
			if (!orders.containsKey(order))
				return fail(1, "订单不存在");
			return charge(name, card);
		});
	}

	@Implementation
	protected String ContactUpload(String name, int count) {
		return serve(() -> httpBase() + "/contacts?username=" + name);
	}

	@Implementation
	protected String GetContacts(String name) {
		return serve(() -> {
			Account a = accounts.get(name);
			StringBuilder sb = new StringBuilder("<contacts>");
			if (a != null) {
				for (String[] c : a.contacts)
					sb.append("c##").append(c[0]).append("#|#").append(c[1]).append("#|||#");
			}
			return sb.append("</contacts>").toString();
		});
	}

	@Implementation
	protected String ContactCount(String name) {
		return serve(() -> {
			Account a = accounts.get(name);
			return "<count>" + (a == null ? 0 : a.contacts.size()) + "</count>";
		});
	}

	@Implementation
	protected String SetFamily(String name, String password, String number, String old) {
		return serve(() -> {
			Account a = login(name, password);
			if (a == null)
				return fail(1, "账号或密码错误");
			int i = a.families.indexOf(old);
			if (i >= 0)
				a.families.set(i, number);
			else
				a.families.add(number);
			return ok();
		});
	}

	@Implementation
	protected String GetFamilies(String name) {
		return serve(() -> {
			Account a = accounts.get(name);
			if (a == null)
				return fail(1, "账号不存在");
			return ok() + "<data>" + String.join("|", a.families) + "</data>";
		});
	}

	@Implementation
	protected String Callback(String name, String password, String bindNumber, String called, int display) {
		return serve(() -> {
			Account a = login(name, password);
			if (a == null)
				return fail(1, "账号或密码错误");
			if (a.balance < 0.15f)
				return fail(2, "余额不足,请充值");
			return ok() + "<talktime>" + (int) (a.balance / 0.15 * 60) + "</talktime>";
		});
	}

	@Implementation
	protected String GetUpdateInfo(String name, String linkId, String version) {
		return serve(() -> {
			if (update == null || update[0].compareTo(version) <= 0)
				return "<retval>1</retval>";
			return ok() + "<newver>" + update[0] + "</newver><info>" + update[1] + "</info><url>" + update[2] + "</url>";
		});
	}

	@Implementation
	protected String GetVoipServer(String name) {
		return serve(() -> {
			try {
				while (voipServers.size() < 2)
					voipServers.add(startEchoServer());
			} catch (Exception e) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < voipServers.size(); i++) {
				sb.append("<server><name>voip").append(i + 1).append("</name><ip>127.0.0.1</ip><port>")
						.append(voipServers.get(i).getLocalPort() - 1).append("</port></server>");
			}
			return sb.toString();
		});
	}

	@Implementation
	protected String SMSInviteScore(String name, String mobile) {
		return serve(() -> {
			Account a = accounts.get(name);
			if (a == null || !mobile.matches("1\\d{10}"))
				return fail(1, "号码不正确");
			a.score += 10;
			return ok() + "<errmsg>领取成功,获得10积分</errmsg>";
		});
	}

	/** A VoIP server's ping port: every datagram is sent back as it came. */
	private static DatagramSocket startEchoServer() throws Exception {
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				byte[] buf = new byte[10];
				while (true) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						socket.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return socket;
	}

	private static synchronized String httpBase() {
		if (http == null) {
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				http.createContext("/contacts", ShadowWebApi::onUpload);
				http.createContext("/download/", ShadowWebApi::onDownload);
				http.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Body "contacts=<urlencoded>": records "number#|#name" joined by "#|||#". */
	private static void onUpload(HttpExchange ex) throws java.io.IOException {
		String query = ex.getRequestURI().getQuery();
		String name = URLDecoder.decode(query.substring(query.indexOf("username=") + 9), "UTF-8");
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		String form = body.toString("UTF-8");
		String payload = URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8");
		String reply;
		synchronized (ShadowWebApi.class) {
			Account a = accounts.get(name);
			if (a == null) {
				reply = fail(1, "账号不存在");
			} else {
				a.contacts.clear();
				for (String record : payload.split("#\\|\\|\\|#")) {
					int sep = record.indexOf("#|#");
					if (sep > 0)
						a.contacts.add(new String[] { record.substring(0, sep), record.substring(sep + 3) });
				}
				reply = ok();
			}
		}
		send(ex, reply.getBytes(StandardCharsets.UTF_8));
	}

	private static void onDownload(HttpExchange ex) throws java.io.IOException {
		byte[] data;
		synchronized (ShadowWebApi.class) {
			data = download;
		}
		send(ex, data);
	}

	private static void send(HttpExchange ex, byte[] data) throws java.io.IOException {
		ex.sendResponseHeaders(200, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
