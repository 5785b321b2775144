/*
 * A ResultCallback with no members of its own.
 */
package com.selraren.mobile.jmvclibrary.http.requester.listener;

import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback;

public interface OnResultListener<T> extends ResultCallback<T> {
}
