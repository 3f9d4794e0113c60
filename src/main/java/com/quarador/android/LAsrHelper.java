package com.quarador.android;

import android.content.Context;

public class LAsrHelper {

	private static LAsrHelper _instance = null;
	private Context _context = null;

	public static synchronized LAsrHelper getInstance() {
		if (_instance == null)
			_instance = new LAsrHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	private IAsrTask _task = null;

	public void setTask(IAsrTask task) {
		_task = task;
	}

	public void load() {
	}

	public void showForm() {
	}
}
