/*
 * Notified when the web title's visibility or text changes.
 */
package com.quarador.android;

public interface IWebListener {
	public void onWebTitleVisible(boolean visible);

	public void onWebTitleChanged(String title);
}
