/*
 * Resolves a drawable's resource id by name; returns 0 when none exists.
 */
package com.quarador.android.util;

import android.content.Context;

public class LResourceUtil {
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
