/*
 * Sends blocking HTTP requests with HttpURLConnection and returns the response body as a string.
 * post and get both go through open, which sets the method, one timeout used for both connecting
 * and reading, and any extra headers. They then go through read, which chooses the body stream by
 * status and disconnects afterwards. post writes its form body before read asks for the status, so
 * the request is sent in full when the status is read.
 */
package com.vellelia.sso.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientHelper {
	private static final Logger logger = LoggerFactory.getLogger(HttpClientHelper.class);

	/**
	 * POST表单, entity为null时发送空内容; timeout为0时不限时
	 */
	public static String post(String url, Map<String, String> headers, Map<String, String> entity, int timeout) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (entity != null) {
			for (Map.Entry<String, String> e : entity.entrySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				// Keys and values are form-encoded in the map's iteration order; for example,
				// {a="x y", b="1&2"} gives a=x+y&b=1%262.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection conn = open(url, "POST", headers, timeout);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		// The body is written and its stream closed before read asks for the status.
		OutputStream os = conn.getOutputStream();
		os.write(sb.toString().getBytes("UTF-8"));
		os.close();
		return read(conn);
	}

	public static String get(String url, Map<String, String> headers, int timeout) throws Exception {
		return read(open(url, "GET", headers, timeout));
	}

	private static HttpURLConnection open(String url, String method, Map<String, String> headers, int timeout) throws Exception {
		logger.debug(method + " " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
		}
		return conn;
	}

	/**
	 * 错误状态也返回内容, 调用方从中读取error_description
	 */
	private static String read(HttpURLConnection conn) throws Exception {
		// Asking for the status sends the request and waits for the answer, within the read
		// timeout.
		int status = conn.getResponseCode();
		logger.debug("status:" + status);
		try {
			// From status 400 up, the error stream is read instead of the input stream, so a JSON
			// error body comes back as text rather than as an IOException.
			return StreamHelper.inputStream2String(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
		} finally {
			// disconnect runs in finally, so it happens whether or not reading the body throws.
			conn.disconnect();
		}
	}
}
