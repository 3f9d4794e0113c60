/*
 * Lazily created process-wide singleton; init stores the given Context in that single instance,
 * replacing any earlier one.
 */
package com.quarador.android;

import android.content.Context;

public class LTaskHelper {

	private static LTaskHelper _instance = null;
	private Context _context = null;

	public static synchronized LTaskHelper getInstance() {
		if (_instance == null)
			_instance = new LTaskHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
