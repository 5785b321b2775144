/*
 * Wires click handlers by reflection: bind walks the target's class chain up to stopAt, finds each
 * @OnClick method, looks up its view under root and installs a listener that calls the method
 * through invoke, which rethrows the handler's own exception.
 */
package com.selraren.mobile.jmvclibrary.app;

import android.util.Log;
import android.view.View;

import com.selravel.inject.annotation.OnClick;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Sets a click listener on the view named by each @OnClick method (one View parameter, any
 * visibility) declared between target's class and stopAt (exclusive).
 */
final class ClickBinder {

    private ClickBinder() {
    }

    static void bind(final Object target, Class<?> stopAt, View root) {
        for (Class<?> c = target.getClass(); c != null && c != stopAt; c = c.getSuperclass()) {
            for (final Method method : c.getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick == null) continue;
                // A method with zero or several parameters fails the whole bind at once, not at
                // click time.
                if (method.getParameterTypes().length != 1) {
                    throw new IllegalStateException("@OnClick method needs one View parameter: " + method);
                }
                View view = root.findViewById(onClick.value());
                if (view == null) {
                    Log.w("ClickBinder", "no view for @OnClick " + method.getName());
                    continue;
                }
                // Needed so private handlers can be called from the listener.
                method.setAccessible(true);
                view.setOnClickListener(v -> invoke(method, target, v));
            }
        }
    }

    private static void invoke(Method method, Object target, View v) {
        try {
            method.invoke(target, v);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unwraps the reflection wrapper so a crash in a handler shows its own exception;
            // checked causes are wrapped in RuntimeException.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
