/*
 * Singleton that reads and writes boolean feature flags in the private SharedPreferences file
 * "LConfigHelper". Until init runs, every getter returns false and every setter does nothing.
 */
package com.quarador.android;

import android.content.Context;
import android.content.SharedPreferences;

public class LConfigHelper {

	private static LConfigHelper _instance = null;
	private SharedPreferences _preferences = null;

	public static synchronized LConfigHelper getInstance() {
		if (_instance == null)
			_instance = new LConfigHelper();
		return _instance;
	}

	public void init(Context context) {
		_preferences = context.getSharedPreferences("LConfigHelper", Context.MODE_PRIVATE);
	}

	private boolean get(String key) {
		return _preferences != null && _preferences.getBoolean(key, false);
	}

	private void set(String key, boolean value) {
		if (_preferences != null)
			_preferences.edit().putBoolean(key, value).apply();
	}

	public boolean getShareScreenEnable() {
		return get("sharescreen");
	}

	public boolean getWebViewDebug() {
		return get("webviewdebug");
	}

	public boolean getAsrEnable() {
		return get("asr");
	}

	public boolean getSimplePlayerEnable() {
		// Unlike the other flags, simpleplayer defaults to true once preferences exist, yet still
		// reads false before init.
		return _preferences != null && _preferences.getBoolean("simpleplayer", true);
	}

	public void setSimplePlayerEnable(boolean enable) {
		set("simpleplayer", enable);
	}

	public void setWaterMarkEnable(boolean enable) {
		set("watermark", enable);
	}
}
