/*
 * Response body decorator that keeps the wrapped body's type and length. It hands out a source
 * that counts bytes as they are read.
 */
package com.selraren.mobile.jmvclibrary.http.progress;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

class ProgressResponseBody extends ResponseBody {

    private final ResponseBody body;
    private final ProgressListener listener;
    /**
     * The last wrapped source made by source(), kept so close() can close it.
     */
    private BufferedSource source;

    ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Each call builds a new wrapper whose count starts at zero, and that wrapper replaces the
        // stored one.
        if (listener != null) {
            source = Okio.buffer(Okio.source(new ProgressInputStream(body.source().inputStream(), listener, contentLength())));
            return source;
        }
        // Without a listener the original source is used, and close() falls back to closing the
        // body.
        return body.source();
    }

    @Override
    public void close() {
        // The wrapped source is closed, or the body itself when none was made. Exceptions from
        // closing the wrapped source are printed and swallowed.
        if (source != null) {
            try {
                source.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            body.close();
        }
    }
}
