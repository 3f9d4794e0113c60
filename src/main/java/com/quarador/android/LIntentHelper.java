/*
 * Turns an Intent that carries a resname extra into an IntentLoader run. It copies the msgid,
 * resname and clsname extras and deserializes the optional params JSON into an EntityBean. Intents
 * without resname are ignored, and any error is swallowed.
 */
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
			if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("resname"))) {
				IntentLoader loader = new IntentLoader(_context);
				loader.setMsgid(intent.getStringExtra("msgid"));
				loader.setResname(intent.getStringExtra("resname"));
				loader.setClsname(intent.getStringExtra("clsname"));
				// Params are parsed only when the extra is non-empty, so a missing or blank extra
				// leaves the loader without params.
				if (!TextUtils.isEmpty(intent.getStringExtra("params")))
					loader.setParams(FrameworkManager.getInstance().DeSerialize(intent.getStringExtra("params"), EntityBean.class));
				loader.start();
			}
		} catch (Exception e) {
		}
	}
}
