/*
 * Process-wide singleton that keeps the Context passed to init; getInstance builds it lazily under
 * the class lock, so every caller shares one instance.
 */
package com.quarador.android;

import android.content.Context;

public class LTrackerHelper {

	private static LTrackerHelper _instance = null;
	private Context _context = null;

	public static synchronized LTrackerHelper getInstance() {
		if (_instance == null)
			_instance = new LTrackerHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	private boolean _started = true;

	public void upload() {
	}

	public void stop() {
		_started = false;
	}
}
