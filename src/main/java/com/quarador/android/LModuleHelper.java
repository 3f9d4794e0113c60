/*
 * Lazily created singleton, reached through a synchronized getInstance, that only keeps the
 * Context passed to init.
 */
package com.quarador.android;

import android.content.Context;

public class LModuleHelper {

	private static LModuleHelper _instance = null;
	private Context _context = null;

	public static synchronized LModuleHelper getInstance() {
		if (_instance == null)
			_instance = new LModuleHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
