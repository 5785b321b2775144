package com.selravel.facemaker

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.selravel.facemaker.app.FaceMakerApp
import org.robolectric.Shadows.shadowOf

/** The app on a phone where QQ (taking ACTION_SEND and its group join links) was installed before the app started; WeChat is not. */
class PhoneWithQQ : FaceMakerApp() {
    override fun onCreate() {
        val qq = "com.tencent.mobileqq"
        val pm = shadowOf(packageManager)
        pm.installPackage(PackageInfo().apply { packageName = qq; applicationInfo = ApplicationInfo().apply { packageName = qq } })
        val share = ComponentName(qq, "$qq.ShareActivity")
        pm.addActivityIfNotPresent(share)
        pm.addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
        // QQ's own page for a group's join link.
        val join = ComponentName(qq, "$qq.JumpActivity")
        pm.addActivityIfNotPresent(join)
        pm.addIntentFilterForActivity(join, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mqqopensdkapi") })
        super.onCreate()
    }
}
