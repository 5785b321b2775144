/*
 * Gives every subclass the same start-up: onCreate inflates the layout the subclass names, then
 * wires its @OnClick methods through ClickBinder, which needs those views to exist first. A
 * main-looper Handler and a lazily made progress dialog belong to each activity and are released
 * in onDestroy, so delayed starts and open dialogs do not outlive it. The remaining helpers wrap
 * Toast, Intent and InputMethodManager calls.
 */
package com.selraren.mobile.jmvclibrary.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Sets the layout from getLayoutResId() and binds @OnClick methods; adds toast, progress dialog,
 * soft input and start helpers.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ProgressDialog progressDialog;

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // Runs after setContentView so findViewById can find the targets; stopping at BaseActivity
        // keeps the walk out of this class and the framework classes above it.
        ClickBinder.bind(this, BaseActivity.class, getWindow().getDecorView());
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window is not left attached to a
        // destroyed activity.
        dismissProgressDialog();
        // A null token removes every pending post, so a postStartActivity still waiting never
        // fires after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    public Handler getHandler() {
        return handler;
    }

    public void showToast(String msg) {
        // Null and empty messages show nothing.
        if (TextUtils.isEmpty(msg)) return;
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToast(@StringRes int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void startActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(this, clazz));
    }

    /**
     * Starts clazz after delayMs and finishes this activity; nothing happens if this one is
     * already finishing by then.
     */
    public void postStartActivity(final Class<? extends Activity> clazz, long delayMs) {
        handler.postDelayed(() -> {
            if (isFinishing()) return;
            startActivity(clazz);
            finish();
        }, delayMs);
    }

    public void showProgressDialog() {
        showProgressDialog(null);
    }

    /**
     * Shows a non-cancelable progress dialog, or updates its text when already shown.
     */
    public void showProgressDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        // Skipped while finishing, since a dialog window needs a live activity to attach to.
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void openSoftInput(View view) {
        // Focus comes first because showSoftInput opens the keyboard for the view that has focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftInput() {
        View view = getCurrentFocus();
        // With nothing focused, the decor view still supplies the window token that
        // hideSoftInputFromWindow needs.
        if (view == null) view = getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
