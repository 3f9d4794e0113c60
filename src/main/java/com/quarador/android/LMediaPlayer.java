package com.quarador.android;

import android.content.Context;

public class LMediaPlayer {

	private static LMediaPlayer _instance = null;
	private Context _context = null;

	public static synchronized LMediaPlayer getInstance() {
		if (_instance == null)
			_instance = new LMediaPlayer();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
