/*
 * Sits in an HttpClient response pipeline and, when a response entity declares gzip content
 * encoding, wraps that entity so reads come back decompressed. The last decompressing stream
 * opened is kept in a field so that closeInputStream can close it later.
 */
package com.quarador.LEAP.Base.Util;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GzipHttpResponseInterceptor implements HttpResponseInterceptor {

	/**
	 * Shared by all responses this interceptor handles; each getContent call overwrites it, so
	 * only the most recent stream can be closed through closeInputStream.
	 */
	private InputStream inputStream = null;

	@Override
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			Header encoding = entity.getContentEncoding();
			if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
				response.setEntity(new HttpEntityWrapper(entity) {

					@Override
					public InputStream getContent() throws IOException {
						// Each call opens a new decompressing stream over the wrapped content.
						inputStream = new GZIPInputStream(wrappedEntity.getContent());
						return inputStream;
					}

					@Override
					public long getContentLength() {
						// The decompressed size is not known in advance, so -1 reports it as
						// unknown instead of passing on the compressed length.
						return -1;
					}
				});
			}
		}
	}

	/**
	 * Close errors are ignored and the field is always cleared, so a second call does nothing.
	 */
	public void closeInputStream() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception e) {
		} finally {
			inputStream = null;
		}
	}
}
