/*
 * Logs every throwable passed to record and keeps the newest ones in a static, lock-guarded list.
 */
package com.selraren.mobile.jmvclibrary.app.exception;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the crashes recorded by CrashHandler (the latest MAX_RECORDS) for later display.
 */
public final class ExceptionActivity {

    private static final int MAX_RECORDS = 20;

    private static final List<Throwable> RECORDS = new ArrayList<>();

    private ExceptionActivity() {
    }

    public static void record(Throwable throwable) {
        Log.e("ExceptionActivity", "uncaught exception", throwable);
        synchronized (RECORDS) {
            // At twenty entries the oldest is dropped first, so the size never exceeds
            // MAX_RECORDS.
            if (RECORDS.size() == MAX_RECORDS) RECORDS.remove(0);
            RECORDS.add(throwable);
        }
    }
}
