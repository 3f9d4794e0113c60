/*
 * Holds the app's shared font sizes as public mutable fields. They start at their nominal values
 * and are rescaled by a per-user factor, which callers read directly after initFontSizeByUserName.
 */
package com.quarador.android;

import android.content.Context;

public class UIManager {

	private static UIManager _instance = null;

	public float FontSize12 = 12f;
	public float FontSize14 = 14f;
	public float FontSize15 = 15f;
	public float FontSize16 = 16f;
	public float FontSize17 = 17f;
	public float FontSize18 = 18f;

	public static UIManager getInstance() {
		if (_instance == null) {
			synchronized (UIManager.class) {
				if (_instance == null) {
					_instance = new UIManager();
				}
			}
		}
		return _instance;
	}

	public void initFontSizeByUserName(Context context, String username) {
		// The factor comes from the private "UIManager" preferences under fontscale_ plus the user
		// name and defaults to 1. A factor of 1.2 makes FontSize14 16.8.
		float scale = context.getSharedPreferences("UIManager", Context.MODE_PRIVATE).getFloat("fontscale_" + username, 1f);
		FontSize12 = 12f * scale;
		FontSize14 = 14f * scale;
		FontSize15 = 15f * scale;
		FontSize16 = 16f * scale;
		FontSize17 = 17f * scale;
		FontSize18 = 18f * scale;
	}
}
