/*
 * Sends HTTP requests on HttpURLConnection and returns the reply as text or saves it to a file.
 * Each public call builds its connection with open, which sets the method, timeouts and headers,
 * then hands it to send or reads it directly. withQuery and form turn a parameter map into an
 * encoded query string. Every path disconnects the connection in a finally block.
 */
package com.pritavel.dev.api.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import com.google.common.io.ByteStreams;

/**
 * HTTP(S) calls to the app market on HttpURLConnection. The static helpers are shared with
 * com.pritavel.dev.entry.HttpManager.
 */
public class HttpManager {

	/**
	 * Milliseconds: 30 seconds to connect and 120 seconds between reads, applied to every
	 * connection that open makes.
	 */
	private static final int CONNECT_TIMEOUT = 30000;

	private static final int READ_TIMEOUT = 120000;

	public String postJsonDataSSL(String url, String json) throws IOException {
		HttpURLConnection conn = open("POST", url, null);
		// The JSON is sent as UTF-8 bytes, matching the charset named in the Content-Type.
		return send(conn, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	public String getDataSSL(String url, Map<String, String> params) throws IOException {
		// A GET carries no body, so send only reads the reply.
		return send(open("GET", withQuery(url, params), null), null, null);
	}

	/** Saves the reply of a GET to filePath; false when the server does not answer 200. */
	public boolean downloadFile(String url, String filePath, Map<String, String> params, Map<String, String> headers)
			throws IOException {
		HttpURLConnection conn = open("GET", withQuery(url, params), headers);
		try {
			// Any status other than 200, including other 2xx codes, returns false before a file is
			// written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			try {
				// An existing file at filePath is overwritten.
				Files.copy(in, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			return true;
		} finally {
			conn.disconnect();
		}
	}

	public static HttpURLConnection open(String method, String url, Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return conn;
	}

	/** Sends body (when not null) and answers the reply as UTF-8 text; an error status throws. */
	public static String send(HttpURLConnection conn, String contentType, byte[] body) throws IOException {
		try {
			if (body != null) {
				// doOutput must be set before getOutputStream, which will not open a body stream
				// otherwise.
				conn.setDoOutput(true);
				if (contentType != null) {
					conn.setRequestProperty("Content-Type", contentType);
				}
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			InputStream in = conn.getInputStream();
			try {
				return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** name=value pairs joined by '&'; values are URL-encoded unless encoded already says they are. */
	public static String form(Map<String, String> params, boolean encoded) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value is sent empty, so {a=null} gives a=. Keys are always encoded, and
				// with encoded false {q=x y} gives q=x+y.
				String value = param.getValue() == null ? "" : param.getValue();
				sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(encoded ? value : URLEncoder.encode(value, "UTF-8"));
			}
		}
		return sb.toString();
	}

	public static String withQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {
		String query = form(params, false);
		// No parameters, or a null map, leave the url unchanged.
		if (query.isEmpty()) {
			return url;
		}
		// Uses & when the url already has a query, so base?x=1 plus {y=2} gives base?x=1&y=2.
		return url + (url.contains("?") ? "&" : "?") + query;
	}
}
