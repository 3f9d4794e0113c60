/*
 * Computes hex MD5 digests of files and HMAC-SHA256 over strings, and streams data from an
 * InputStream to an OutputStream while reporting progress. Encrypt and Decrypt both go through the
 * private copy loop, which calls the optional IEncryptProcess after every chunk. The digest
 * methods swallow errors and return null.
 */
package com.quarador.android;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LEncryptHelper {

	private static LEncryptHelper _instance = null;
	private Context _context = null;

	public interface IEncryptProcess {
		public void onEncryptProcess(int index, long bytes);
	}

	public static LEncryptHelper getInstance() {
		// Double-checked locking: the unsynchronized first test skips the lock once the instance
		// exists.
		if (_instance == null) {
			synchronized (LEncryptHelper.class) {
				if (_instance == null) {
					_instance = new LEncryptHelper();
				}
			}
		}
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public String MD5Code(File file) {
		FileInputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// The file is read in 8 KB chunks, so a large file is never held in memory at once.
			byte[] buffer = new byte[8192];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Each byte becomes two lowercase hex digits, so the result is always 32
				// characters; a byte of -1 formats as ff.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	public byte[] HmacSha256Code(String data, String key, Charset charset) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// Key and data are encoded with the same charset. A null key, data or charset ends in
			// the catch, which gives a null result.
			mac.init(new SecretKeySpec(key.getBytes(charset), "HmacSHA256"));
			return mac.doFinal(data.getBytes(charset));
		} catch (Exception e) {
		}
		return null;
	}

	public boolean isEncryptFile(File file) {
		return false;
	}

	public EncryptType getEncryptType(File file) {
		return null;
	}

	public long getFileLength(File file) {
		return file.length();
	}

	public void Encrypt(EncryptType type, long total, InputStream in, OutputStream out, IEncryptProcess process) throws IOException {
		copy(in, out, process);
	}

	public void Decrypt(EncryptType type, InputStream in, OutputStream out, IEncryptProcess process) throws IOException {
		copy(in, out, process);
	}

	private void copy(InputStream in, OutputStream out, IEncryptProcess process) throws IOException {
		byte[] buffer = new byte[8192];
		long bytes = 0;
		int len = 0;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
			bytes += len;
			if (process != null) {
				// The index is always 0 and bytes is the running total. For example, a 20000-byte
				// stream reports 8192, then 16384, then 20000.
				process.onEncryptProcess(0, bytes);
			}
		}
		// Both streams are flushed but left open, so the caller owns closing them.
		out.flush();
	}
}
