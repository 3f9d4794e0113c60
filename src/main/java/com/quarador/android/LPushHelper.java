package com.quarador.android;

import android.content.Context;

public class LPushHelper {

	private static LPushHelper _instance = null;
	private Context _context = null;

	public static synchronized LPushHelper getInstance() {
		if (_instance == null)
			_instance = new LPushHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	private boolean _started = false;

	public void start() {
		_started = true;
	}

	public void destroy() {
		_started = false;
		_context = null;
	}
}
