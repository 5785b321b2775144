// Stand-in for Matisse (not served by any registry). A small working replacement: forResult opens
// Android's own picker (ACTION_GET_CONTENT); the caller's onActivityResult reads the picks back with
// obtainResult/obtainPathResult, which drop items that fail the chosen types or an added filter.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {

    /** The last picker opened; its types, filters and limit apply to the results read back. */
    static SelectionCreator lastSelection;

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(activity, mimeTypes);
    }

    public static List<Uri> obtainResult(Intent data) {
        List<Uri> picked = new ArrayList<>();
        if (data == null) return picked;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) picked.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        SelectionCreator selection = lastSelection;
        if (selection == null) return picked;
        Context context = selection.appContext;
        List<Uri> kept = new ArrayList<>();
        for (Uri uri : picked) {
            if (kept.size() >= selection.maxSelectable) break;
            Item item = Item.valueOf(context, uri);
            if (item.mimeType != null && !typeChosen(selection, item.mimeType)) continue;
            IncapableCause cause = null;
            for (Filter filter : selection.filters) {
                if (filter.needFiltering(context, item)) cause = filter.filter(context, item);
                if (cause != null) break;
            }
            if (cause == null) {
                kept.add(uri);
            } else if (cause.form != IncapableCause.NONE && cause.message != null) {
                Toast.makeText(context, cause.message, Toast.LENGTH_SHORT).show();
            }
        }
        return kept;
    }

    /** The picks as file paths where the provider knows one, else as Uri strings. */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        Context context = lastSelection == null ? null : lastSelection.appContext;
        for (Uri uri : obtainResult(data)) {
            String path = null;
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            } else if (context != null) {
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) path = cursor.getString(0);
                } catch (RuntimeException ignored) {
                    // no path column
                }
            }
            paths.add(path != null ? path : uri.toString());
        }
        return paths;
    }

    private static boolean typeChosen(SelectionCreator selection, String mimeType) {
        for (MimeType type : selection.mimeTypes) {
            if (type.toString().equals(mimeType)) return true;
        }
        return false;
    }
}
