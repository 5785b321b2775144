/*
 * Input stream decorator that forwards reads to the wrapped stream. After each read it reports the
 * running byte count against a known content length.
 */
package com.selraren.mobile.jmvclibrary.http.progress;

import java.io.IOException;
import java.io.InputStream;

class ProgressInputStream extends InputStream {

    /**
     * A negative value means the length is unknown; then every read, end of stream included,
     * reports (-1, -1, -1f).
     */
    private long contentLength;
    private long bytesRead;
    private final ProgressListener listener;
    private final InputStream stream;

    ProgressInputStream(InputStream stream, ProgressListener listener, long contentLength) {
        this.stream = stream;
        this.listener = listener;
        this.contentLength = contentLength;
    }

    @Override
    public int read() throws IOException {
        int len = stream.read();
        if (contentLength < 0) {
            listener.onProgressChanged(-1L, -1L, -1f);
        } else {
            // End of stream (-1) adds nothing and reports nothing, so the last report stays at the
            // full count.
            if (len >= 0) {
                bytesRead++;
                listener.onProgressChanged(bytesRead, contentLength, bytesRead * 1.0f / contentLength);
            }
        }
        return len;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int length = stream.read(b, off, len);
        if (contentLength < 0) {
            listener.onProgressChanged(-1L, -1L, -1f);
        } else {
            if (length >= 0) {
                bytesRead += length;
                // Fraction of the declared length; e.g. 4096 of 16384 bytes gives 0.25.
                listener.onProgressChanged(bytesRead, contentLength, bytesRead * 1.0f / contentLength);
            }
        }
        return length;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) stream.close();
    }
}
