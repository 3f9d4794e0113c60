/*
 * Holds one lazily created, process-wide instance, reached through the synchronized getInstance,
 * with an OnDestroy hook.
 */
package com.quarador.android;

public class LDownloadFileProgressManager {

	private static LDownloadFileProgressManager _instance = null;

	public static synchronized LDownloadFileProgressManager getInstance() {
		if (_instance == null)
			_instance = new LDownloadFileProgressManager();
		return _instance;
	}

	public void OnDestroy() {
	}
}
