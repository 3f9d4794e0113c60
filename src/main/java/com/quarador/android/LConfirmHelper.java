/*
 * Singleton front for one LConfirmForm: callers set its text, buttons, cancel and outside-click
 * behaviour and a listener, then show it at FormLevel.ConfirmForm. Settings stay on the current
 * form, so reset closes it and makes a fresh one before the next dialog is set up. init must run
 * first, because every setter uses _form.
 */
package com.quarador.android;

import android.content.Context;

import com.quarador.android.widget.LConfirmForm;

public class LConfirmHelper {

	private static LConfirmHelper _instance = null;
	private Context _context = null;
	private LConfirmForm _form = null;

	public static synchronized LConfirmHelper getInstance() {
		if (_instance == null)
			_instance = new LConfirmHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
		_form = new LConfirmForm(context);
	}

	public void reset() {
		// Closing first keeps the old form from staying on screen after it is replaced.
		close();
		_form = new LConfirmForm(_context);
	}

	public void setText(String text) {
		_form.setText(text);
	}

	public void setCancelEnable(boolean enable) {
		_form.setCancelEnable(enable);
	}

	public void setCloseFormOnOutsideClick(boolean value) {
		_form.setCloseFormOnOutsideClick(value);
	}

	public void addButton(String name, String text) {
		_form.addButton(name, text);
	}

	public void setListener(LConfirmForm.ILConfirmFormListener listener) {
		_form.setListener(listener);
	}

	public void show() {
		FrameworkManager.getInstance().showForm(_context, _form, FormLevel.ConfirmForm);
	}

	public void close() {
		if (_form != null)
			_form.closeForm(true);
	}
}
