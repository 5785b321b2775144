// Stand-in for UMeng's UMConfigure (not served by any registry). The UMeng SDK is not rebuilt:
// init and logging switches are accepted and do nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }

    public static void setLogEnabled(boolean enabled) {
    }
}
