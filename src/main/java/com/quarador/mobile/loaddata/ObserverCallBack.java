/*
 * Receives a request's body text, MIME type and raw response, optionally with the runnable that
 * produced it.
 */
package com.quarador.mobile.loaddata;

import org.apache.http.HttpResponse;

public interface ObserverCallBack {
	public void back(String resultString, String mimeType, HttpResponse httpResponse);
	public void back(String resultString, String mimeType, HttpResponse httpResponse, Runnable runnable);
}
