/*
 * Receives transfer progress callbacks and is polled for a cancel request.
 */
package com.quarador.LEAP.Base.Util;

public interface ProcessHandler {

	public void onStart(long total);

	public void onProcess(long percent, long bytes);

	public void onComplete();

	public void onError(String message, Exception e);

	public boolean getCancle();
}
