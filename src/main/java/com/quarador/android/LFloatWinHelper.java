/*
 * Lazily created singleton that holds the Context given to init until destroy clears it.
 */
package com.quarador.android;

import android.content.Context;

public class LFloatWinHelper {

	private static LFloatWinHelper _instance = null;
	private Context _context = null;

	public static synchronized LFloatWinHelper getInstance() {
		if (_instance == null)
			_instance = new LFloatWinHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public void destroy() {
		_context = null;
	}
}
