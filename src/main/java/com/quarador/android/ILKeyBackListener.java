/*
 * Receives back-key events with key code and KeyEvent and returns a boolean.
 */
package com.quarador.android;

import android.view.KeyEvent;

public interface ILKeyBackListener {
	public boolean onLKeyBack(int keyCode, KeyEvent event);
}
