/*
 * Reads and writes strings in a named preferences file opened with the given mode on each call;
 * reads return defaultValue when the key is absent.
 */
package com.quarador.mobile.util;

import android.content.Context;

public class PreferenceUtils {

	public static void setPrefString(String spName, int mode, Context context, String key, String value) {
		context.getSharedPreferences(spName, mode).edit().putString(key, value).apply();
	}

	public static String getPrefString(String spName, int mode, Context context, String key, String defaultValue) {
		return context.getSharedPreferences(spName, mode).getString(key, defaultValue);
	}
}
