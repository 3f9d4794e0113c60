/*
 * Called when the terms step finishes.
 */
package com.quarador.android;

public interface ITermsListener {
	public void onTermsFinish();
}
