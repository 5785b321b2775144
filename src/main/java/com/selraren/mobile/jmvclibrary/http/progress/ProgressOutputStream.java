/*
 * Output stream decorator that passes each write to the wrapped stream first and then reports the
 * running byte count. Progress therefore counts only bytes whose write returned without an
 * exception.
 */
package com.selraren.mobile.jmvclibrary.http.progress;

import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends OutputStream {

    private long bytesWritten;
    /**
     * A negative value means the length is unknown; each write then reports (-1, -1, -1f) instead
     * of a count.
     */
    private long contentLength;
    private final ProgressListener listener;
    private final OutputStream stream;

    ProgressOutputStream(OutputStream stream, ProgressListener listener, long contentLength) {
        this.stream = stream;
        this.listener = listener;
        this.contentLength = contentLength;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        stream.write(b, off, len);
        if (contentLength < 0) {
            listener.onProgressChanged(-1L, -1L, -1f);
        } else {
            // The added count is len capped at the array size; e.g. writing 100 bytes from an
            // 8192-byte array adds 100.
            if (len < b.length) {
                bytesWritten += len;
            } else {
                bytesWritten += b.length;
            }
            // Reported after every chunk, so a large body sends many callbacks; e.g. 8192 of 32768
            // bytes gives 0.25.
            listener.onProgressChanged(bytesWritten, contentLength, bytesWritten * 1.0f / contentLength);
        }
    }

    @Override
    public void write(int b) throws IOException {
        stream.write(b);
        if (contentLength < 0) {
            listener.onProgressChanged(-1L, -1L, -1f);
        } else {
            bytesWritten++;
            listener.onProgressChanged(bytesWritten, contentLength, bytesWritten * 1.0f / contentLength);
        }
    }

    @Override
    public void close() throws IOException {
        if (stream != null) stream.close();
    }

    @Override
    public void flush() throws IOException {
        if (stream != null) stream.flush();
    }
}
