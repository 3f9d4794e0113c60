/*
 * Receives a docked form, its edge flags, and position and size.
 */
package com.quarador.android;

public interface IFormDockListener {
	public void onFormDocked(Form form, boolean right, boolean bottom, boolean left, boolean top, float x, float y, float w, float h);
}
