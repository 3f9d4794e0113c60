/*
 * Singleton that only stores a context through init; it has no other behaviour.
 */
package com.quarador.android;

import android.content.Context;

public class LAudioTracker {

	private static LAudioTracker _instance = null;
	private Context _context = null;

	public static synchronized LAudioTracker getInstance() {
		if (_instance == null)
			_instance = new LAudioTracker();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
