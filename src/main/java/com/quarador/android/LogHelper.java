package com.quarador.android;

import android.content.Context;
import android.util.Log;

public class LogHelper {

	private static final String TAG = "LEAP";
	private static LogHelper _instance = null;

	public static LogHelper getInstance() {
		if (_instance == null) {
			synchronized (LogHelper.class) {
				if (_instance == null) {
					_instance = new LogHelper();
				}
			}
		}
		return _instance;
	}

	public void i(Class<?> cls, String msg) {
		Log.i(TAG, cls.getSimpleName() + " " + msg);
	}

	public void e(Class<?> cls, String msg) {
		Log.e(TAG, cls.getSimpleName() + " " + msg);
	}

	public void e(LogSubType type, String msg) {
		Log.e(TAG, type + " " + msg);
	}

	public void e(String msg) {
		Log.e(TAG, msg);
	}

	private Context _context = null;
	private String _userName = null;
	private String _resName = null;

	public void init(Context context) {
		_context = context;
	}

	public void initlog4j() {
	}

	public void setUserName(String name) {
		_userName = name;
	}

	public void setResName(String name) {
		_resName = name;
	}

	public void removeLog(long timeout) {
	}

	public void stop() {
	}

	public void uploadLoginLog() {
	}

	public void uploadBusinessLog() {
	}

	public void uploadErrorLog() {
	}
}
