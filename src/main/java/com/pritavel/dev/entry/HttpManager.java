package com.pritavel.dev.entry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import com.google.common.io.ByteStreams;
import com.pritavel.dev.api.bean.DownLoadInfo;

import static com.pritavel.dev.api.util.HttpManager.form;
import static com.pritavel.dev.api.util.HttpManager.open;
import static com.pritavel.dev.api.util.HttpManager.send;
import static com.pritavel.dev.api.util.HttpManager.withQuery;

/**
 * HTTP calls of the managers and the statistics console: GET, form POST, multipart upload and
 * package download. Replies are read as UTF-8 text.
 */
public class HttpManager {

	private static final String FORM = "application/x-www-form-urlencoded;charset=UTF-8";

	public static String get(String url) throws IOException {
		return send(open("GET", url, null), null, null);
	}

	/** Form POST; the values are URL-encoded here. */
	public static String post(String url, Map<String, String> headers, Map<String, String> params) throws IOException {
		return send(open("POST", url, headers), FORM, form(params, false).getBytes(StandardCharsets.UTF_8));
	}

	/** Form POST of values that are URL-encoded already. */
	public static String postEncoder(String url, Map<String, String> headers, Map<String, String> params)
			throws IOException {
		return send(open("POST", url, headers), FORM, form(params, true).getBytes(StandardCharsets.UTF_8));
	}

	/** multipart/form-data POST: the params as text fields, then the stream as file field fileKey. */
	public String uploadFile(String url, InputStream in, String fileName, String contentType, String fileKey,
			Map<String, String> params, Map<String, String> headers) throws IOException {
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				String value = param.getValue() == null ? "" : param.getValue();
				write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
						+ "\"\r\n\r\n" + value + "\r\n");
			}
		}
		write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileKey + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		ByteStreams.copy(in, body);
		write(body, "\r\n--" + boundary + "--\r\n");
		String type = contentType.split(";")[0] + "; charset=UTF-8; boundary=" + boundary;
		return send(open("POST", url, headers), type, body.toByteArray());
	}

	/** GET with the params in the query; null when the download fails. */
	public DownLoadInfo downloadFile(String url, Map<String, String> params, Map<String, String> headers) {
		try {
			return new DownLoadInfo(send(open("GET", withQuery(url, params), headers), null, null));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Form POST of the params; null when the download fails. */
	public DownLoadInfo downFilePost(String url, Map<String, String> params, Map<String, String> headers) {
		try {
			return new DownLoadInfo(post(url, headers, params));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
	}
}
