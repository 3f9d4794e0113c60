/*
 * Stores terms-of-use state in a private SharedPreferences file: whether the user agreed, whether
 * that agreement was sent to the server, and an optional URL for the terms page. The setters only
 * ever move a flag from false to true. Writes use apply, so they are saved asynchronously.
 */
package com.quarador.android;

import android.content.Context;
import android.content.SharedPreferences;

public class LTermsHelper {

	private static final String NAME = "LTermsHelper";
	private static LTermsHelper _instance = null;

	public static synchronized LTermsHelper getInstance() {
		if (_instance == null)
			_instance = new LTermsHelper();
		return _instance;
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public boolean getAgree(Context context) {
		return getPreferences(context).getBoolean("agree", false);
	}

	public void setAgree(Context context) {
		getPreferences(context).edit().putBoolean("agree", true).apply();
	}

	public void setAgreeUrl(Context context, String url) {
		getPreferences(context).edit().putString("agreeurl", url).apply();
	}

	public String getAgreeUrl(Context context) {
		// Returns null when no URL was saved, which LTermsForm takes as a signal to fall back to a
		// local page.
		return getPreferences(context).getString("agreeurl", null);
	}

	public boolean getUpload(Context context) {
		return getPreferences(context).getBoolean("upload", false);
	}

	public void setUpload(Context context) {
		getPreferences(context).edit().putBoolean("upload", true).apply();
	}
}
