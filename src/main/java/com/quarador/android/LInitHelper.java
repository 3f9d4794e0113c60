/*
 * Runs the app's start-up steps. createTable creates the local database tables. load checks the
 * device with the server on a background task, then reports the outcome to the IInitListener on
 * the main thread. init must set the context before createTable runs.
 */
package com.quarador.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginLaunchTable;
import com.quarador.android.database.table.mediaTable;
import com.quarador.android.database.table.moduleInstallTable;
import com.quarador.android.database.table.moduleTable;

public class LInitHelper {

	private static LInitHelper _instance = null;
	private Context _context = null;
	private IInitListener _listener = null;
	private boolean _pingenable = true;

	public static synchronized LInitHelper getInstance() {
		if (_instance == null)
			_instance = new LInitHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public void setListener(IInitListener listener) {
		_listener = listener;
	}

	public void createTable() {
		LDBHelper.createTable(_context, moduleTable.class);
		LDBHelper.createTable(_context, moduleInstallTable.class);
		LDBHelper.createTable(_context, mediaTable.class);
		LDBHelper.createTable(_context, LoginLaunchTable.class, 2);
	}

	public void load() {
		FrameworkManager.getInstance().doTask(new Runnable() {

			@Override
			public void run() {
				FrameworkManager fm = FrameworkManager.getInstance();
				// Entry is allowed outright when device verification is off. Otherwise only an
				// explicit TRUE reply counts, so a null or false reply denies entry.
				final boolean entry = !fm.getDeviceVerificationEnable() || Boolean.TRUE.equals(
						fm.getClient().call("app_checkDevice", Boolean.class, new String[] { fm.getDeviceId_2() }));
				// The outcome is posted to the main looper so that listener callbacks can touch
				// the UI.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						// A listener set after load but before this Runnable runs is still used,
						// because the field is read here.
						if (_listener == null)
							return;
						if (!entry) {
							_listener.onInitNoEntry();
							return;
						}
						// On entry the calls come in a fixed order: ping (only when enabled), then
						// share screen, then finish.
						if (_pingenable)
							_listener.onInitDoPing();
						_listener.onInitShareScreen();
						_listener.onInitFinish();
					}
				});
			}
		});
	}

	public boolean getPingEnable() {
		return _pingenable;
	}

	public void setPingEnable(boolean enable) {
		_pingenable = enable;
	}
}
