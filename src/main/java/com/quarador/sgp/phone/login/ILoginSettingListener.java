/*
 * Callback with one method that takes no arguments and returns nothing.
 */
package com.quarador.sgp.phone.login;

public interface ILoginSettingListener
{
	void onSettingFinish();
}
