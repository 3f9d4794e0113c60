package com.quarador.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
}
