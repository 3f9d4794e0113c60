/*
 * Reads and writes whole text files as UTF-8; IO errors are printed and go no further, so read
 * returns null and write simply stops.
 */
package com.quarador.mobile.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

	public static String read(String path, Context context) {
		File file = new File(path);
		// A missing file and a failed read both yield null, so callers cannot tell them apart.
		if (!file.exists()) {
			return null;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// Copies in 1 KB chunks into memory and decodes only at the end, so multi-byte
			// characters split across chunks stay intact.
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) != -1) {
				bo.write(buffer, 0, length);
			}
			return new String(bo.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void write(String path, String content, Context context) {
		if (content == null) {
			return;
		}
		File file = new File(path);
		// Missing parent directories are created first; a bare file name has no parent and skips
		// this.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		OutputStream os = null;
		try {
			// Opening truncates any existing file, so the content replaces it rather than being
			// appended.
			os = new FileOutputStream(file);
			os.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
