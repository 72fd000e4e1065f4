/*
 * Sends error reports to a fixed HTTP endpoint as a form post. Each ReportDebug overload builds a
 * text of device model, caller index, exception message and stack trace, then posts it together
 * with the user name and app version. The post runs on a new thread, except for the Exception
 * overload called with ThreadReport false, which runs on the caller's thread. Every failure while
 * posting is swallowed.
 */
package com.welvora;

import android.util.Log;

import com.welvora.tool.Utilis;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpDebugReport {
	/**
	 * Both timeouts are 20 seconds: one for connecting and one for waiting on socket data.
	 */
	private final static int timeoutConnection = 20000; // milliseconds
	private final static int timeoutSocket = 20000; // milliseconds

	/**
	 * Reports on a background thread by default.
	 */
	public static void ReportDebug(int Index, Exception message)
	{
		ReportDebug(Index, message, true);
	}
	/**
	 * With ThreadReport false the network post runs on the calling thread, so the caller waits up
	 * to the timeouts.
	 */
	public static void ReportDebug(final int Index,final Exception Msg,
			boolean ThreadReport) {
		if (ThreadReport) {
			new Thread() {
				public void run() {
					RunReport(GetErrorMessage(Index, Msg));
				}

			}.start();
		} else
			RunReport(GetErrorMessage(Index, Msg));
	}

	/**
	 * The Throwable overload always reports on a new thread.
	 */
	public static void ReportDebug(final int Index, final Throwable Msg) {
		new Thread() {
			public void run() {
				String msgs = GetErrorMessage(Index, Msg);
				RunReport(msgs);
			}
		}.start();
	}

	/**
	 * The prefix is inserted at position 0 after the model is appended, so the text reads "Phone
	 * Sets：" then the model, then index 3 as "\nindex:3\n", the message or an empty string when it
	 * is null, and the stack trace.
	 */
	private static String GetErrorMessage(final int index,final Throwable message) {
		StringBuilder sb = new StringBuilder();
		sb.append(Utilis.getModel());
		sb.insert(0, "Phone Sets：");
		sb.append("\nindex:")
				.append(index).append("\n");
		sb.append("msg:")
				.append(message.getMessage() == null ? "" : message.getMessage())
				.append("\n");
		sb.append("Stack:").append(Log.getStackTraceString(message));

		return sb.toString();
	}

	private static String GetErrorMessage(final int index,final Exception message) {
		StringBuilder sb = new StringBuilder();
		sb.append(Utilis.getModel());
		sb.insert(0, "Phone Sets：");
		sb.append("\nindex:")
				.append(index).append("\n");
		sb.append("msg:")
				.append(message.getMessage() == null ? "" : message.getMessage())
				.append("\n");
		sb.append("Stack:").append(Log.getStackTraceString(message));

		return sb.toString();
	}

	/**
	 * Posts the fields username, ver and error; an empty user name is replaced by a fixed
	 * placeholder.
	 */
	private static void RunReport(String message) {
		HttpPost httppost = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParameters = new BasicHttpParams();
			
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			// The client is rebuilt with the parameters so the timeouts apply; the client made
			// above is discarded.
			httpclient = new DefaultHttpClient(httpParameters);
			httppost = new HttpPost("http://www.bugreport.example/api/bugreport.asp");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			
			String userName = MyApplication.userName;
			if("".equals(userName))
				userName = "Unkown";

			nameValuePairs.add(new BasicNameValuePair("username", userName));
			nameValuePairs.add(new BasicNameValuePair("ver", MyApplication.version));
			nameValuePairs.add(new BasicNameValuePair("error", message));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost);

		} catch (Exception ex) {
		} finally {
			try {
				// Aborting in finally releases the connection whether the post succeeded or
				// failed; its exceptions are ignored, so reporting never throws to callers.
				if (httppost != null)
					httppost.abort();
			} catch (Exception e) {
			}
		}
	}
}
