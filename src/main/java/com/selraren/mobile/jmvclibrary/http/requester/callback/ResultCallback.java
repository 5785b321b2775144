package com.selraren.mobile.jmvclibrary.http.requester.callback;

/**
 * A result: code 0 is success, anything else a failure described by msg.
 */
public interface ResultCallback<T> {

    void onResult(int code, T t, String msg);
}
