/*
 * Blends two colours for property animators by computing each of alpha, red, green and blue
 * separately and packing the results back into an int.
 */
package com.selraren.mobile.jmvclibrary.view;

import android.animation.TypeEvaluator;

/** Interpolates each ARGB channel of two colour ints linearly. */
public class ArgbColorEvaluator implements TypeEvaluator<Integer> {

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int start = startValue;
        int end = endValue;
        // The unsigned shift reads alpha as 0..255 even when the top bit is set.
        int a = channel(start >>> 24, end >>> 24, fraction);
        int r = channel((start >> 16) & 0xff, (end >> 16) & 0xff, fraction);
        int g = channel((start >> 8) & 0xff, (end >> 8) & 0xff, fraction);
        int b = channel(start & 0xff, end & 0xff, fraction);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int channel(int from, int to, float fraction) {
        // Clamping keeps overshooting fractions in range: 0 to 255 at fraction 1.2 gives 306,
        // which becomes 255. At fraction 0.5 it gives round(127.5) = 128.
        return Math.max(0, Math.min(255, Math.round(from + (to - from) * fraction)));
    }
}
