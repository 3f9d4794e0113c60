/*
 * Singleton that turns AICall messages into an AI search form. init stores the context and
 * registers with FrameworkManager for GlobalEventCode.AICall. Each message's first argument is
 * searched as a string: any open AIForm is closed and a fresh LAIForm is shown and refreshed.
 */
package com.quarador.android;

import android.content.Context;

import com.quarador.android.widget.LAIForm;

public class LAIHelper implements ILSMsgListener {

	private static LAIHelper _instance = null;
	private Context _context = null;

	public static synchronized LAIHelper getInstance() {
		if (_instance == null)
			_instance = new LAIHelper();
		return _instance;
	}

	public void init(Context context) {
		_context = context;
		FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.AICall, this);
	}

	// 新的搜索关闭上一个结果窗体, 其未完成的远程查询由新窗体按方法名取消
	public void search(String text) {
		FrameworkManager.getInstance().closeForm(FormLevel.AIForm, true);
		LAIForm form = new LAIForm(_context);
		form.setSearch(text);
		FrameworkManager.getInstance().showForm(_context, form, FormLevel.AIForm);
		form.refresh();
	}

	@Override
	public <T> Object onLSMsg(int what, T... args) {
		// It returns true only when it ran a search; a wrong code or missing or null first
		// argument returns null.
		if (GlobalEventCode.AICall == what && args != null && args.length > 0 && args[0] != null) {
			search(args[0].toString());
			return true;
		}
		return null;
	}
}
