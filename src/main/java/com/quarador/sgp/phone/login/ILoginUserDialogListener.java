/*
 * Callback that gets one String when the dialog finishes.
 */
package com.quarador.sgp.phone.login;

public interface ILoginUserDialogListener
{
	void onLoginUserDialogFinish(String content);
}
