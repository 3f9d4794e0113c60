/*
 * Pluggable login verification: takes credentials and a layout to fill, shows its UI, reports
 * through its listener and can be stopped.
 */
package com.quarador.android;

import android.widget.LinearLayout;

public interface ILoginVerify {
	public String getName();

	public boolean getEnable();

	public long getWaitTime();

	public void setBodyView(LinearLayout view);

	public void setUserInfo(String username, String pwd, boolean lockpwd, boolean autologin);

	public void setListener(ILoginVerifyListener listener);

	public void showVerify();

	public void stop();
}
