package com.quarador.android;

import android.content.Context;

public class LInitHelper {

	private static LInitHelper _instance = null;
	private Context _context = null;

	public static synchronized LInitHelper getInstance() {
		if (_instance == null)
			_instance = new LInitHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
