/*
 * Message handler by code; LAIHelper returns true when it handled one and null otherwise.
 */
package com.quarador.android;

public interface ILSMsgListener {
	public <T> Object onLSMsg(int what, T... args);
}
