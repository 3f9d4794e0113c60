/*
 * Installs a process-wide uncaught-exception handler that logs the stack trace through LogHelper
 * and then passes the throwable to the handler that was installed before. destroy puts that
 * earlier handler back. init and destroy share the saved handler in _default.
 */
package com.quarador.android;

import android.content.Context;
import android.util.Log;

public class LCrashHelper {

	private static LCrashHelper _instance = null;
	private Context _context = null;

	public static synchronized LCrashHelper getInstance() {
		if (_instance == null)
			_instance = new LCrashHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
		// The guard stops a repeated init from wrapping the handler a second time; later calls
		// only replace the context.
		if (_default == null) {
			_default = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread t, Throwable e) {
					LogHelper.getInstance().e(LCrashHelper.class, Log.getStackTraceString(e));
					// Chaining to the saved handler keeps the platform's normal crash handling
					// after the log line is written.
					if (_default != null)
						_default.uncaughtException(t, e);
				}
			});
		}
	}

	private Thread.UncaughtExceptionHandler _default = null;

	public void destroy() {
		if (_default != null)
			Thread.setDefaultUncaughtExceptionHandler(_default);
		_default = null;
	}
}
