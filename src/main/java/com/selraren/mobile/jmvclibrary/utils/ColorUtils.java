package com.selraren.mobile.jmvclibrary.utils;

import android.graphics.Color;

import androidx.annotation.ColorInt;

/**
 * Colour helpers.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * True for a light colour (YIQ brightness >= 128), i.e. dark text reads well on it.
     */
    public static boolean isLightColor(@ColorInt int color) {
        int yiq = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return yiq >= 128;
    }
}
