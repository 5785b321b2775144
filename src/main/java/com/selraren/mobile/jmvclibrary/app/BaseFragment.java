/*
 * Mirrors BaseActivity for fragments: onCreateView inflates the subclass's layout, onViewCreated
 * binds the @OnClick methods declared below BaseFragment against that view, and the toast and
 * start helpers reach the host through getContext, which throws instead of returning null while
 * detached.
 */
package com.selraren.mobile.jmvclibrary.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

/**
 * Inflates getLayoutResId() and binds @OnClick methods once the view is created.
 */
public abstract class BaseFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();

    protected abstract int getLayoutResId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment's own view is the root, so only views inside its layout are found.
        ClickBinder.bind(this, BaseFragment.class, view);
    }

    /**
     * Never null: throws while the fragment is not attached.
     */
    @NonNull
    @Override
    public Context getContext() {
        // Fragment.requireContext() calls getContext(), so the check is made here.
        Context context = super.getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }

    public void showToast(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        // getContext throws IllegalStateException here if the fragment is detached, so call these
        // only while it is attached.
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showToast(@StringRes int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public void startActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(getContext(), clazz));
    }
}
