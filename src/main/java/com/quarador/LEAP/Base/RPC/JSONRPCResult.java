/*
 * Holds a result string, which is null until populated.
 */
package com.quarador.LEAP.Base.RPC;

public class JSONRPCResult {

	private String result = null;

	public String getResult() {
		return result;
	}
}
