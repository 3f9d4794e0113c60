package com.quarador.android;

import android.content.Context;

public class LConfirmHelper {

	private static LConfirmHelper _instance = null;
	private Context _context = null;

	public static synchronized LConfirmHelper getInstance() {
		if (_instance == null)
			_instance = new LConfirmHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
