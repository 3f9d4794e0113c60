package com.quarador.android;

import android.content.Context;

public class LConfigHelper {

	private static LConfigHelper _instance = null;
	private Context _context = null;

	public static synchronized LConfigHelper getInstance() {
		if (_instance == null)
			_instance = new LConfigHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
