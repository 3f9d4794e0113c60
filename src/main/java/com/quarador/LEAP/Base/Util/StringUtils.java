/*
 * Treats null and zero-length strings as empty; whitespace such as " " counts as not empty.
 */
package com.quarador.LEAP.Base.Util;

public class StringUtils {

	public static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}
}
