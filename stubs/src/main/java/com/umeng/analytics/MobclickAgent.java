// Stand-in for UMeng analytics' MobclickAgent (not served by any registry). Analytics are not
// rebuilt: these calls only let the app's code run and collect nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public enum EScenarioType { E_UM_NORMAL }

    public static void setScenarioType(Context context, EScenarioType type) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
