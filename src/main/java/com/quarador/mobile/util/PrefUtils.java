/*
 * Writes single values to the app's default shared preferences; apply updates memory at once and
 * persists to disk asynchronously.
 */
package com.quarador.mobile.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefUtils {

	public static void setBoolean(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static void setString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}
}
