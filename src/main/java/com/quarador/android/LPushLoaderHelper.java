package com.quarador.android;

import android.content.Context;

public class LPushLoaderHelper {

	private static LPushLoaderHelper _instance = null;
	private Context _context = null;

	public static synchronized LPushLoaderHelper getInstance() {
		if (_instance == null)
			_instance = new LPushLoaderHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	private boolean _started = false;

	public void start() {
		_started = true;
	}
}
