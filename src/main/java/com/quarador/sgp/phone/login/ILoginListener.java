/*
 * Callback with the entered name and password and two checkbox states.
 */
package com.quarador.sgp.phone.login;

public interface ILoginListener
{
	void onLogin(String name,String psd,boolean checkSavePsd,boolean checkAutoLogin);
}
