/*
 * Decorates an OkHttp request body so that every chunk written to the network also reports
 * progress through the abstract loading method, while type and length come straight from the
 * wrapped body.
 */
package com.quarador.mobile.loaddata.newloaddata;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 包装RequestBody, 写出时回调已写字节数
 */
public abstract class QuaradorRequestBody extends RequestBody {

    private final RequestBody requestBody;

    public QuaradorRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once before writing; if the wrapped body returns -1 for an unknown
        // length, done is never true.
        final long total = contentLength();
        BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink) {
            long current = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                current += byteCount;
                // Called per chunk with a running sum, e.g. total 1000 written as 400 then 600
                // gives (400, 1000, false) then (1000, 1000, true).
                loading(current, total, current == total);
            }
        });
        requestBody.writeTo(bufferedSink);
        // Without this flush, bytes still held in the wrapper's buffer would never reach the sink
        // or fire their callback.
        bufferedSink.flush();
    }

    public abstract void loading(long current, long total, boolean done);
}
