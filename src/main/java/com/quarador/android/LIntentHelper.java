package com.quarador.android;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quarador.LEAP.Base.Objects.EntityBean;

public class LIntentHelper {

	private static LIntentHelper _instance = null;
	private Context _context = null;

	public static synchronized LIntentHelper getInstance() {
		if (_instance == null)
			_instance = new LIntentHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public void doIntent(Intent intent) {
		try {
			if (intent != null && intent.hasExtra("resname")) {
				EntityBean params = null;
				if (!TextUtils.isEmpty(intent.getStringExtra("params")))
					params = FrameworkManager.getInstance().DeSerialize(intent.getStringExtra("params"), EntityBean.class);
				LLoadHelper.getInstance().load(intent.getStringExtra("resname"), intent.getStringExtra("clsname"), params);
			}
		} catch (Exception e) {
		}
	}
}
