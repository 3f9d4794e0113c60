/*
 * Percent-escapes text one UTF-16 char at a time: ASCII letters, digits and @*_+-./ pass through,
 * other chars below 256 become %XX and the rest become %uXXXX.
 */
package com.quarador.LEAP.Base.Net;

public class Escape {

	private static final String SAFE = "@*_+-./";

	public static String escape(String src) {
		if (src == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(src.length() * 2);
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || SAFE.indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				// Example: a space (32) becomes %20, and a char of 0xE9 becomes %E9.
				sb.append('%').append(String.format("%02X", (int) c));
			} else {
				// Example: a char of 0x4E2D becomes %u4E2D; each half of a surrogate pair is
				// written as its own %u unit.
				sb.append("%u").append(String.format("%04X", (int) c));
			}
		}
		return sb.toString();
	}
}
