/*
 * Lazily creates one process-wide instance holding a main-looper Handler, which BaseRequester and
 * ProgressCallback post results to, and an unbounded thread pool for background work.
 */
package com.selraren.mobile.jmvclibrary.http.requester;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main-thread handler and a background executor shared by the http classes.
 */
public class TaskDispatcher {

    private static TaskDispatcher instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "TaskDispatcher");
        // Daemon threads do not keep the JVM from exiting; the cached pool reuses idle ones.
        thread.setDaemon(true);
        return thread;
    });

    private TaskDispatcher() {
    }

    public static synchronized TaskDispatcher getInstance() {
        if (instance == null) {
            instance = new TaskDispatcher();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    public Executor getExecutor() {
        return executor;
    }
}
