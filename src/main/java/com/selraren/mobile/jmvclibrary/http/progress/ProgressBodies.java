/*
 * Factory that wraps OkHttp request and response bodies so the bytes moving through them are
 * reported to a progress callback, failing fast on null input.
 */
package com.selraren.mobile.jmvclibrary.http.progress;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class ProgressBodies {

    public static RequestBody wrapRequestBody(RequestBody requestBody, ProgressCallback progressListener) {
        // The null checks run here, so a bad argument fails at wrapping time and not later during
        // the transfer.
        if (requestBody == null) throw new IllegalArgumentException("requestBody == null");
        if (progressListener == null) throw new IllegalArgumentException("progressListener == null");
        return new ProgressRequestBody(requestBody, progressListener);
    }

    public static ResponseBody wrapResponseBody(ResponseBody responseBody, ProgressCallback progressListener) {
        if (responseBody == null) throw new IllegalArgumentException("responseBody == null");
        if (progressListener == null) throw new IllegalArgumentException("progressListener == null");
        return new ProgressResponseBody(responseBody, progressListener);
    }
}
