/*
 * Converts bytes to mebibytes by dividing by 1024 * 1024, so 3145728 bytes gives 3.0.
 */
package com.selraren.mobile.jmvclibrary.utils;

/**
 * Size conversions.
 */
public final class SizeUtils {

    private static final double BYTES_PER_MB = 1024d * 1024d;

    private SizeUtils() {
    }

    /**
     * Bytes to megabytes (MiB).
     */
    public static double convertBytes(double bytes) {
        return bytes / BYTES_PER_MB;
    }
}
