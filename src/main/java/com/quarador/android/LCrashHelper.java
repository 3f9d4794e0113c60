package com.quarador.android;

import android.content.Context;

public class LCrashHelper {

	private static LCrashHelper _instance = null;
	private Context _context = null;

	public static synchronized LCrashHelper getInstance() {
		if (_instance == null)
			_instance = new LCrashHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
