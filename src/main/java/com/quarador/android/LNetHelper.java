/*
 * Reports the current network type from ConnectivityManager. After start, it relays connectivity
 * broadcasts to the registered INetWorkListener objects as a connected or disconnected flag. init
 * must run first, because getNetState and start both need the stored context. stop unregisters the
 * receiver so that start can register again.
 */
package com.quarador.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class LNetHelper {

	private static LNetHelper _instance = null;
	private Context _context = null;

	public static LNetHelper getInstance() {
		if (_instance == null) {
			synchronized (LNetHelper.class) {
				if (_instance == null) {
					_instance = new LNetHelper();
				}
			}
		}
		return _instance;
	}

	public void init(Context context) {
		// The application context is stored rather than the one passed in, so the singleton never
		// holds on to an Activity.
		_context = context.getApplicationContext();
	}

	/**
	 * 0 无网络，1 WIFI，2 移动网络，3 其他；未初始化时返回 -1
	 */
	public int getNetState() {
		try {
			if (_context == null) {
				return -1;
			}
			ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				return 0;
			}
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return 1;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				return 2;
			}
			return 3;
		} catch (Exception e) {
		}
		return -1;
	}

	private final List<INetWorkListener> _listeners = new ArrayList<INetWorkListener>();
	private BroadcastReceiver _receiver = null;

	public void addListener(INetWorkListener listener) {
		if (listener != null && !_listeners.contains(listener))
			_listeners.add(listener);
	}

	public void start() {
		try {
			// The null check on _receiver keeps repeated start calls from registering a second
			// receiver.
			if (_context != null && _receiver == null) {
				_receiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						// Collapses the detailed state to 0 when offline and 1 otherwise. Any
						// other value, including -1 from an error, reports 1.
						int state = getNetState() == 0 ? 0 : 1;
						for (int i = 0; i < _listeners.size(); i++) {
							_listeners.get(i).onNetWorkStateChanged(state);
						}
					}
				};
				_context.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			if (_context != null && _receiver != null)
				_context.unregisterReceiver(_receiver);
		} catch (Exception e) {
		}
		// Cleared even when unregistering failed, so the next start registers a new receiver.
		_receiver = null;
	}
}
