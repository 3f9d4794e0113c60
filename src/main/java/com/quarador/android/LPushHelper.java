/*
 * Lazily created singleton whose init, start and destroy lifecycle calls are accepted and keep no
 * state. getInstance is synchronized, so every caller shares one object.
 */
package com.quarador.android;

import android.content.Context;

/**
 * Stand-in for the push service's client: nothing in this build names a push server, so it keeps no
 * connection. Modules reach the app by notification (LIntentHelper) and the Loader broadcast.
 */
public class LPushHelper {

	private static LPushHelper _instance = null;

	public static synchronized LPushHelper getInstance() {
		if (_instance == null)
			_instance = new LPushHelper();
		return _instance;
	}

	public void init(Context context) {
	}

	public void start() {
	}

	public void destroy() {
	}
}
