package com.quarador.android.facelogin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginUserInfo;

import com.quarador.android.ILoginVerify;
import com.quarador.android.ILoginVerifyListener;

public class FaceLogin implements ILoginVerify {

	private Activity _activity = null;
	private Bitmap _background = null;
	private LinearLayout _bodyview = null;
	private ILoginVerifyListener _listener = null;
	private String _username = null;

	public FaceLogin(Activity activity) {
		_activity = activity;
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
		LoginUserInfo info = LDBHelper.queryForId(_activity, LoginUserInfo.class, _username == null ? "" : _username);
		return info != null && 1 == info.getLoginType();
	}

	@Override
	public long getWaitTime() {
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
