/*
 * A WebView with JavaScript and DOM storage enabled and a bridge object registered under the name
 * quarador. The bridge reports title visibility and title changes back to this view, which
 * forwards them to the optional web listener. HTML passed to loadData is kept so
 * loadDataWithBaseURL can reload the same markup against a base URL later.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarador.android.IWebJs;
import com.quarador.android.IWebListener;
import com.quarador.android.IWebView;

public class LWebView extends WebView implements IWebView, IWebJs.IWebJsListener {

	public static final String JS_NAME = "quarador";

	private IWebJs _webjs = null;
	private IWebListener _listener = null;
	private String _clientName = null;
	private String _data = null;

	public LWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to
		// another app.
		setWebViewClient(new WebViewClient());
		_webjs = new IWebJs(this);
		_webjs.setListener(this);
		addJavascriptInterface(_webjs, JS_NAME);
	}

	@Override
	public void setListener(IWebListener listener) {
		_listener = listener;
	}

	@Override
	public void release() {
		_listener = null;
		// The listener is cleared so no further title callbacks are forwarded, and the bridge is
		// unregistered from the view.
		removeJavascriptInterface(JS_NAME);
	}

	@Override
	public void setClientName(String clientName) {
		_clientName = clientName;
	}

	@Override
	public void syncCookies(String url) {
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().flush();
	}

	@Override
	public void loadData(String data) {
		_data = data;
		loadData(data, "text/html; charset=UTF-8", null);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl) {
		// This uses the markup stored by the last loadData call; before any such call that markup
		// is null.
		loadDataWithBaseURL(baseUrl, _data, "text/html", "UTF-8", null);
	}

	@Override
	public boolean back() {
		// Returns true when history was consumed, so the caller can close the page on false.
		if (canGoBack()) {
			goBack();
			return true;
		}
		return false;
	}

	@Override
	public void setFormLevel(int value) {
		_webjs.setFormLevel(value);
	}

	@Override
	public void clearCookies() {
		CookieManager.getInstance().removeAllCookies(null);
	}

	@Override
	public void onIWebJsTitleVisible(boolean visible) {
		if (_listener != null)
			_listener.onWebTitleVisible(visible);
	}

	@Override
	public void onIWebJsTitleChanged(String title) {
		if (_listener != null)
			_listener.onWebTitleChanged(title);
	}
}
