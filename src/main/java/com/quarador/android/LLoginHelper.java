/*
 * Logs in with the credentials stored in FrameworkManager. login makes the server call on a
 * background task and always reports a result code and the user name to the ILoginListener on the
 * main thread. islogin only checks that a user name and a password are stored.
 */
package com.quarador.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quarador.LEAP.Base.Objects.EntityBean;

public class LLoginHelper {

	private static LLoginHelper _instance = null;
	private Context _context = null;
	private ILoginListener _listener = null;
	private final Handler _handler = new Handler(Looper.getMainLooper());

	public static synchronized LLoginHelper getInstance() {
		if (_instance == null)
			_instance = new LLoginHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public void setListener(ILoginListener listener) {
		_listener = listener;
	}

	public boolean islogin() {
		return !TextUtils.isEmpty(FrameworkManager.getInstance().getUserName()) && !TextUtils.isEmpty(FrameworkManager.getInstance().getPassWord());
	}

	public void login() {
		FrameworkManager.getInstance().doTask(new Runnable() {

			@Override
			public void run() {
				int result = 0;
				final String username = FrameworkManager.getInstance().getUserName();
				try {
					// The client is reset before the call, so each attempt starts from a reset
					// client state.
					FrameworkManager.getInstance().getClient().reset();
					EntityBean bean = Global.getInstance().call("app_areaSystemlogin", EntityBean.class, new String[]{username, FrameworkManager.getInstance().getPassWord(), FrameworkManager.getInstance().getLoginSystemName(), null, null, FrameworkManager.getInstance().getLoginSystemArea()});
					// result stays 0 when the call throws, returns null or has no result field, so
					// 0 stands for every failure.
					if (bean != null)
						result = bean.getInt("result", 0);
				} catch (Exception err) {
				} finally {
					// The result is copied into a final local so the posted Runnable can capture
					// it. Posting from finally means the listener hears back even after an
					// exception.
					final int what = result;
					_handler.post(new Runnable() {

						@Override
						public void run() {
							if (_listener != null)
								_listener.onLoginFinish(what, username);
						}
					});
				}
			}
		});
	}
}
