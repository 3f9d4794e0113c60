/*
 * Singleton holding a context set by init; nothing else uses it here.
 */
package com.quarador.android;

import android.content.Context;

public class LBadgeHelper {

	private static LBadgeHelper _instance = null;
	private Context _context = null;

	public static synchronized LBadgeHelper getInstance() {
		if (_instance == null)
			_instance = new LBadgeHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}
}
