/*
 * Implements OkHttp's CookieJar: each response's cookies go into a PersistentCookieStore keyed by
 * URL, and requests load them back from there. Each saved batch is also flattened into a
 * "name=value;" string. That string is kept in memory and in SharedPreferences file
 * "LoadDataManagerFatherName" under "cookieKey", and getCookieString reads it back.
 */
package com.quarador.mobile.loaddata.cookie;

import android.content.Context;

import com.quarador.mobile.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookiesManager implements CookieJar {

	private String cookieString;
	private PersistentCookieStore cookieStore;
	private static final String COOKIE_STRING_KEY = "cookieKey";
	private Context context;

	public CookiesManager(Context context) {
		// A null context leaves cookieStore null, so saving does nothing and loading returns no cookies.
		if (context == null) {
			return;
		}
		this.context = context.getApplicationContext();
		cookieStore = new PersistentCookieStore(context.getApplicationContext());
	}

	@Override
	public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		if (cookieStore == null) {
			return;
		}
		if (null != cookies && cookies.size() > 0) {
			StringBuilder strBuild = new StringBuilder();
			for (Cookie cookie : cookies) {
				cookieStore.add(url, cookie);
				strBuild.append(cookie.name()).append("=").append(cookie.value() + ";");
			}
			// The string is replaced rather than appended, so it holds only the latest batch; for
			// example, cookies a=1 and b=2 give "a=1;b=2;".
			cookieString = strBuild.toString();
			if (cookieString != null && !cookieString.isEmpty() && context != null) {
				PreferenceUtils.setPrefString("LoadDataManagerFatherName", Context.MODE_PRIVATE, context, COOKIE_STRING_KEY, cookieString);
			}
		}
	}

	@Override
	public List<Cookie> loadForRequest(HttpUrl url) {
		if (cookieStore == null) {
			return new ArrayList<Cookie>();
		}
		return cookieStore.get(url);
	}

	public String getCookieString() {
		if (cookieString != null && !cookieString.isEmpty()) {
			return cookieString;
		}
		if (context == null) {
			return null;
		}
		// Reloads the last saved string when memory holds none; returns null if nothing was ever
		// stored.
		cookieString = PreferenceUtils.getPrefString("LoadDataManagerFatherName", Context.MODE_PRIVATE, context, COOKIE_STRING_KEY, null);
		return cookieString;
	}
}
