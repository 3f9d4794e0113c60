/*
 * Stands in for android.support.v4.content.PermissionChecker (support-compat 28, an AAR only):
 * checkSelfPermission through Context.checkSelfPermission.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

	public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

	public static int checkSelfPermission(Context context, String permission) {
		// Skips the app-op check that PermissionChecker also makes.
		return context.checkSelfPermission(permission);
	}
}
