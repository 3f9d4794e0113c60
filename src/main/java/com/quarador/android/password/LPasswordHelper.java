/*
 * Checks the signed-in user's saved password against a rule from local config and warns with an
 * alert when it fails; check returns false only when the alert is shown.
 */
package com.quarador.android.password;

import android.app.Activity;
import android.text.TextUtils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.android.FrameworkManager;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginUserInfo;
import com.quarador.android.database.table.configTable;
import com.quarador.android.widget.LAlert;

public class LPasswordHelper {

	private static LPasswordHelper _instance = null;

	public static synchronized LPasswordHelper getInstance() {
		if (_instance == null)
			_instance = new LPasswordHelper();
		return _instance;
	}

	public boolean check(Activity activity) {
		try {
			QueryBuilder builder = LDBHelper.getQueryBuilder(activity, configTable.class);
			builder.where().eq("type", 7);
			configTable table = LDBHelper.queryForFirst(activity, configTable.class, builder.prepare());
			EntityBean config = table != null ? FrameworkManager.getInstance().DeSerialize(table.getConfig(), EntityBean.class) : null;
			// Passes whenever the type 7 config row is missing, its ischeck is not 1 or its
			// passexp pattern is empty.
			if (config == null || 1 != config.getInt("ischeck", 0) || TextUtils.isEmpty(config.getString("passexp")))
				return true;
			LoginUserInfo user = LDBHelper.queryForId(activity, LoginUserInfo.class, FrameworkManager.getInstance().getUserName());
			String pwd = user != null ? FrameworkManager.getInstance().DESDeEncrypt(user.getPassWord()) : null;
			// No stored user also passes; matches needs the whole password to fit, so with pattern
			// .{8,} the password abc fails and the alert follows.
			if (pwd == null || pwd.matches(config.getString("passexp")))
				return true;
			final LAlert alert = new LAlert(activity);
			alert.setTitle("密码安全提示");
			alert.setContent(config.getString("passtip", "您的密码不符合安全要求，请修改密码"));
			alert.addButton(1, "确定");
			alert.setListener(new LAlert.OnLAlertListener() {

				@Override
				public void onLAlertButtonClick(LAlert a, int buttonType, String buttonText) {
					alert.dismiss();
				}

				@Override
				public void onLAlertCancel(LAlert a) {
				}
			});
			alert.show();
			return false;
		} catch (Exception e) {
		}
		// Any exception, such as a malformed pattern, lets the check pass.
		return true;
	}
}
