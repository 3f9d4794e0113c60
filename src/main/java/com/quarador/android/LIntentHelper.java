package com.quarador.android;

import android.content.Context;

public class LIntentHelper {

	private static LIntentHelper _instance = null;
	private Context _context = null;

	public static synchronized LIntentHelper getInstance() {
		if (_instance == null)
			_instance = new LIntentHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
