/*
 * Streams one file, byte array or input stream as a multipart/form-data request body with a single
 * part. It reports progress to a ProcessHandler and aborts the HttpPost when the handler asks to
 * cancel. The constructor builds the part header and the closing boundary in advance, so the
 * content length is known before writing. writeTo then sends the header, the payload and the
 * trailer in that order.
 */
package com.quarador.LEAP.Base.Util;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 单文件multipart上传实体（与okhttp客户端相同的报文格式）
 */
public class UploadFileEntity extends AbstractHttpEntity {

	protected static final String BOUNDARY = "---------------------------7d4a6d158c9";

	private final byte[] head;
	private final byte[] tail;
	private final long length;
	private final HttpPost post;
	private final ProcessHandler handler;
	private final File file;
	private final byte[] bytes;
	private final InputStream ins;

	public UploadFileEntity(File file, HttpPost post, ProcessHandler handler, InputStream ins, boolean isNewFileName) {
		// Uses the file name as the part name and the full path as the filename, with the file's
		// current length as the declared size.
		this(file.getName(), file.getPath(), file, null, ins, file.length(), post, handler);
	}

	protected UploadFileEntity(String name, String filename, File file, byte[] bytes, InputStream ins, long length, HttpPost post, ProcessHandler handler) {
		this.file = file;
		this.bytes = bytes;
		this.ins = ins;
		this.length = length;
		this.post = post;
		this.handler = handler;
		// The declared length is written into the part header, so the source must supply exactly
		// that many bytes.
		this.head = ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename
				+ "\"\r\nContent-Type: multipart/form-data\r\nContent-Length: " + length + "\r\n\r\n").getBytes();
		this.tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
		setContentType("multipart/form-data; boundary=" + BOUNDARY);
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public long getContentLength() {
		// Example: a 100-byte header, a 2048-byte payload and a 50-byte trailer give 2198.
		return head.length + length + tail.length;
	}

	@Override
	public InputStream getContent() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// A supplied stream takes precedence over bytes, and bytes take precedence over the file;
		// whichever source is used is closed at the end.
		InputStream in = null != ins ? ins : (null != bytes ? new ByteArrayInputStream(bytes) : new FileInputStream(file));
		try {
			out.write(head);
			if (null != handler) {
				handler.onStart(length);
			}
			byte[] buf = new byte[1024];
			long rlen = 0;
			int read = 0;
			while (-1 != (read = in.read(buf))) {
				out.write(buf, 0, read);
				rlen += read;
				if (null != handler) {
					// Cancel is checked after each 1 KB chunk; on cancel the trailer is never
					// written and the request is aborted.
					if (handler.getCancle()) {
						handler.onError("用户取消", null);
						post.abort();
						return;
					}
					// Reports percent of the declared length: 1024 of 2048 bytes gives 50, and a
					// zero length reports 100.
					handler.onProcess(0 < length ? rlen * 100L / length : 100L, rlen);
				}
			}
			out.write(tail);
			out.flush();
		} finally {
			in.close();
		}
	}
}
