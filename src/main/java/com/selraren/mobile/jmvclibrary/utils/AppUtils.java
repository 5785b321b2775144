package com.selraren.mobile.jmvclibrary.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Package and manifest look-ups.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Reads an application &lt;meta-data&gt; value as a String (numbers are converted).
     * Never null: a missing key gives {@code def}, or "" when def is null.
     */
    @NonNull
    @SuppressWarnings("deprecation") // Bundle.get: the value may be a String or a number
    public static String getAppMetaDataString(Context context, String key, String def) {
        String fallback = def == null ? "" : def;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return fallback;
            }
            Object value = metaData.get(key);
            return value == null ? fallback : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return fallback;
        }
    }

    /**
     * True when the package is installed. On Android 11+ the package must be declared in the
     * manifest's &lt;queries&gt; to be visible.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
