/*
 * Stands in for android.support.v4.view.ViewCompat (support-compat 28, an AAR only):
 * getLayoutDirection through View.getLayoutDirection.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

	public static int getLayoutDirection(View view) {
		return view.getLayoutDirection();
	}
}
