/*
 * Lazily created singleton whose init and start lifecycle calls are accepted and keep no state.
 * getInstance is synchronized, so every caller shares one object.
 */
package com.quarador.android;

import android.content.Context;

/**
 * Stand-in for the push service's client: nothing in this build names a push server, so it keeps no
 * connection. Modules reach the app by notification (LIntentHelper) and the Loader broadcast.
 */
public class LPushLoaderHelper {

	private static LPushLoaderHelper _instance = null;

	public static synchronized LPushLoaderHelper getInstance() {
		if (_instance == null)
			_instance = new LPushLoaderHelper();
		return _instance;
	}

	public void init(Context context) {
	}

	public void start() {
	}
}
