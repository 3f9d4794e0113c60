/*
 * Declares the operations a web view wrapper offers: setting a listener, loading URLs or data,
 * syncing and clearing cookies, history navigation, cache clearing and running JavaScript.
 */
package com.quarador.android;

import android.webkit.ValueCallback;

public interface IWebView{
	public void setListener(IWebListener listener);
	public void release();
	public void destroy();
	public void setClientName(String clientName);
	public void syncCookies(String url);
	public void loadData(String data);
	public void loadUrl(String pageUrl);
	public void loadDataWithBaseURL(String baseUrl);
	public void onResume();
	public boolean back();
	public void clearHistory();
	public void clearCache(boolean value);
	/**
	 * The script's result reaches the caller through resultCallback, not as a return value.
	 */
	public void evaluateJavascript(String script, ValueCallback<String> resultCallback);
	public String getUrl();
	public void setFormLevel(int value);
	public void clearCookies();
}
