/*
 * Holds the Application passed to onModelCreate so subclasses can reach a Context without an
 * activity.
 */
package com.selraren.mobile.jmvclibrary.app;

import android.app.Application;
import android.content.Context;

/**
 * A process-wide singleton held by JApp (see JApp.getModel).
 */
public class BaseModel {

    protected final String TAG = getClass().getSimpleName();

    private Application application;

    public void onModelCreate(Application application) {
        this.application = application;
    }

    public Context getContext() {
        // Before onModelCreate has run, this falls back to JApp.getInstance(), which is null until
        // JApp.onCreate runs.
        return application != null ? application : JApp.getInstance();
    }

    public Context getApplicationContext() {
        return getContext().getApplicationContext();
    }
}
