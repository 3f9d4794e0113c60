/*
 * Calls a remote method by POSTing its parameters as JSON and deserializing the JSON reply into a
 * requested class.
 */
package com.quarador.LEAP.Base.Service;

import com.quarador.android.LSerializeHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class RestClient {

	/**
	 * This prefix is joined directly to the service name, so it needs its own trailing separator:
	 * prefix S with service user and method login gives Suser/login.
	 */
	private String serverUrl = null;

	public RestClient(String url) {
		serverUrl = url;
	}

	public void setServerUrl(String url) {
		serverUrl = url;
	}

	/**
	 * POST {serverUrl}{service}/{method}，参数以JSON提交，返回JSON转为returnClass
	 */
	public Object call(String service, String method, Class<?> returnClass, Map<String, Object> params) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + service + "/" + method).openConnection();
		try {
			// Allows 10 s to connect and 30 s per read; a timeout reaches the caller as an
			// exception.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(LSerializeHelper.getInstance().Serialize(params).getBytes("UTF-8"));
			out.close();
			// Any status other than 200, including other 2xx codes, returns null instead of
			// throwing.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len = 0;
			// The whole body is buffered in memory before it is decoded as UTF-8.
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			in.close();
			return LSerializeHelper.getInstance().DeSerialize(bos.toString("UTF-8"), returnClass);
		} finally {
			// Runs on every path, including the null return and thrown exceptions.
			conn.disconnect();
		}
	}
}
