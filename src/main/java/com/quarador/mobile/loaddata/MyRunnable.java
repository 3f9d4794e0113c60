/*
 * Runs one HTTP request on whichever thread executes it and delivers the result through a Handler
 * created when the object is built. A sendType of 1 sends a POST with the map as a UTF-8 form
 * body, and a sendType of 2 sends a GET. On a 200 status the body is read, gunzipped if the server
 * says it is gzip, and decoded as UTF-8. A session cookie is stored only when the URL is a login
 * or registration call. The callback always fires afterward, even when the request fails, and the
 * runnable then removes itself from ThreadPoolUtils.
 */
package com.quarador.mobile.loaddata;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class MyRunnable implements Runnable {

	private static final String TAG = "MyRunnable";
	private final String mAppVersion;
	private int sendType;
	private ObserverCallBack callBack;
	private String url;
	private Map<String, String> map;
	/**
	 * Stays null unless a 200 response body was read successfully, so the callback sees null after
	 * any error or non-200 status.
	 */
	private String resultString = null;
	private Handler handler = null;
	private HttpResponse httpResponse = null;
	private final Context mContext;
	private boolean isCache;

	public MyRunnable(Context context, String appVersion, int sendType, ObserverCallBack callBack, String url, Map<String, String> map, boolean isCache) {
		this.mAppVersion = appVersion;
		this.sendType = sendType;
		this.callBack = callBack;
		this.url = url;
		this.map = map;
		this.isCache = isCache;
		this.mContext = context;

		// The Handler binds to the Looper of the constructing thread, so build this on a thread
		// that has one; the callback runs on that thread.
		handler = new Handler();
	}

	@Override
	public void run() {
		InputStream is = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// Limits only connection setup to 60000 ms; no read timeout is set.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			switch (sendType) {
			// POST
			case 1:
				PrintLog.e("POST", "POST");
				HttpPost post = new HttpPost(url);
				// Cookie is attached first, and only for non-login URLs, so a login or
				// registration request starts without the stored session.
				bbSetCookie(post);
				post.addHeader("App-Version", mAppVersion);
				post.addHeader("Accept-Encoding", "gzip");
				post.addHeader("OSType", "android");
				// A null map sends the POST with no body. A map such as {a: "1 2"} is encoded as
				// a=1+2.
				if (map != null) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					Iterator<String> it = map.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						String value = map.get(key);
						params.add(new BasicNameValuePair(key, value));
					}
					UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
					post.setEntity(httpEntity);
				}

				long starTime = System.currentTimeMillis();
				String pointTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(starTime));
				httpResponse = httpClient.execute(post);
				long endTime = System.currentTimeMillis();

				String time = (endTime - starTime) / 1000f + "s" + " :::" + pointTime + "::" + url;
				File externalCacheDir = mContext.getExternalCacheDir();
				String filePath = externalCacheDir != null ? externalCacheDir.getPath() + "/netWork.txt" : null;
				
				break;
			// GET
			case 2:
				HttpGet get = new HttpGet(url);
				if (LoadDataManager.getInstance(mContext).getCookie() != null) {
					get.addHeader("Cookie", LoadDataManager.getInstance(mContext).getCookie());
				}
				httpResponse = httpClient.execute(get);
				break;

			default:
				break;
			}
			// With any sendType other than 1 or 2, httpResponse is still null here. The exception
			// this raises is caught below, so the callback gets null values.
			if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {

				Header[] headers = httpResponse.getHeaders("Content-Encoding");
				// 保存cookie
				getCookies(httpResponse);
				// 获取输入流
				is = httpResponse.getEntity().getContent();
				// 开始获取数据
				boolean gzip = false;
				// Only an exact, case-sensitive value of "gzip" in a Content-Encoding header
				// selects decompression.
				if (headers.length > 0) {
					for (Header header : headers) {
						if ("gzip".equals(header.getValue())) {
							gzip = true;
							break;
						}
					}
				}
				// 把流转为字符串
				if (gzip) {
					resultString = streamToStr(new GZIPInputStream(is));
				} else {
					resultString = streamToStr(is);
				}

			}

		} catch (Exception e) {
			// Errors are only logged, and PrintLog drops them at its default level; the finally
			// block still reports to the callback.
			PrintLog.d(TAG, "EEE:" + e.toString());
		}finally{
			if (handler == null)
				handler = new Handler();
			// The posted task reads resultString and httpResponse later, on the handler's thread,
			// after this method has already returned.
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (callBack != null) {
						callBack.back(resultString, null, httpResponse);
						// Removal from the pool happens only when a callback was given.
						ThreadPoolUtils.remove(MyRunnable.this);
					}

				}
			});
			// streamToStr has usually closed the stream already; this close covers the paths where
			// it did not run.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * <p>方法名称: bbSetCookie
	 * <p>功能说明：bb设置cookie
	 * <p>
	 * @param post
	 * @return void
	 */
	private void bbSetCookie(HttpPost post) {
		if (TextUtils.isEmpty(url))
			return;
		// Matches by substring, so any URL containing one of these four names counts as a login or
		// registration call.
		if (!url.contains("bbt_login_sUserLogin") && !url.contains("bbt_login_iUserReg") && !url.contains("bbt_login_iUserRegByMobile")
				&& !url.contains("bbt_login_sUserLoginByMobile") && null != LoadDataManager.getInstance(mContext).getCookie()) {
			post.addHeader("Cookie", LoadDataManager.getInstance(mContext).getCookie());
		}
	}

	/**
	 * 执行请求成功后，将结果转换成字符串
	 * 
	 * @param is
	 *            输入对象
	 * @return 字符串
	 */
	private String streamToStr(InputStream is) {
		String result = null;

		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			// Copies the body in 1024-byte chunks until read returns -1.
			while ((length = is.read(buffer)) != -1) {
				bo.write(buffer, 0, length);
			}
			is.close();
			bo.close();
			byte[] data = bo.toByteArray();
			// The body is decoded as UTF-8 whatever charset the response declares.
			result = new String(data, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure yields null, the same result the caller sees for a non-200 status.
			return null;

		}
		return result;
	}

	/**
	 * 获取 cookies
	 * 
	 * @param httpResponse
	 */
	private void getCookies(HttpResponse httpResponse) {
		Header[] headers = httpResponse.getHeaders("Set-Cookie");
		if (headers == null)
			return;
		for (int i = 0; i < headers.length; i++) {
			// 得到Set-Cookie
			String cookie = headers[i].getValue();
			// For example, "JSESSIONID=abc; Path=/" splits into "JSESSIONID=abc" and " Path=/".
			// The first key contains "SESSIONID", so "JSESSIONID=abc" is handed to saveCookie.
			String[] cookieValue = cookie.split(";");
			for (int j = 0; j < cookieValue.length; j++) {
				String[] cookieSplit = cookieValue[j].split("=");
				String key = cookieSplit[0].trim();
				if (key != null && key.indexOf("SESSIONID") >= 0) {
					// 保存cookie
					saveCookie(cookieValue[j]);
					// Stops at the first matching pair, so later Set-Cookie headers are ignored.
					return;

				}
			}
		}

	}

	/**
	 * 仅在登录/注册请求时保存cookie
	 * 
	 * @param strCookie
	 */
	private void saveCookie(String strCookie) {
		if (TextUtils.isEmpty(url))
			return;
		else if (!url.contains("bbt_login_sUserLogin") && !url.contains("bbt_login_iUserReg") && !url.contains("bbt_login_iUserRegByMobile")
				&& !url.contains("bbt_login_sUserLoginByMobile")) {
			return;
		}
		// Reached only for the same login and registration URLs that bbSetCookie excludes.
		LoadDataManager.getInstance(mContext).setCookie(strCookie);
	}

}
