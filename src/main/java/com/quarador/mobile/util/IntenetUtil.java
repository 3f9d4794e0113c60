/*
 * Returns 0 when the connectivity service is missing or no network is connected, otherwise
 * classifies the active network.
 */
package com.quarador.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态: 0 无网络, 1 WIFI, 2 移动网络
 */
public class IntenetUtil {

	public static int getNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return 0;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// Any connected type other than TYPE_WIFI lands here, not only mobile networks.
		return 2;
	}
}
