/*
 * Single-value tag passed to LogHelper.e, where its name is prepended to the message.
 */
package com.quarador.android;

public enum LogSubType {
	REQUEST
}
