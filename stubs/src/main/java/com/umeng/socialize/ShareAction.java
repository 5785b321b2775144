// Stand-in for UMeng share's ShareAction (not served by any registry). A share hands the media or
// text to the named platform's app through Android's own ACTION_SEND intent and reports onStart,
// then onResult, or onError when it can't be done (e.g. the app is not installed).
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private BaseMediaObject media;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(BaseMediaObject media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Unlike UMeng's ShareAction, which shares through its SDK and can also report onCancel, this
     * stub only starts the platform app's ACTION_SEND activity and reports onResult as soon as
     * that activity starts, whether or not anything is actually shared.
     */
    public void share() {
        if (listener != null) listener.onStart(platform);
        try {
            Intent intent;
            if (media != null) {
                intent = media.buildShareIntent(activity, text);
            } else if (text != null) {
                intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            } else {
                throw new IllegalStateException("没有可分享的内容");
            }
            intent.setPackage(packageOf(platform));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            fail(new IllegalStateException("未安装" + nameOf(platform) + "，无法分享", e));
            return;
        } catch (RuntimeException e) {
            fail(e);
            return;
        }
        if (listener != null) listener.onResult(platform);
    }

    private void fail(Throwable t) {
        if (listener != null) listener.onError(platform, t);
    }

    private static String packageOf(SHARE_MEDIA platform) {
        if (platform == null) throw new IllegalStateException("没有选择分享平台");
        switch (platform) {
            case WEIXIN:
            case WEIXIN_CIRCLE:
                return "com.tencent.mm";
            case QQ:
            case QZONE:
                return "com.tencent.mobileqq";
            default:
                return "com.sina.weibo";
        }
    }

    private static String nameOf(SHARE_MEDIA platform) {
        switch (platform) {
            case WEIXIN:
            case WEIXIN_CIRCLE:
                return "微信";
            case QQ:
            case QZONE:
                return "QQ";
            default:
                return "微博";
        }
    }
}
