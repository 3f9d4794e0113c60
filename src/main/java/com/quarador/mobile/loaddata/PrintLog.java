/*
 * Static logging wrappers forward to android.util.Log only when mDebuggable is at least the level
 * each method requires. mDebuggable starts at LEVEL_NONE and no code here changes it, so every
 * call is dropped.
 */
package com.quarador.mobile.loaddata;

import android.util.Log;

public class PrintLog {
	/**
	 * A higher value enables more methods. LEVEL_VERBOSE (1) lets only v() through, while
	 * LEVEL_ERROR (5) lets all five through.
	 */
	private static int mDebuggable = PrintLog.LEVEL_NONE;
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_VERBOSE = 1;
	public static final int LEVEL_DEBUG = 2;
	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_WARN = 4;
	public static final int LEVEL_ERROR = 5;

	public static void v(String tag, String msg) {
		if (mDebuggable >= LEVEL_VERBOSE) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (mDebuggable >= LEVEL_DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (mDebuggable >= LEVEL_INFO) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (mDebuggable >= LEVEL_WARN) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (mDebuggable >= LEVEL_ERROR) {
			Log.e(tag, msg);
		}
	}
	
}
