package com.quarador.android;

import android.content.Context;

public class LTermsHelper {

	private static LTermsHelper _instance = null;
	private Context _context = null;

	public static synchronized LTermsHelper getInstance() {
		if (_instance == null)
			_instance = new LTermsHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
