package com.quarador.android;

import android.content.Context;

public class LKeyboardHelper {

	private static LKeyboardHelper _instance = null;
	private Context _context = null;

	public static synchronized LKeyboardHelper getInstance() {
		if (_instance == null)
			_instance = new LKeyboardHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
