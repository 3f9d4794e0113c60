/*
 * Stands in for android.support.v4.app.ActivityCompat (support-compat 28, an AAR only): the two
 * members the app calls, done through the platform Activity methods.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	/**
	 * Unlike ActivityCompat, no API 23 check guards this call.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
