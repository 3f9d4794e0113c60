package com.quarador.android;

import android.content.Context;

public class LAIHelper {

	private static LAIHelper _instance = null;
	private Context _context = null;

	public static synchronized LAIHelper getInstance() {
		if (_instance == null)
			_instance = new LAIHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
