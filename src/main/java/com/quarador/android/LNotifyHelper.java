/*
 * Lazily created singleton, reached through a synchronized getInstance, that only keeps the
 * Context passed to init.
 */
package com.quarador.android;

import android.content.Context;

public class LNotifyHelper {

	private static LNotifyHelper _instance = null;
	private Context _context = null;

	public static synchronized LNotifyHelper getInstance() {
		if (_instance == null)
			_instance = new LNotifyHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
