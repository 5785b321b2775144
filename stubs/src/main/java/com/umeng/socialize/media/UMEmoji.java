// Stand-in for UMeng share's UMEmoji (not served by any registry): an emoji picture for WeChat,
// handed on the same way as a UMImage.
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMEmoji extends UMImage {

    public UMEmoji(Context context, File file) {
        super(context, file);
    }

    public UMEmoji(Context context, String source) {
        super(context, source);
    }
}
