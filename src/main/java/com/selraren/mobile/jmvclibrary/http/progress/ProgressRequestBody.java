/*
 * Request body decorator that keeps the wrapped body's type and length. When writing, it routes
 * the bytes through a counting output stream.
 */
package com.selraren.mobile.jmvclibrary.http.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

public class ProgressRequestBody extends RequestBody {

    private final RequestBody body;
    private final ProgressListener listener;

    ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        if (listener != null) {
            // contentLength() is read once per write, so an unknown length (-1) produces the
            // stream's unknown-length reports.
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(new ProgressOutputStream(sink.outputStream(), listener, contentLength())));
            body.writeTo(bufferedSink);
            // The buffered sink holds the last bytes until flushed; it is flushed rather than
            // closed so OkHttp's sink stays open.
            bufferedSink.flush();
        } else {
            body.writeTo(sink);
        }
    }
}
