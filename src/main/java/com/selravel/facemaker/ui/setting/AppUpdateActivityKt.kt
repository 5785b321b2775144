package com.selravel.facemaker.ui.setting

import android.content.Context
import android.content.Intent

/**
 * 启动检查更新
 */
fun startAppUpdateActivity(
    context: Context
) {
    // Takes no extras; the screen reads everything from AppVersionModel.
    context.startActivity(Intent(context, AppUpdateActivity::class.java))
}
