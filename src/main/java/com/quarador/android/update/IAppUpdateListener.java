/*
 * Receives the update result, -1 or 0, and any downloaded file path.
 */
package com.quarador.android.update;

public interface IAppUpdateListener {
	public void onAppUpdateFinish(int result, String filename);
}
