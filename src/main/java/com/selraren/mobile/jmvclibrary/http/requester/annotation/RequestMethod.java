package com.selraren.mobile.jmvclibrary.http.requester.annotation;

import com.selraren.mobile.jmvclibrary.http.requester.HttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The HTTP method (GET when absent). isFinal on a superclass overrides its subclasses.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequestMethod {
    HttpMethod value();

    boolean isFinal() default false;
}
