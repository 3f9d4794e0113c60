package com.quarador.android.facelogin;

import android.app.Activity;
import android.graphics.Bitmap;

import com.quarador.android.FingerprinLogin;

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
}
