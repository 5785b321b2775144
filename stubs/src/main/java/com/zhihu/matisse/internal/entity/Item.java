// Stand-in for Matisse's Item (not served by any registry): one picked file, read from the content
// resolver (mime type and size).
package com.zhihu.matisse.internal.entity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

public class Item {

    public final Uri uri;
    public final String mimeType;
    public final long size;

    public Item(Uri uri, String mimeType, long size) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.size = size;
    }

    public Uri getContentUri() {
        return uri;
    }

    public boolean isGif() {
        return "image/gif".equals(mimeType);
    }

    /** Builds the item for a picked uri: type from the resolver (or the file name), size from the resolver or the file. */
    public static Item valueOf(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        long size = -1;
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            size = new File(uri.getPath()).length();
        } else {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) size = cursor.getLong(0);
            } catch (RuntimeException ignored) {
                // size stays unknown
            }
        }
        if (type == null) {
            String name = String.valueOf(uri.getLastPathSegment()).toLowerCase();
            if (name.endsWith(".gif")) type = "image/gif";
            else if (name.endsWith(".png")) type = "image/png";
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) type = "image/jpeg";
        }
        return new Item(uri, type, size);
    }
}
