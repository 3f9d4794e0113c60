/*
 * Receives the integer result code when a ping finishes.
 */
package com.quarador.android;

public interface ILPingListener {

	public void onLPingFinish(int code);
}
