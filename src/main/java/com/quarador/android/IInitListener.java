/*
 * Callbacks for the outcomes and follow-up steps of initialization.
 */
package com.quarador.android;

public interface IInitListener {
	public void onInitFinish();

	public void onInitNoEntry();

	public void onInitDoPing();

	public void onInitShareScreen();
}
