package com.selraren.mobile.jmvclibrary.utils.image;

import android.graphics.Bitmap;

import com.selraren.mobile.jmvclibrary.app.JApp;
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback;
import com.selraren.mobile.jmvclibrary.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Bitmap file helpers.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Writes {@code bitmap} to {@code path} on a background thread: JPEG for .jpg/.jpeg, WEBP for
     * .webp, PNG otherwise. Parent folders are made. The callback runs on the main thread with
     * code 0 on success, or -1 and a message on failure (a partial file is removed).
     */
    public static void save(final Bitmap bitmap, final String path, final ResultCallback<Void> callback) {
        new Thread(() -> {
            String error = write(bitmap, path);
            if (callback == null) {
                return;
            }
            JApp.getHandler().post(() -> {
                if (error == null) {
                    callback.onResult(0, null, "保存成功");
                } else {
                    callback.onResult(-1, null, error);
                }
            });
        }, "ImageUtils-save").start();
    }

    /** Returns null on success, else the failure message. */
    @SuppressWarnings("deprecation")
    private static String write(Bitmap bitmap, String path) {
        if (bitmap == null || bitmap.isRecycled() || path == null) {
            return "保存失败: 图片无效";
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            return "保存失败: 无法创建目录";
        }
        String extension = FileUtil.getExtension(file.getName()).toLowerCase(Locale.US);
        Bitmap.CompressFormat format;
        int quality = 100;
        if ("jpg".equals(extension) || "jpeg".equals(extension)) {
            format = Bitmap.CompressFormat.JPEG;
            quality = 95;
        } else if ("webp".equals(extension)) {
            format = Bitmap.CompressFormat.WEBP;
        } else {
            format = Bitmap.CompressFormat.PNG;
        }
        boolean ok;
        try (OutputStream out = new FileOutputStream(file)) {
            ok = bitmap.compress(format, quality, out);
        } catch (IOException e) {
            file.delete();
            return "保存失败: " + e.getMessage();
        }
        if (!ok) {
            file.delete();
            return "保存失败";
        }
        return null;
    }
}
