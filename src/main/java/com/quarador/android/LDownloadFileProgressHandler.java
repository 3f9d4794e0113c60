/*
 * Callback that receives a downloaded buffer, its valid length and the file name, and returns the
 * bytes to use.
 */
package com.quarador.android;

public interface LDownloadFileProgressHandler {

	public byte[] preprocess(byte[] buffer, int size, String fileName);
}
