/*
 * Keeps OkHttp cookies in memory, grouped by host and keyed by name, domain and path. Each host's
 * cookies are mirrored to shared preferences as a string set under the host name, and the
 * constructor rebuilds the map from those sets. add and get are synchronized and rewrite the
 * host's set whenever its contents change.
 */
package com.quarador.mobile.loaddata.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * 按host保存cookie到SharedPreferences, 过期的cookie不再返回
 */
public class PersistentCookieStore {

	private static final String COOKIE_PREFS = "CookiesPrefsFile";
	private final Map<String, ConcurrentHashMap<String, Cookie>> _cookies = new HashMap<>();
	private final SharedPreferences _cookiePrefs;

	public PersistentCookieStore(Context context) {
		_cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
		Map<String, ?> prefsMap = _cookiePrefs.getAll();
		for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
			// Stored cookies are reparsed against an http URL built from the saved host. Keys that
			// do not form a valid URL, and values that are not sets, are skipped.
			HttpUrl url = HttpUrl.parse("http://" + entry.getKey() + "/");
			if (url == null || !(entry.getValue() instanceof Set)) {
				continue;
			}
			ConcurrentHashMap<String, Cookie> hostCookies = new ConcurrentHashMap<>();
			for (Object value : (Set<?>) entry.getValue()) {
				Cookie cookie = Cookie.parse(url, (String) value);
				if (cookie != null) {
					hostCookies.put(getCookieToken(cookie), cookie);
				}
			}
			_cookies.put(entry.getKey(), hostCookies);
		}
	}

	public synchronized void add(HttpUrl url, Cookie cookie) {
		String host = url.host();
		if (!_cookies.containsKey(host)) {
			_cookies.put(host, new ConcurrentHashMap<String, Cookie>());
		}
		// A cookie that has already expired acts as a delete of the stored one with the same
		// token.
		if (cookie.expiresAt() < System.currentTimeMillis()) {
			_cookies.get(host).remove(getCookieToken(cookie));
		} else {
			_cookies.get(host).put(getCookieToken(cookie), cookie);
		}
		save(host);
	}

	public synchronized List<Cookie> get(HttpUrl url) {
		List<Cookie> result = new ArrayList<>();
		ConcurrentHashMap<String, Cookie> hostCookies = _cookies.get(url.host());
		if (hostCookies == null) {
			return result;
		}
		boolean changed = false;
		Iterator<Cookie> it = hostCookies.values().iterator();
		while (it.hasNext()) {
			Cookie cookie = it.next();
			// Expired cookies are dropped while reading, and the stored set is rewritten only if
			// something was dropped.
			if (cookie.expiresAt() < System.currentTimeMillis()) {
				it.remove();
				changed = true;
			} else if (cookie.matches(url)) {
				result.add(cookie);
			}
		}
		if (changed) {
			save(url.host());
		}
		return result;
	}

	private void save(String host) {
		Set<String> values = new HashSet<>();
		for (Cookie cookie : _cookies.get(host).values()) {
			values.add(cookie.toString());
		}
		// apply writes asynchronously; the in-memory map is what add and get read during this
		// process.
		_cookiePrefs.edit().putStringSet(host, values).apply();
	}

	private String getCookieToken(Cookie cookie) {
		// Name, domain and path together form the identity, so a new cookie with the same three
		// replaces the old one; e.g. sid, host and / give sid@host/.
		return cookie.name() + "@" + cookie.domain() + cookie.path();
	}
}
