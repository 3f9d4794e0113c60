package com.quarador.android;

import android.content.Context;

public class LMediaRecorder {

	private static LMediaRecorder _instance = null;
	private Context _context = null;

	public static synchronized LMediaRecorder getInstance() {
		if (_instance == null)
			_instance = new LMediaRecorder();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public void destroy() {
		_context = null;
	}
}
