/*
 * Uploads a bitmap as a single-file multipart body by compressing it into memory and handing the
 * bytes to UploadFileEntity.
 */
package com.quarador.LEAP.Base.Util;

import android.graphics.Bitmap;

import org.apache.http.client.methods.HttpPost;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class UploadBitmapEntity extends UploadFileEntity {

	public UploadBitmapEntity(Bitmap bitmap, Bitmap.CompressFormat format, int quality, HttpPost post, String name, ProcessHandler handler) {
		// Compression runs inside the this(...) call because it must finish before the superclass
		// constructor gets the byte count. A null or empty name becomes a random UUID with its
		// dashes removed and a .png suffix, whatever format is used.
		this(compress(bitmap, format, quality), null == name || name.length() == 0 ? UUID.randomUUID().toString().replaceAll("-", "") + ".png" : name, post, handler);
	}

	private UploadBitmapEntity(byte[] bytes, String name, HttpPost post, ProcessHandler handler) {
		super(name, name, null, bytes, null, bytes.length, post, handler);
	}

	private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A null format falls back to PNG, and any quality outside 1..99 becomes 100: 85 stays 85,
		// while 0 or 120 becomes 100.
		bitmap.compress(null == format ? Bitmap.CompressFormat.PNG : format, 0 >= quality || 100 <= quality ? 100 : quality, bos);
		return bos.toByteArray();
	}
}
