// Stand-in for UMeng share's UMWeb (not served by any registry): a web link shared as text
// (title, description and link).
package com.umeng.socialize.media;

import android.content.Context;
import android.content.Intent;

public class UMWeb extends BaseMediaObject {

    private final String url;
    private String title;
    private String description;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** A plain text share carries no thumbnail, so the picture is not kept. */
    public void setThumb(UMImage thumb) {
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Intent buildShareIntent(Context context, String text) {
        StringBuilder body = new StringBuilder();
        for (String part : new String[]{title, description, text, url}) {
            if (part != null && !part.isEmpty()) {
                if (body.length() > 0) body.append('\n');
                body.append(part);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (title != null) intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        return intent;
    }
}
