package com.selravel.facemaker.app.api;

import com.selraren.mobile.jmvclibrary.http.requester.listener.OnResultListener;

/**
 * A result callback built from lambdas. Order: pre-handle, then success (code 0) or failed,
 * then finish.
 */
public class OnHttpResult<T> implements OnResultListener<T> {

    /**
     * One step of the handling; Kotlin lambdas convert to it.
     */
    public interface ResultHandler<T> {
        void handle(HttpResult<T> result);
    }

    /**
     * What onResult received; listener is the callback itself, so it can be passed on again.
     */
    public static class HttpResult<T> {
        public final int code;
        public final T t;
        public final String msg;
        public final OnHttpResult<T> listener;

        HttpResult(int code, T t, String msg, OnHttpResult<T> listener) {
            this.code = code;
            this.t = t;
            this.msg = msg;
            this.listener = listener;
        }
    }

    private ResultHandler<T> preHandler;
    private ResultHandler<T> successHandler;
    private ResultHandler<T> failedHandler;
    private ResultHandler<T> finishHandler;

    public OnHttpResult<T> onPreHandleResult(ResultHandler<T> handler) {
        preHandler = handler;
        return this;
    }

    public OnHttpResult<T> onResultSuccess(ResultHandler<T> handler) {
        successHandler = handler;
        return this;
    }

    public OnHttpResult<T> onResultFailed(ResultHandler<T> handler) {
        failedHandler = handler;
        return this;
    }

    public OnHttpResult<T> onHandleFinish(ResultHandler<T> handler) {
        finishHandler = handler;
        return this;
    }

    @Override
    public void onResult(int code, T t, String msg) {
        HttpResult<T> result = new HttpResult<>(code, t, msg, this);
        if (preHandler != null) {
            preHandler.handle(result);
        }
        if (code == 0) {
            if (successHandler != null) {
                successHandler.handle(result);
            }
        } else if (failedHandler != null) {
            failedHandler.handle(result);
        }
        if (finishHandler != null) {
            finishHandler.handle(result);
        }
    }
}
