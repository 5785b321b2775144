package com.selraren.mobile.jmvclibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Intents for opening files.
 */
public final class IntentUtils {

    /** FileProvider authority declared in the app manifest. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.selravel.facemaker.fileprovider";

    private static final String MIME_APK = "application/vnd.android.package-archive";

    private IntentUtils() {
    }

    /**
     * ACTION_VIEW for a local file, typed by its extension (an .apk opens the installer).
     * On N+ the file is shared through the FileProvider with read permission granted.
     * NEW_TASK is set so that an application Context can start it.
     */
    public static Intent getOpenFileIntent(Context context, String path) {
        File file = new File(path);
        String extension = FileUtil.getExtension(file.getName()).toLowerCase(Locale.US);
        String mime = "apk".equals(extension) ? MIME_APK
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            mime = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, mime);
        return intent;
    }
}
