package com.selraren.mobile.jmvclibrary.http.requester.body;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * Builds a request body from the params a requester put; needs a no-arg constructor.
 */
public interface RequestBodyCreator {

    RequestBody create(Map<String, Object> params);
}
