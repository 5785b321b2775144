package com.selraren.mobile.jmvclibrary.http.requester.annotation;

import com.selraren.mobile.jmvclibrary.http.requester.body.RequestBodyCreator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Builds POST bodies with the given creator instead of a form body.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BodyCreator {
    Class<? extends RequestBodyCreator> value();
}
