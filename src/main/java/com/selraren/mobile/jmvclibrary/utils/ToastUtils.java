/*
 * Shows short toasts through JApp's application instance, calling Toast directly on the main
 * thread and posting the same call through JApp's handler from other threads.
 */
package com.selraren.mobile.jmvclibrary.utils;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.selraren.mobile.jmvclibrary.app.JApp;

/**
 * Short toasts with the application context, from any thread.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    /**
     * Shows {@code msg}; null or empty shows nothing.
     */
    public static void showToast(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // A thread without a looper gets null here and so takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(JApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
        } else {
            JApp.getHandler().post(() -> Toast.makeText(JApp.getInstance(), msg, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Resolves the string first, so an empty resource string shows nothing.
     */
    public static void showToast(@StringRes int resId) {
        showToast(JApp.getInstance().getString(resId));
    }
}
