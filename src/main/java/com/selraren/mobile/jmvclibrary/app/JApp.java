package com.selraren.mobile.jmvclibrary.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.selraren.mobile.jmvclibrary.app.exception.CrashHandler;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The library's Application: a main-thread Handler and one instance of each model.
 */
public class JApp extends Application {

    private static JApp instance;
    private static Handler handler;

    private final Map<Class<?>, Object> models = new HashMap<>();

    public static JApp getInstance() {
        return instance;
    }

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * True when the app is built debuggable.
     */
    public static boolean isDebug() {
        JApp app = instance;
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashHandler)) {
            // Without a default handler the thread group prints the crash, as the JVM would.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
                    current != null ? current : Thread.currentThread().getThreadGroup()));
        }
    }

    /**
     * The single instance of clazz, made with its no-arg constructor on first use. A BaseModel is
     * told onModelCreate once, after it is registered (so models it binds may bind it back).
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getModel(Class<T> clazz) {
        Object model = models.get(clazz);
        if (model == null) {
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                model = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create model " + clazz.getName(), e);
            }
            models.put(clazz, model);
            if (model instanceof BaseModel) {
                ((BaseModel) model).onModelCreate(this);
            }
        }
        return (T) model;
    }
}
