package com.quarador.android;

import android.content.Context;

public class LDownloadFileProgressManager {

	private static LDownloadFileProgressManager _instance = null;
	private Context _context = null;

	public static synchronized LDownloadFileProgressManager getInstance() {
		if (_instance == null)
			_instance = new LDownloadFileProgressManager();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
