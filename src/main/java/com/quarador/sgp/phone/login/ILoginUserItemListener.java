/*
 * Callback pair that gets a String for selecting or deleting an entry.
 */
package com.quarador.sgp.phone.login;

public interface ILoginUserItemListener
{
	void onLoginUserSelected(String src);
	void onLoginUserDelete(String src);
}
