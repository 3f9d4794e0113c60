/*
 * Callback that reports a single boolean lock state.
 */
package com.quarador.sgp.phone.login;

public interface ILoginUserListener
{
	void onLoginUserLock(boolean lock);
}
