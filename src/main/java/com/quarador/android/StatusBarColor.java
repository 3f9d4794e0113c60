package com.quarador.android;

/**
 * Two-value choice, BLACK or WHITE, with no fields or behavior attached.
 */
public enum StatusBarColor {
	BLACK, WHITE
}
