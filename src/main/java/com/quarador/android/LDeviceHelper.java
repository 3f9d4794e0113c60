package com.quarador.android;

import android.content.Context;

public class LDeviceHelper {

	private static LDeviceHelper _instance = null;
	private Context _context = null;

	public static synchronized LDeviceHelper getInstance() {
		if (_instance == null)
			_instance = new LDeviceHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
