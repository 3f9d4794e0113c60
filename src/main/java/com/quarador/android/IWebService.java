/*
 * Service called from a web view with a bean and a raw parameter string; it may return any object.
 */
package com.quarador.android;

import com.quarador.LEAP.Base.Objects.EntityBean;

public interface IWebService {
	public Object call(IWebView webView, EntityBean bean, String params);
}
