package com.selravel.permission.library.listener

import android.app.Activity

/** [OnReqPermissionKTResult] that also offers the app settings when a permission is permanently denied. */
class OnReqPermissionAtIgnoredKTResult(activity: Activity) : OnReqPermissionKTResult(activity)
