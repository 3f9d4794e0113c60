package com.quarador.android;

import android.content.Context;

public class LZipHelper {

	private static LZipHelper _instance = null;
	private Context _context = null;

	public static synchronized LZipHelper getInstance() {
		if (_instance == null)
			_instance = new LZipHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
