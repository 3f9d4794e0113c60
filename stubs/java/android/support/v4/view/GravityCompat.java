/*
 * Stands in for android.support.v4.view.GravityCompat (support-compat 28, an AAR only):
 * getAbsoluteGravity through Gravity.getAbsoluteGravity.
 */
package android.support.v4.view;

import android.view.Gravity;

public class GravityCompat {

	public static int getAbsoluteGravity(int gravity, int layoutDirection) {
		return Gravity.getAbsoluteGravity(gravity, layoutDirection);
	}
}
