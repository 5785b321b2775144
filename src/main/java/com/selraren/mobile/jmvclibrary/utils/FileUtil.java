package com.selraren.mobile.jmvclibrary.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.selraren.mobile.jmvclibrary.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uri and file-name helpers.
 */
public final class FileUtil {

    private static final String CACHE_DIR = "uri_files";

    private FileUtil() {
    }

    /**
     * Resolves a Uri to a local File. Plain paths and file:// give the file itself; a content://
     * Uri is copied into cacheDir/uri_files/ under its display name (so the file name is kept).
     * Never null: when the Uri can't be read, the returned File does not exist.
     * A content:// copy does I/O, so call it off the main thread for large files.
     */
    @NonNull
    public static File uriToFile(Uri uri, Context context) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            return new File(path == null ? uri.toString() : path);
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return new File(uri.toString());
        }
        ContentResolver resolver = context.getContentResolver();
        String name = queryDisplayName(resolver, uri);
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = Md5Util.md5(uri.toString());
        }
        // a name must not escape the cache folder
        name = new File(name).getName();
        File target = new File(new File(context.getCacheDir(), CACHE_DIR), name);
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return target;
            }
            return FileUtils.copyToFile(in, target);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            target.delete();
            return target;
        }
    }

    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // the provider may not support the column; fall back to the path segment
        }
        return null;
    }

    /**
     * Extension without the dot ("a.png" -> "png"); "" when there is none.
     */
    @NonNull
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (dot < 0 || dot < slash || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1);
    }
}
