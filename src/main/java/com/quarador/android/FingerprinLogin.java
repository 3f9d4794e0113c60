/*
 * Looks up the stored login record for the user given to setUserInfo to decide whether this
 * verifier is enabled, and answers showVerify with an immediate negative result through the
 * listener. setUserInfo must come before getEnable, and stop detaches the listener so that later
 * showVerify calls report nothing.
 */
package com.quarador.android;

import android.app.Activity;
import android.widget.LinearLayout;

import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginUserInfo;

/**
 * The fingerprint reader stands in here: a verifier the user turned on reports that the device can't check,
 * so login goes on by password.
 */
public class FingerprinLogin implements ILoginVerify {

	protected Activity _activity = null;
	private LinearLayout _bodyview = null;
	private ILoginVerifyListener _listener = null;
	protected String _username = null;

	public FingerprinLogin(Activity activity) {
		_activity = activity;
	}

	@Override
	public String getName() {
		return "FingerprinLogin";
	}

	@Override
	public boolean getEnable() {
		// Only a stored flag of exactly 1 enables the verifier; a missing record or any other
		// value disables it.
		LoginUserInfo info = LDBHelper.queryForId(_activity, LoginUserInfo.class, _username == null ? "" : _username);
		return info != null && 1 == info.getFingerprinLogin();
	}

	@Override
	public long getWaitTime() {
		// Zero means no wait is requested before verification.
		return 0;
	}

	@Override
	public void setBodyView(LinearLayout view) {
		_bodyview = view;
	}

	@Override
	public void setUserInfo(String username, String pwd, boolean lockpwd, boolean autologin) {
		_username = username;
	}

	@Override
	public void setListener(ILoginVerifyListener listener) {
		_listener = listener;
	}

	@Override
	public void showVerify() {
		if (_listener != null)
			_listener.onLoginVerifyFinish(false, 0, null);
	}

	@Override
	public void stop() {
		_listener = null;
	}
}
