/*
 * Receives tip text during verification, then the outcome, source and password.
 */
package com.quarador.android;

public interface ILoginVerifyListener {
	public void onLoginVerifyShowTips(String tips);

	public void onLoginVerifyFinish(boolean flag, int verifysource, String pwd);
}
