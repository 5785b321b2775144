package com.selraren.mobile.jmvclibrary.utils;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status-bar fixes for ROMs that draw a grey scrim over a translucent status bar.
 */
public final class RomUtils {

    private RomUtils() {
    }

    /**
     * Replaces a translucent status bar (which many ROMs, and stock N, draw with a
     * semi-transparent scrim) by a fully transparent one. The content still lays out behind the
     * status bar, as with FLAG_TRANSLUCENT_STATUS. Needs Lollipop+; does nothing below.
     */
    @SuppressWarnings("deprecation")
    public static void clearSemiTransparentStatusBar(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * {@link #clearSemiTransparentStatusBar(Window)} that accepts a null window and never throws
     * (for use before setContentView).
     */
    public static void clearSemiTransparentStatusBarSafe(Window window) {
        if (window == null) {
            return;
        }
        try {
            clearSemiTransparentStatusBar(window);
        } catch (RuntimeException ignored) {
            // keep the theme's status bar
        }
    }
}
