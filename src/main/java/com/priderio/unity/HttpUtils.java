/*
 * Sends a form-encoded POST on the calling thread and returns the response body decoded as UTF-8;
 * the network work blocks, so it belongs off Android's main thread.
 */
package com.priderio.unity;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	private static final String TAG = "HttpUtils";

	/**
	 * Posts the content to the url and returns the server's answer as text; "" when the post
	 * fails.
	 */
	public static String submitPostData(String url, String content) {
		HttpURLConnection connection = null;
		try {
			byte[] body = content.getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Five seconds each to connect and to read; a timeout goes down the IOException path
			// and returns "".
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			// Status 400 and above read the error stream, so an error page comes back as text
			// rather than "".
			InputStream in = connection.getResponseCode() < 400
					? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// getErrorStream may be null, which gives an empty answer.
			while (in != null && (len = in.read(buffer)) != -1) {
				answer.write(buffer, 0, len);
			}
			return answer.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "submitPostData failed: " + url, e);
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
