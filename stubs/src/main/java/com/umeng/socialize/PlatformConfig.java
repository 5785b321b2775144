// Stand-in for UMeng share's PlatformConfig (not served by any registry). Shares are handed to the
// platform's app through Android's ACTION_SEND, which needs no app id or key, so these do nothing.
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String appId, String appKey) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
