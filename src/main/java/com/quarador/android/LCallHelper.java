/*
 * Singleton whose only state is the context set through init.
 */
package com.quarador.android;

import android.content.Context;

public class LCallHelper {

	private static LCallHelper _instance = null;
	private Context _context = null;

	public static synchronized LCallHelper getInstance() {
		if (_instance == null)
			_instance = new LCallHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
