/*
 * Subclass of FingerprinLogin that reports its own name and stores a background bitmap;
 * availability comes from the user's stored login record.
 */
package com.quarador.android.facelogin;

import android.app.Activity;
import android.graphics.Bitmap;

import com.quarador.android.FingerprinLogin;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginUserInfo;

/**
 * The camera and face check stand in here, as for FingerprinLogin.
 */
public class FaceLogin extends FingerprinLogin {

	private Bitmap _background = null;

	public FaceLogin(Activity activity) {
		super(activity);
	}

	public void setBackground(Bitmap bitmap) {
		_background = bitmap;
	}

	@Override
	public String getName() {
		return "FaceLogin";
	}

	@Override
	public boolean getEnable() {
		// Enabled only when a login record exists for the current user, looked up by an empty id
		// if none is set, with login type 1.
		LoginUserInfo info = LDBHelper.queryForId(_activity, LoginUserInfo.class, _username == null ? "" : _username);
		return info != null && 1 == info.getLoginType();
	}
}
