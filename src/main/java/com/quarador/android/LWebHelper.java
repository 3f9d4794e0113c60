package com.quarador.android;

import android.content.Context;

public class LWebHelper {

	private static LWebHelper _instance = null;
	private Context _context = null;

	public static synchronized LWebHelper getInstance() {
		if (_instance == null)
			_instance = new LWebHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
