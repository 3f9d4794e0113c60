/*
 * Lists encryption modes; NONE is the only one defined.
 */
package com.quarador.android;

public enum EncryptType {
	NONE
}
