/*
 * A process-wide holder for one cookie string, stored in private shared preferences and cached in
 * memory after the first read.
 */
package com.quarador.mobile.loaddata;

import android.content.Context;

import com.quarador.mobile.util.PreferenceUtils;

/**
 * 保存登录后的会话cookie
 */
public class LoadDataManager {

	private static final String SP_NAME = "LoadDataManagerName";
	private static final String COOKIE_KEY = "cookieKey";
	private static LoadDataManager _instance;
	private Context _context;
	private String _cookie;

	public static LoadDataManager getInstance(Context context) {
		if (_instance == null) {
			synchronized (LoadDataManager.class) {
				if (_instance == null) {
					// The application context is stored instead of the caller's, so the singleton
					// does not keep an activity alive.
					_instance = new LoadDataManager(context.getApplicationContext());
				}
			}
		}
		return _instance;
	}

	private LoadDataManager(Context context) {
		_context = context;
	}

	public String getCookie() {
		// Only a null cache triggers a read, so a stored value of null causes a preferences read
		// on every call.
		if (_cookie == null) {
			_cookie = PreferenceUtils.getPrefString(SP_NAME, Context.MODE_PRIVATE, _context, COOKIE_KEY, null);
		}
		return _cookie;
	}

	public void setCookie(String cookie) {
		_cookie = cookie;
		PreferenceUtils.setPrefString(SP_NAME, Context.MODE_PRIVATE, _context, COOKIE_KEY, cookie);
	}
}
