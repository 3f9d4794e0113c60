/*
 * Opens the dialer and the SMS composer and reads the app's display label, all through the Context
 * given to init, which must run first. Every method swallows exceptions, so a failure is silent.
 */
package com.quarador.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class LDeviceHelper {

	private static LDeviceHelper _instance = null;
	private Context _context = null;

	public static synchronized LDeviceHelper getInstance() {
		if (_instance == null)
			_instance = new LDeviceHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public String getAppName() {
		try {
			// If the label cannot be read, including when init was never called, execution falls
			// through to the empty-string return.
			return _context.getPackageManager().getApplicationLabel(_context.getApplicationInfo()).toString();
		} catch (Exception err) {
		} finally {
		}
		return "";
	}

	public void callTel(String tel) {
		try {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
			// NEW_TASK lets the activity start from a Context that is not an Activity, such as the
			// application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_context.startActivity(intent);
		} catch (Exception err) {
		} finally {
		}
	}

	public void callSms(String tel, String body, boolean edit) {
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tel));
			// The message text travels in the sms_body extra of the SENDTO intent.
			intent.putExtra("sms_body", body);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_context.startActivity(intent);
		} catch (Exception err) {
		} finally {
		}
	}
}
