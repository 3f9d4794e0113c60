package com.quarador.android;

import android.content.Context;

public class LLoginHelper {

	private static LLoginHelper _instance = null;
	private Context _context = null;

	public static synchronized LLoginHelper getInstance() {
		if (_instance == null)
			_instance = new LLoginHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
