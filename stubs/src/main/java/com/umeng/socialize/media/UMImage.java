// Stand-in for UMeng share's UMImage (not served by any registry): a picture from a file, a path,
// a content/file Uri string or a web link. A web link is handed on as link text; a Bitmap is kept
// only as a thumbnail (see UMWeb) and cannot be shared on its own.
package com.umeng.socialize.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class UMImage extends BaseMediaObject {

    private File file;
    private String source;

    public UMImage(Context context, File file) {
        this.file = file;
    }

    public UMImage(Context context, String source) {
        if (source != null && !source.contains(":")) {
            this.file = new File(source);
        } else {
            this.source = source;
        }
    }

    public UMImage(Context context, Bitmap bitmap) {
    }

    @Override
    public Intent buildShareIntent(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (file != null) {
            if (!file.isFile()) throw new IllegalStateException("图片不存在: " + file);
            intent.setType(typeOf(file.getName()));
            intent.putExtra(Intent.EXTRA_STREAM, shareUri(context, file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (source != null && (source.startsWith("content:") || source.startsWith("file:"))) {
            Uri uri = Uri.parse(source);
            intent.setType(typeOf(source));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (source != null) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text == null ? source : text + "\n" + source);
            return intent;
        } else {
            throw new IllegalStateException("没有可分享的图片");
        }
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    private static String typeOf(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        return "image/*";
    }

    /** A content Uri from the app's own FileProvider when it covers the file, else a file Uri. */
    private static Uri shareUri(Context context, File file) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    if (FileProvider.class.getName().equals(provider.name)) {
                        return FileProvider.getUriForFile(context, provider.authority, file);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException ignored) {
            // no provider, or the file lies outside its paths
        }
        return Uri.fromFile(file);
    }
}
