package com.selraren.mobile.jmvclibrary.utils;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * Screen metrics, unit conversion and system navigation.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * dp to px, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Display width in px (current orientation). */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Display height in px (current orientation). */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Shows the launcher, leaving this app's task in the background.
     */
    public static void goToHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * {@code value} with exactly {@code digits} decimals, rounded half-up ("42.70").
     */
    public static String formatDouble(int digits, double value) {
        return String.format(Locale.US, "%." + Math.max(0, digits) + "f", value);
    }
}
