/*
 * Lazily created process-wide singleton that only stores the Context given to init; getInstance is
 * synchronized on the class.
 */
package com.quarador.android;

import android.content.Context;

public class LWeexHelper {

	private static LWeexHelper _instance = null;
	private Context _context = null;

	public static synchronized LWeexHelper getInstance() {
		if (_instance == null)
			_instance = new LWeexHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
