/*
 * Receives the outcome code of a login and its username.
 */
package com.quarador.android;

public interface ILoginListener {
	public void onLoginFinish(int what, String username);
}
