/*
 * Runs one HTTP request on the calling thread and always hands the outcome to the callback through
 * a handler, which is the main looper by default. When loadCache is set, the cache is tried first
 * and the network is used only if that returns null. On a 200 response, session cookies are
 * reported to the cookie listener, the body is read as UTF-8, and the body is cached when a cache
 * directory is set. Other statuses and exceptions leave resultString as it was.
 */
package com.quarador.mobile.loaddata.newloaddata;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

/**
 * requestType 1 为POST, 其他为GET; loadCache时先取ConfigCache中的结果
 */
public class HttpRunnable extends HttpRunnableFather {

	@Override
	public void run() {
		InputStream is = null;
		try {
			if (loadCache) {
				resultString = ConfigCache.getUrlCache(url, cacheDic, context, mobileTimeOut, wifiTimeOut);
			}
			if (resultString == null) {
				HttpClient httpClient = new DefaultHttpClient();
				// Timeouts of zero or less are not set, so the client keeps its defaults.
				if (connectTimeOut > 0) {
					httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeOut);
				}
				if (soTimeOut > 0) {
					httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, soTimeOut);
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				if (map != null) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
				}
				HttpRequestBase request;
				// POST sends the map as a UTF-8 form body. GET appends it as a query string, e.g.
				// a=1 and b=x y become url?a=1&b=x+y, and uses the bare url when the map is empty.
				if (requestType == 1) {
					HttpPost post = new HttpPost(url);
					post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					request = post;
				} else {
					request = new HttpGet(params.isEmpty() ? url : url + "?" + URLEncodedUtils.format(params, HTTP.UTF_8));
				}
				if (appVersion != null) {
					request.addHeader("App-Version", appVersion);
				}
				if (cookID != null) {
					request.addHeader("Cookie", cookID);
				}
				httpResponse = httpClient.execute(request);
				if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
					for (Header header : httpResponse.getHeaders("Set-Cookie")) {
						// Only the name=value part before the first semicolon is kept, and any
						// cookie whose text contains SESSIONID is reported; e.g. JSESSIONID=abc;
						// Path=/ gives JSESSIONID=abc.
						String cookie = header.getValue().split(";")[0];
						if (cookie.indexOf("SESSIONID") >= 0 && onCookIDListener != null) {
							onCookIDListener.onCookID(cookie.trim());
						}
					}
					is = httpResponse.getEntity().getContent();
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int length;
					// The whole body is buffered in 1KB reads before decoding, so a multi-byte
					// character split across reads still decodes correctly.
					while ((length = is.read(buffer)) != -1) {
						bo.write(buffer, 0, length);
					}
					resultString = new String(bo.toByteArray(), "UTF-8");
					if (cacheDic != null) {
						ConfigCache.setUrlCache(resultString, url, cacheDic, context);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The callback is posted from finally, so it runs after success, a non-200 status and
			// failure alike; the callback tells these apart by resultString and httpResponse.
			if (handler == null) {
				handler = new Handler(Looper.getMainLooper());
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (callBack != null) {
						callBack.back(resultString, mimeType, httpResponse, HttpRunnable.this);
					}
				}
			});
		}
	}
}
