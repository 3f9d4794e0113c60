/*
 * Handles a message by integer id with varargs data and returns a result.
 */
package com.quarador.android;

public interface ILFMsgListener {
	public Object onLFMsg(int id, Object... data);
}
