package com.selraren.mobile.jmvclibrary.utils.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import androidx.annotation.ColorInt;

import java.io.IOException;
import java.util.List;

/**
 * Captions and GIF output for frame lists.
 */
public final class GifHelper {

    private GifHelper() {
    }

    /**
     * A mutable ARGB_8888 copy of {@code src} with {@code text} drawn anti-aliased, centred
     * horizontally, its baseline half a text size above the bottom edge. {@code textSize} is in
     * the bitmap's pixels; text wider than the bitmap is shrunk to fit. Null or empty text gives
     * a plain copy. {@code src} is left unchanged.
     */
    public static Bitmap addText(Bitmap src, String text, @ColorInt int textColor, float textSize) {
        Bitmap copy = src.copy(Bitmap.Config.ARGB_8888, true);
        if (TextUtils.isEmpty(text) || textSize <= 0) {
            return copy;
        }
        int width = copy.getWidth();
        int height = copy.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        float maxWidth = width * 0.96f;
        float measured = paint.measureText(text);
        if (measured > maxWidth) {
            paint.setTextSize(textSize * maxWidth / measured);
        }
        float size = paint.getTextSize();
        float baseline = height - Math.max(size * 0.5f, paint.descent());
        new Canvas(copy).drawText(text, width / 2f, baseline, paint);
        return copy;
    }

    /**
     * Same as {@link GifEncoder#encode(List, String, int, boolean, OnProgressChangedListener)}.
     */
    public static void encodeGif(List<Bitmap> frames, String path, int delay, boolean repeat,
                                 OnProgressChangedListener listener) throws IOException {
        GifEncoder.encode(frames, path, delay, repeat, listener);
    }
}
