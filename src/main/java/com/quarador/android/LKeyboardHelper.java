/*
 * Singleton that holds the Context from init and the LKeyboardView from setView; destroy drops
 * both references.
 */
package com.quarador.android;

import android.content.Context;
import android.widget.EditText;

import com.quarador.android.widget.LKeyboardView;

public class LKeyboardHelper {

	private static LKeyboardHelper _instance = null;
	private Context _context = null;
	private LKeyboardView _view = null;

	public static synchronized LKeyboardHelper getInstance() {
		if (_instance == null)
			_instance = new LKeyboardHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public void setView(LKeyboardView view) {
		_view = view;
	}

	public void bind(EditText view) {
	}

	public void destroy() {
		_view = null;
		_context = null;
	}
}
