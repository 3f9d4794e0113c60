/*
 * Notified when the network state or network level changes, as integers.
 */
package com.quarador.android;

public interface INetWorkListener {
	public void onNetWorkStateChanged(int netstate);

	public void onNetWorkLevelChanged(int netlevel);
}
