package com.quarador.android;

/**
 * Enum with a single constant, System, and no fields or methods.
 */
public enum WebCore {
	System
}
